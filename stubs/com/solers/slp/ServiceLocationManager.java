/*
 * Stand-in for the RFC 2614 SLP API library (com.solers.slp), which no registry serves.
 * The SLP work itself is handed on to livetribe-slp.
 */
package com.solers.slp;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Properties;

import org.livetribe.slp.SLP;
import org.livetribe.slp.settings.Keys;
import org.livetribe.slp.settings.PropertiesSettings;

public class ServiceLocationManager {
    /** The net.slp.* values given to init; livetribe reads the same names as its settings keys. */
    private static Properties properties = new Properties();

    public static synchronized void init(Properties p) {
        properties = new Properties();
        properties.putAll(p);
    }

    /** Nothing about directory agents or locators is cached here, so there is nothing to drop. */
    public static void flushDAs() {
    }

    /** A locator whose queries go out from the given local address, in the locale's language. */
    public static synchronized Locator getLocator(Locale locale, InetAddress address) {
        // PropertiesSettings writes through to the Properties it wraps, so each locator gets a copy.
        PropertiesSettings settings = PropertiesSettings.from((Properties) properties.clone());
        settings.put(Keys.ADDRESSES_KEY, new String[] {address.getHostAddress()});
        return new Locator(SLP.newUserAgentClient(settings), locale.getLanguage());
    }
}
