package com.tallarix.common.connection.slp;

import com.tallarix.common.connection.IConnectionFinder;

import java.util.HashMap;
import java.util.Map;

/**
 * A factory for SLP connection finder objects based on the service name used
 * to discover them. All SLP connection finders will be stored here, so if any
 * requested connection finder is already created, it will use this object
 * to reference it.
 *
 * @see com.tallarix.common.connection.IConnectionFinder
 */
public class SlpConnectionFinderFactory {

	/**
	 * One finder per service URL for the JVM's lifetime. Entries are never removed.
	 */
	private static Map<String, SlpConnectionFinder> finderMap = new HashMap<String, SlpConnectionFinder>();

    /**
     * Returns the connection finder for the service URL, creating it on first use.
     */
    public static synchronized IConnectionFinder getConnectionFinder(String serviceUrl) {
        // Because the method is synchronized, concurrent callers with the same URL always get the
        // same instance.
        SlpConnectionFinder finder = finderMap.get(serviceUrl);
        if (finder == null) {
            finder = new SlpConnectionFinder(serviceUrl);
            finderMap.put(serviceUrl, finder);
        }
        return finder;
    }

    /**
     * Static access only.
     */
    private SlpConnectionFinderFactory() {
    }

}
