/*
 * Tests ConnectionSettings' two layers of values. Persistent settings are written to XML and to
 * Java serialization, while temporary ones shadow persistent values of the same name when read
 * through getSetting but are dropped when saved. The tests also cover how XML entries pick their
 * layer, how toURLStr resolves links against the base-url setting, and how equals and hashCode
 * compare effective values.
 */
package com.tallarix.common.connection;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConnectionSettingsTest {

    @Test
    void temporarySettingsOverridePersistentOnesAndAreNotSaved() throws Exception {
        ConnectionSettings settings = new ConnectionSettings(ConnectionSettings.DISCOVERY_MANUAL);
        settings.setPersistentSetting("node-id", "dev-1");
        settings.setPersistentSetting("node-name", "saved");
        // getSetting now returns the temporary value, while getPersistentSetting still sees the
        // stored one underneath it.
        settings.setTemporarySetting("node-name", "live");
        assertEquals("live", settings.getSetting("node-name"));
        assertEquals("saved", settings.getPersistentSetting("node-name"));

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // Round trip through XML: only persistent values and the discovery type are written, so
        // the loaded copy reads saved for node-name and has no temporary names.
        ConnectionSettings.saveToXML(settings, xml);
        ConnectionSettings loaded = ConnectionSettings.loadFromXML(new ByteArrayInputStream(xml.toByteArray()));
        assertEquals("saved", loaded.getSetting("node-name"));
        // The DISCOVERY_MANUAL type set in the constructor comes back as the text MANUAL.
        assertEquals("MANUAL", loaded.getDiscoveryType());
        assertEquals("dev-1", loaded.getPersistentSetting("node-id"));
        assertTrue(loaded.getTemporarySettingNames().isEmpty());

        settings.removeSetting("node-name");
        assertFalse(settings.hasSetting("node-name"));
    }

    @Test
    void entriesMarkedNotPersistentLoadAsTemporary() throws Exception {
        // Only the exact value false moves an entry to the temporary layer; any other value, like
        // no on entry c, leaves it persistent.
        String xml = "<settings><entry key=\"a\">1</entry><entry key=\"b\" persistent=\"false\">2</entry>"
                + "<entry key=\"c\" persistent=\"no\">3</entry></settings>";
        ConnectionSettings loaded = ConnectionSettings.loadFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("1", loaded.getPersistentSetting("a"));
        assertEquals("2", loaded.getTemporarySetting("b"));
        // Entry b lives only in the temporary layer and has no persistent value at all.
        assertNull(loaded.getPersistentSetting("b"));
        assertEquals("3", loaded.getPersistentSetting("c"));
    }

    @Test
    void relativeUrlsResolveAgainstTheBaseUrl() throws Exception {
        ConnectionSettings settings = new ConnectionSettings(new String[][] {{"base-url", "http://dev/dir/page"}});
        assertEquals("http://dev/dir/img.png", ConnectionSettings.toURLStr(settings, "img.png"));
        assertEquals("http://dev/root.png", ConnectionSettings.toURLStr(settings, "/root.png"));
        assertEquals("https://other/x", ConnectionSettings.toURLStr(settings, "https://other/x"));
        // Without a base-url the path comes back as given, and a null path yields null.
        assertEquals("img.png", ConnectionSettings.toURLStr(new ConnectionSettings(), "img.png"));
        assertNull(ConnectionSettings.toURLStr(settings, null));
    }

    @Test
    void equalityComparesEffectiveValuesAndSerializationDropsTemporaryOnes() throws Exception {
        ConnectionSettings a = new ConnectionSettings(new String[][] {{"node-id", "1"}, {"x", "y"}});
        ConnectionSettings b = new ConnectionSettings(new String[][] {{"node-id", "1"}});
        // Equality needs the same effective key set: a has x and b does not.
        assertNotEquals(a, b);
        assertTrue(a.getHasSameSettings(a));
        // The one-argument form passes here even though a holds x and b does not, so unlike equals
        // it does not demand identical key sets.
        assertTrue(b.getHasSameSettings(a));
        b.setTemporarySetting("x", "y");
        assertEquals(a, b);
        // The three-argument form fails for a pair that equals accepts; their only difference is
        // that x is persistent in a but temporary in b.
        assertFalse(a.getHasSameSettings(b, true, true));
        b.setTemporarySetting("x", "z");
        assertNotEquals(a, b);
        // a temporary value hiding a persistent one counts as the effective value in the hash too
        a.setTemporarySetting("x", "z");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());

        // Java serialization keeps only persistent values: x was temporary in b, so the copy read
        // back lacks it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(b);
        }
        ConnectionSettings copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (ConnectionSettings) in.readObject();
        }
        assertEquals("1", copy.getSetting("node-id"));
        assertNull(copy.getSetting("x"));
        // A deserialized copy can still take temporary values, which then win in getSetting as
        // usual.
        copy.setTemporarySetting("t", "v");
        assertEquals("v", copy.getSetting("t"));
    }
}
