/*
 * Tests how ConnectionManager's total finder merges an automatic finder with a manual one.
 * ListFinder is a list-backed IManualConnectionFinder used in both roles, and device builds
 * minimal settings from a node id and an equipment type. The test relies on the total finder
 * reading through to the manager's current finders at query time. Settings added to a finder
 * later, and a manual finder swapped in with setManualConnectionFinder, therefore both show up
 * through the same total object without fetching a new one.
 */
package com.tallarix.common.connection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectionManagerTest {

    /** A caller's manual finder: connections added and removed by hand. */
    static class ListFinder implements IManualConnectionFinder {
        final List<ConnectionSettings> list = new ArrayList<ConnectionSettings>();

        public void addConnectionSettings(ConnectionSettings settings) {
            list.add(settings);
        }

        public void removeConnectionSettings(String unique) {
            // removeIf drops every entry carrying that unique value, not just the first; calling
            // equals on the argument means a null unique throws.
            list.removeIf(s -> unique.equals(s.getSetting(CS_ATTRIB_UNIQUE)));
        }

        public void removeConnectionSettings(ConnectionSettings settings) {
            // List.remove drops only the first element equal to the argument, judged by
            // ConnectionSettings.equals.
            list.remove(settings);
        }

        public List<ConnectionSettings> getConnectionsForEquipmentType(String equipmentType) {
            List<ConnectionSettings> found = new ArrayList<ConnectionSettings>();
            for (ConnectionSettings s : list) {
                // A null equipmentType throws here, while settings lacking the type setting are
                // just skipped because equals on a null argument is false.
                if (equipmentType.equals(s.getSetting(CS_RESERVED_EQUIPMENT_TYPE))) {
                    found.add(s);
                }
            }
            return found;
        }

        public List<ConnectionSettings> getConnections() {
            // Returns a copy, so callers can iterate while the finder's list keeps changing.
            return new ArrayList<ConnectionSettings>(list);
        }

        public List<ConnectionSettings> getConnections(boolean startADiscovery) {
            // The discovery flag is ignored; a hand-filled list has nothing to discover.
            return getConnections();
        }

        public ConnectionSettings getConnection(String unique) {
            for (ConnectionSettings s : list) {
                if (unique.equals(s.getSetting(CS_ATTRIB_UNIQUE))) {
                    return s;
                }
            }
            return null;
        }

        public ConnectionSettings getConnection(String unique, boolean startADiscovery) {
            return getConnection(unique);
        }
    }

    static ConnectionSettings device(String id, String type) {
        // Each inner array is a key/value pair; two calls with the same id and type give equal
        // settings, which the contains checks below depend on.
        return new ConnectionSettings(new String[][] {{"node-id", id}, {"equipmentType", type}});
    }

    @Test
    void totalFinderJoinsManualAndAutomaticFinders() {
        ConnectionManager manager = ConnectionManager.getDefault();
        ListFinder automatic = new ListFinder();
        automatic.addConnectionSettings(device("auto-1", "pump"));
        manager.addAutomaticConnections(automatic);
        ListFinder manual = new ListFinder();
        manual.addConnectionSettings(device("manual-1", "pump"));
        manager.setManualConnectionFinder(manual);
        assertSame(manual, manager.getManualConnectionFinder());

        MultipleConnectionFinder total = manager.getTotalConnectionFinder();
        assertNotNull(total.getConnection("auto-1"));
        assertNotNull(total.getConnection("manual-1", false));
        assertNull(manager.getAutomaticConnections().getConnection("manual-1"));
        List<ConnectionSettings> pumps = total.getConnectionsForEquipmentType("pump");
        // contains succeeds on freshly built device objects because ConnectionSettings equality
        // compares setting values, not identity.
        assertTrue(pumps.contains(device("auto-1", "pump")) && pumps.contains(device("manual-1", "pump")));

        // added later, still seen through the total
        manual.addConnectionSettings(device("manual-2", "valve"));
        assertTrue(total.getConnections().contains(device("manual-2", "valve")));

        // a swapped manual finder replaces the old one
        ListFinder other = new ListFinder();
        other.addConnectionSettings(device("manual-3", "valve"));
        manager.setManualConnectionFinder(other);
        // The same total object fetched before the swap now misses manual-1 yet still finds
        // auto-1, so it consults the manager's current manual finder rather than keeping the old
        // one.
        assertNull(total.getConnection("manual-1"));
        assertNotNull(total.getConnection("manual-3"));
        assertNotNull(total.getConnection("auto-1"));
    }
}
