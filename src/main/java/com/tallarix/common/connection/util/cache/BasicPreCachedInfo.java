package com.tallarix.common.connection.util.cache;

import java.io.IOException;
import java.io.Serializable;

/**
 * @see ICacheableInfo
 */
public class BasicPreCachedInfo implements ICacheableInfo, Serializable
{
    private static final long serialVersionUID = 7965882304071216734L;
    /**
     * The value returned by every attemptConnection call and by getCachedValue. It stays null
     * until it is set through the constructor or updateCache.
     */
    private ConnectionInfo preCache;
    /**
     * Unlike forceCache, the sticky flag is really stored. It is not transient, so it is
     * serialized with the object.
     */
    private boolean isSticky;

    /**
     * Leaves preCache null, so attemptConnection returns null until updateCache is called.
     */
    public BasicPreCachedInfo()
    {
    }

    /**
     * @param preCache ConnectionInfo instance representing the cached value
     */
    public BasicPreCachedInfo(ConnectionInfo preCache)
    {
        this.preCache = preCache;
    }

    /**
     * @see ICacheableInfo#attemptConnection()
     */
    @Override
    public ConnectionInfo attemptConnection() throws IOException
    {
        // Delegates with true, but the flag is ignored below.
        return attemptConnection(true);
    }

    /**
     * @see ICacheableInfo#attemptConnection(boolean)
     * 
     * This implementation will always return what is stored as the Object that is cached. This implementation
     * will ignore the passed in <code>useCacheIfConnectFails</code> flag
     */
    @Override
    public ConnectionInfo attemptConnection(boolean useCacheIfConnectFails) throws IOException
    {
        return preCache;
    }

    /**
     * Update the stored cached value object, so any calls to attemptConnection will receive the newly cached value
     * object
     * @param cache value to be cached
     */
    public void updateCache(ConnectionInfo cache)
    {
        preCache = cache;
    }

    /**
     * @see ICacheableInfo#clearCache()
     */
    @Override
    public void clearCache()
    {
    }

    /**
     * @see ICacheableInfo#isForceCache()
     */
    @Override
    public boolean isForceCache()
    {
        // Always true, and setForceCache does nothing, so this cannot be turned off.
        return true;
    }

    /**
     * @see ICacheableInfo#setForceCache(boolean)
     */
    @Override
    public void setForceCache(boolean forceCache)
    {
    }

    /**
     * @see com.tallarix.common.connection.util.cache.ICacheableInfo#isSticky() 
     */
    @Override
    public boolean isSticky()
    {
        return isSticky;
    }

    /**
     * @see com.tallarix.common.connection.util.cache.ICacheableInfo#setSticky(boolean)
     */
    @Override
    public void setSticky(boolean isSticky)
    {
        this.isSticky = isSticky;
    }

    @Override
    public ConnectionInfo getCachedValue()
    {
        return preCache;
    }

}
