package com.tallarix.common.connection.util.cache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;

/**
 * This object is thrown back by implementing <code>ICacheableInfoFactory</code> classes, and holds the
 * results of the implementing <code>ICacheableInfoFactory</code>'s attempt to connect or create
 * the entity this <code>ConnectionInfo</code> represents.
 */
public class ConnectionInfo implements Serializable
{
    /**
     * Freshness window in milliseconds that isTimeToRetry uses when maxAge is 0.
     */
    public static final int DEFAULT_MAX_AGE = 10000;

    private static final long serialVersionUID = 5832160318036833742L;

    private boolean modified;
    private String eTag;
    private long lastModified;
    /**
     * The stream is transient but inputBytes is not, so only bytes already cached survive
     * serialization.
     */
    private transient InputStream inputStream;
    private boolean inputCached;
    private byte[] inputBytes;
    /**
     * Once set, getInputStream rethrows this on every call until setInputStream clears it.
     */
    private IOException cachedException;
    
    // Variables declared transient as we do not want them serialized.
    private transient long lastCheckTime;
    /**
     * After deserialization maxAge and lastCheckTime are both 0, so isTimeToRetry reports true and
     * the next attempt refetches. createdObject comes back null.
     */
    private transient long maxAge; // measured in milliseconds
    private boolean allowCachedObject;
    private transient SoftReference<Object> createdObject;
    
    /**
     * Default Constructor
     */
    public ConnectionInfo()
    {
        this(false);
    }
    
    /**
     * Constructor
     * 
     * @param allowCachedObject Whether an attached Object is allowed, see documentation on
     * <code>setCreatedObject()</code>.
     */
    public ConnectionInfo(boolean allowCachedObject)
    {
        this.modified = false;
        this.allowCachedObject = allowCachedObject;
        inputCached = false;
        inputBytes = null;
        createdObject = null;
        cachedException = null;
    }

    /**
     * A boolean field describing whether the associated CacheableInfo was modified upstream.
     *
     * @return true if the data stored in the CacheableInfo was modified during the last poll
     */
    public boolean isModified()
    {
        return modified;
    }

    /**
     * Set whether the associated CacheableInfo was modified upstream.
     * 
     * @param modified a boolean which records if something in the CacheableInfo is modified
     */
    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    /**
     * Retrieve the eTag associated with this <code>ConnectionInfo</code>.
     *
     * @return a string representing the eTag
     */
    public String geteTag()
    {
        return eTag;
    }

    /**
     * Set the eTag associated with this <code>ConnectionInfo</code>
     *
     * @param eTag a string representing the eTag
     */
    public void seteTag(String eTag)
    {
        this.eTag = eTag;
    }

