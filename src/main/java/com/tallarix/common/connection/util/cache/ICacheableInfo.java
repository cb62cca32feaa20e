/*
 * Contract for one cached resource: it attempts a connection, optionally forced to use the cache,
 * exposes the cached value, and carries force-cache and sticky flags.
 */
package com.tallarix.common.connection.util.cache;

import java.io.IOException;

public interface ICacheableInfo {
    public ConnectionInfo attemptConnection(boolean forceCache) throws IOException;
    public ConnectionInfo attemptConnection() throws IOException;
    public void clearCache();
    public boolean isForceCache();
    public void setForceCache(boolean forceCache);
    public boolean isSticky();
    public void setSticky(boolean sticky);
    public ConnectionInfo getCachedValue();
}
