/*
 * Serves a local file's contents as a cached ConnectionInfo, reading the file again only when its
 * modification time differs from the one stored with the cached bytes. The cached info and the
 * factory are transient, so a deserialized instance starts empty and reads the file again on first
 * use. It also keeps a set of objects that reference it and the time the last one was removed.
 * That set is guarded by its own lock rather than by this.
 */
package com.tallarix.common.connection.util.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class CacheableFileInfo implements Serializable, IReferenceTrackingCacheableInfo
{
    private static final long serialVersionUID = 4504067856286408838L;

    /**
     * Objects currently holding this entry, compared by equals; every access synchronizes on the
     * set itself.
     */
    private Set<Object> references;

    // Variables declared transient as we do not want them serialized.
    private transient ConnectionInfo oldInfo;
    private transient ICacheableInfoFactory factory;

    private URL url;
    private File file;
    /**
     * Time from System.currentTimeMillis of the most recent removeReference that removed an
     * object; 0 until that first happens.
     */
    private long lastRefRemovedTime;

    public CacheableFileInfo(ICacheableInfoFactory factory, URL url) throws URISyntaxException, FileNotFoundException
    {
        references = new HashSet<Object>();
        this.factory = null;

        this.url = url;
        // URL.toURI throws URISyntaxException for a URL that is not a valid URI, and File(URI)
        // throws IllegalArgumentException for a URI that is not an absolute file URI.
        this.file = new File(url.toURI());

        if (!file.exists())
            throw new FileNotFoundException(file.getAbsolutePath());

        this.factory = factory;
    }

    public CacheableFileInfo(File file) throws FileNotFoundException
    {
        references = new HashSet<Object>();
        // With no factory and no url, clearCache only drops the locally cached info for instances
        // built from a File.
        factory = null;

        this.file = file;

        // The null test comes first so getAbsolutePath is never called on null; the exception
        // message is then the text null.
        if ((file == null) || (!file.exists()))
            throw new FileNotFoundException(file == null ? "null" : file.getAbsolutePath());
    }


    /**
     * @throws IOException 
     */
    @Override
    public ConnectionInfo attemptConnection() throws IOException
    {
        // Passes false, although the boolean overload ignores its flag, so a failed read always
        // throws.
        return attemptConnection(false);
    }

    /**
     * @see com.tallarix.common.connection.util.cache.ICacheableInfo#attemptConnection(boolean)
     */
    @Override
    public ConnectionInfo attemptConnection(boolean useCacheIfConnectFails) throws IOException
    {
        // Locking this stops concurrent callers from reading the same change twice; clearCache
        // takes the same lock to drop the info.
        synchronized (this)
        {
            // Re-reads when nothing is cached yet or the file's timestamp changed, and an
            // unchanged timestamp reuses the bytes. File.lastModified returns 0 for a missing
            // file, so a deleted file triggers a re-read and FileInputStream then throws
            // FileNotFoundException. The cached info is replaced only once the new one is read.
            if ((oldInfo == null) ||
                 (oldInfo.getLastModified() != file.lastModified()))
            {
                // true lets a created object be attached to this info with setCreatedObject.
                ConnectionInfo newInfo = new ConnectionInfo(true);
                // The timestamp is taken before the read, so if the file is written during the
                // read the stored time is older and the next call reads again.
                newInfo.setLastModified(file.lastModified());
                newInfo.setInputStream(new FileInputStream(file));
                // Reads the whole file into memory and closes the stream, so no file handle stays
                // open; if this throws, oldInfo keeps its previous value.
                newInfo.cacheInputBytes();
                oldInfo = newInfo;
            }

            return oldInfo;
        }
    }

    @Override
    public void clearCache()
    {
        // Runs outside the lock on this. The factory is null for the File constructor and after
        // deserialization, so those cases skip it.
        if (factory instanceof HttpInfoCache)
        {
            ((HttpInfoCache) factory).removeInfo(url);
        }

        synchronized (this)
        {
            oldInfo = null;
        }
    }

    /**
     * @see com.tallarix.common.connection.util.cache.ICacheableInfo#isForceCache()
     */
    @Override
    public boolean isForceCache()
    {
        return false;
    }

    /**
     * 
     * @see com.tallarix.common.connection.util.cache.ICacheableInfo#setForceCache(boolean)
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
        return false;
    }

    /**
     * @see com.tallarix.common.connection.util.cache.ICacheableInfo#setSticky(boolean)
     */
    @Override
    public void setSticky(boolean sticky)
    {
    }

    /**
    * @see IReferenceTrackingCacheableInfo#addReference(Object)
    */
    @Override
    public boolean addReference(Object object)
    {
        if (object == null)
        {
            // Null is never tracked.
            return false;
        }

        synchronized (references)
        {
            // Returns false when an equal object is already present.
            return references.add(object);
        }
    }

    /**
     * @see IReferenceTrackingCacheableInfo#removeReference(Object)
     */
    @Override
    public boolean removeReference(Object object)
    {
        if (object == null)
        {
            return false;
        }

        boolean ret;

        synchronized (references)
        {
            ret = references.remove(object);

            if (ret)
            {
                // Set only when an object was actually removed, so removing an unknown object
                // leaves the time unchanged.
                lastRefRemovedTime = System.currentTimeMillis();
            }
        }

        return ret;
    }

    /**
     * @see IReferenceTrackingCacheableInfo#isReferenced()
     */
    @Override
    public boolean isReferenced()
    {
        synchronized (references)
        {
            return !references.isEmpty();
        }
    }

    /**
     * @see IReferenceTrackingCacheableInfo#getLastRefRemovedTime()
     */
    @Override
    public long getLastRefRemovedTime()
    {
        return lastRefRemovedTime;
    }

    /**
     * @see com.tallarix.common.connection.util.cache.ICacheableInfo#getCachedValue()
     */
    @Override
    public ConnectionInfo getCachedValue()
    {
        // Read without the lock; null before the first read, after clearCache and after
        // deserialization.
        return oldInfo;
    }
}