    /**
     * Retrieve the last modified date of the underlying object this <code>ConnectionInfo</code>
     * represents
     *
     * @return a date measured in milliseconds
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * Set the last modified date of the underlying object this <code>ConnectionInfo</code>
     * represents
     *
     * @param lastModified a date measured in milliseconds
     */
    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }
    
    /**
     * This method will clear any previously cached bytes so they are garbage collected,
     * and drop the reference to the inputStream if there was one. Data acquired by the
     * ICacheableInfoFactory may need to be flushed, so this is the way to explicitly destroy
     * them.
     */
    public synchronized void clearCachedBytes()
    {
        // Only drops the data and the stream reference. The stream is not closed here.
        this.inputBytes = null;
        this.inputCached = false;
        this.inputStream = null;
    }

    /**
     * Get the underlying bytes of the object this <code>ConnectionInfo</code> represents,
     * only reading from the input stream when necessary (if it has not been cached yet)
     *
     * @return a byte array representing the information contained in the object this
     * <code>ConnectionInfo</code> represents
     */
    public synchronized byte[] getCachedBytes() throws IOException
    {
        try
        {
            if (!inputCached)
            {
                cacheInputBytes();
            }
        }
        catch (IOException e)
        {
            cachedException = e;
            throw e;
        }

        return inputBytes;
    }

    /**
     * Retrieve the stream that the underlying bytes of the object this <code>ConnectionInfo</code>
     * represents can be read from
     *
     * @return an <code>InputStream</code> representing the information contained in the object this
     * <code>ConnectionInfo</code> represents. If no bytes were cached, a <code>ByteArrayInputStream
     * </code> will be created by this method to wrap the cached bytes array. If a stream was set
     * instead, that stream will be returned as is.
     */
    public synchronized InputStream getInputStream() throws IOException
    {
        if (cachedException != null)
        {
            throw cachedException;
        }

        try
        {
            if (!inputCached)
            {
                cacheInputBytes();
            }
        }
        catch (IOException e)
        {
            cachedException = e;
            throw e;
        }

        if (inputBytes != null)
        {
            // A fresh stream on each call, positioned at the start, so the bytes can be read any
            // number of times.
            return new ByteArrayInputStream(inputBytes);
        }
        else
        {
            return inputStream;
        }
    }

    /**
     * Set the stream that the underlying bytes of the object this <code>ConnectionInfo</code>
     * represents can be read from
     *
     * @param inputStream the <code>InputStream</code> to set. Previously cached bytes will be
     * re-read from this stream on the next access.
     */
    public synchronized void setInputStream(InputStream inputStream)
    {
        // Invalidates state tied to the old data, so the next read uses this stream. Earlier
        // inputBytes stay in place until that read succeeds.
        inputCached = false;
        this.createdObject = null;
        this.cachedException = null;
        this.inputStream = inputStream;
    }

    /**
     * Cache the underlying input bytes of the object this <code>ConnectionInfo</code> represents
     * and set them on this <code>ConnectionInfo</code>. The input stream is not directly accessible
     * again once this method is called, and if an input stream was already set the same
     * input stream will be closed.
     *
     * @throws IOException        if reading from the underlying input stream caused a problem
     */
    public synchronized void cacheInputBytes() throws IOException
    {
        // Reads until end of stream, so this blocks until the source is exhausted. The stream is
        // closed even if reading fails, so a failed read cannot be retried from it.
        InputStream is = this.inputStream;
        BufferedInputStream bis = new BufferedInputStream(is);

        // Starts at 1000 bytes and doubles when full. Example: a 2500-byte body grows from 1000 to
        // 2000 to 4000, then is trimmed to 2500. Growing as soon as the buffer is full means read
        // is never asked for zero bytes, which would loop forever.
        byte bytes[] = new byte[1000];

        try
        {
            int totalBytes = 0;

            int result = 0;

            while ((result = bis.read(bytes, totalBytes, bytes.length - totalBytes)) >= 0)
            {
            	totalBytes += result;

                // If we filled the buffer completely then allocate a new one and
                // copy the information from the existing one
                if (totalBytes == bytes.length)
                {
                    final byte[] newBytes = new byte[bytes.length * 2];
                    System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
                    bytes = newBytes;
                }
            }

            final byte[] newBytes = new byte[totalBytes];

            System.arraycopy(bytes, 0, newBytes, 0, totalBytes);

            inputBytes = newBytes;
        }
        finally
        {
            // No stream is set after clearCachedBytes or deserialization; the read above has then
            // already failed with an IOException.
            if (is != null)
                is.close();
        }

        // Set only after a complete read, so on an exception inputCached stays false.
        inputCached = true;
    }
    
    /**
     * Returns a reference to the the entity(ex: ServerDataModel) built from the 
     * <code>ConnectionInfo</code> object.
     * 
     * @return Object The entity that is retrieved is not strongly referenced AT ALL, and is is only softly 
     * referenced (so we can allow the gc to destroy the model and its references to it).
     */
    public Object getCreatedObject()
    {
        // Null when objects are not allowed, none was set, or the GC has cleared it.
        return (this.allowCachedObject && this.createdObject != null) ? this.createdObject.get() : null;
    }
    
    /**
     * Set the soft reference to the the entity(ex:ServerDataModel) created from the 
     * <code>ConnectionInfo</code> object.
     * 
     * @param createdObject The entity that is created, i.e. A ServerDataModel
     */
    public void setCreatedObject(Object createdObject)
    {
        // Ignored when the instance was constructed with allowCachedObject false.
        if (this.allowCachedObject)
        {
           this.createdObject = new SoftReference<Object>(createdObject);
        }
    }
    
    /**
     * This gets the last time an attemptConnection() call was made to the cache.  This is used
     * to determine if it is time to go for a retry on the internet or not
     */
    public long getLastCheckTime()
    {
        return lastCheckTime;
    }
    
    /**
     * Sets the last time an online check for an update was made
     * @param lastCheckTime the last time an online check for an update was made
     */
    public void setLastCheckTime(long lastCheckTime)
    {
        this.lastCheckTime = lastCheckTime;
    }
    
    /**
     * Set the max age of this entry, this should be called by implementing ICacheableInfo instances
     * if the attemptConnection call was communicating with a server. Any values below 0 should
     * be taken as a descriptor that a retry should always happen.
     * @param maxAge a desired lifespan of this entry, a value less than 0 is a descriptor that
     * a retry should always happen, 0 means the default max age is used, and any value above 0
     * will be the number of milliseconds this cache should hold the data before reloading.
     */
    public void setMaxAge(long maxAge)
    {
        this.maxAge = maxAge;
    }
    
    /**
     * Whether enough time has passed since the last check that the entry should be reloaded.
     * @return true if a retry should happen
     */
    public boolean isTimeToRetry()
    {
        // maxAge below 0 always retries. Zero uses DEFAULT_MAX_AGE, and a positive value retries
        // once that many ms have passed since lastCheckTime. Example: maxAge 60000 with the last
        // check 61 s ago returns true.
        if (maxAge < 0)
        {
            return true;
        }
        else
        {
            if (maxAge == 0)
            {
                if ((System.currentTimeMillis() - getLastCheckTime()) >= DEFAULT_MAX_AGE)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                if ((System.currentTimeMillis() - getLastCheckTime()) >= maxAge)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
    }
    
    /**
     * Classes that extend ConnectionInfo can override this, and resulting cached object can determine from 
     * their subclass as to whether it should be cached or not.
     */
    public boolean isValid()
    {
        return true;
    }
}
