/*
 * Contract for a source of cache entries looked up by URL string.
 */
package com.tallarix.common.connection.util.cache;

import java.net.MalformedURLException;

public interface ICacheableInfoFactory {
    public boolean isEmpty();
    public ICacheableInfo getCacheableInfo(String url) throws MalformedURLException;
    public boolean contains(String url);
}
