package com.tallarix.common.connection.util.cache;

import com.tallarix.common.connection.ConnectionConstants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Fetches a URL and keeps the last result. It uses ETag and If-Modified-Since to allow 304
 * replies, and Cache-Control or Expires to decide when to ask the server again.
 */
public class CacheableHttpInfo implements Serializable, ICacheableInfo
{
    private static final long serialVersionUID = -7482517377095517793L;

    /**
     * forceCache and isSticky are transient, so a deserialized instance starts with both false
     * while oldInfo and url are kept.
     */
    private transient boolean forceCache;
    private ConnectionInfo oldInfo;
    private URL url;

    // Variables declared transient as we do not want them serialized.
    private transient ICacheableInfoFactory factory;
    private transient boolean isSticky;

    /**
     * Lower bound in milliseconds for the read timeout, so a short connect timeout still gets at
     * least 30 seconds to read the body.
     */
    private static final int MINIMUM_READ_TIMEOUT = 30000;


    public CacheableHttpInfo(ICacheableInfoFactory factory, URL url)
    {
        forceCache = false;
        this.factory = null;
        isSticky = false;

        this.url = url;
        this.factory = factory;
    }

    /**
    * @see com.tallarix.common.connection.util.cache.ICacheableInfo#attemptConnection()
    */
    @Override
    public ConnectionInfo attemptConnection() throws IOException
    {
        return attemptConnection(null, false);
    }

    /*
     * Attempt opening a stream to the resource represented by this
     * CacheableHttpInfo.
     *
     * @throws IOException
     */
    public ConnectionInfo attemptConnection(Integer timeout) throws IOException
    {
        return attemptConnection(timeout, false);
    }

    /**
     * @see com.tallarix.common.connection.util.cache.ICacheableInfo#attemptConnection(boolean)
     */
    @Override
    public ConnectionInfo attemptConnection(boolean useCacheIfConnectFails) throws IOException
    {
        return attemptConnection(null, useCacheIfConnectFails);        
    }

    /*
     * Attempt opening a stream to the resource represented by this
     * CacheableHttpInfo.
     *
     * @throws IOException
     */
    public ConnectionInfo attemptConnection(Integer timeout, boolean useCacheIfConnectFails) throws IOException
    {
        // A connect failure recorded by HttpInfoCache skips the network entirely. The call then
        // either returns the old result, which may be null, or throws SocketTimeoutException.
        if ((factory instanceof HttpInfoCache) &&
           ((HttpInfoCache) factory).isConnectFailure(url))
        {
            if (useCacheIfConnectFails)
            {
                return oldInfo;
            }

            throw new SocketTimeoutException();
        }
        else if (isForceCache() && (oldInfo != null))
        {
            return oldInfo;
        }

        // TODO: we may want to revisit if we need to create a temporary
        // reference to oldInfo here just to ensure it hangs around regardless
        // of the member variable of the same name.
        // Will eliminate some logic out of the attemptConnection method.
        ConnectionInfo info = attemptConnection(url, oldInfo, timeout, useCacheIfConnectFails);

        oldInfo = info;

        return info;
    }

    /**
     * Returns null for a null url, and the passed oldInfo when it is still fresh, on a 304, or on
     * failure with useCacheIfConnectFails. Otherwise it returns a new ConnectionInfo.
     */
    private ConnectionInfo attemptConnection(URL url, ConnectionInfo oldInfo, Integer timeout, boolean useCacheIfConnectFails) throws IOException
    {
        try
        {
            if (url == null)
            {
                return null;
            }

            // The network is contacted only for a first fetch or once isTimeToRetry reports that
            // the max age has passed.
            if ((oldInfo == null) ||
                 oldInfo.isTimeToRetry())
            {
                // Matches both http and https. Any other scheme, such as file, goes through
                // url.openStream below.
                if (url.toExternalForm().toLowerCase().startsWith("http"))
                {
                    // Always follow redirects
                    HttpURLConnection.setFollowRedirects(true);

                    // setFollowRedirects above is a static setting and applies to every
                    // HttpURLConnection in the JVM, not just this one.
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    if (oldInfo != null)
                    {
                        // If we have an eTag attempt to provide it to the If-None-Match request property
                        if (oldInfo.geteTag() != null)
                        {
                            conn.setRequestProperty("If-None-Match", oldInfo.geteTag());
                        }

                        conn.setIfModifiedSince(oldInfo.getLastModified());
                    }

                    // A timeout hint of 0 skips the timeout setup below, leaving the connection's
                    // default timeouts in place.
                    if (timeout == null)
                    {
                        // 5 seconds by default or the timeoutHint provided by the InfoCache
                        timeout = ConnectionConstants.SHORT_HTTP_TIMEOUT;
                        if (factory instanceof HttpInfoCache)
                        {
                            timeout = ((HttpInfoCache)factory).getTimeoutHint();
                        }
                    }

                    conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

                    if (timeout != 0)
                    {
                        // Example: a 5000 ms connect timeout gives a 30000 ms read timeout, while
                        // 45000 ms gives 45000 for both.
                        final int readTimeout = Math.max(timeout, MINIMUM_READ_TIMEOUT);

                        conn.setConnectTimeout(timeout);

                        conn.setReadTimeout(readTimeout);
                    }

                    // Runs after the standard headers and timeouts are set, so a subclass can
                    // overwrite them before connect.
                    addRequestHeaders(conn);

                    conn.connect();

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        // Only entries from a factory other than the default HttpInfoCache may
                        // carry an attached created object.
                        ConnectionInfo newInfo = new ConnectionInfo(factory != HttpInfoCache.getDefault());
                        newInfo.setModified(true);

                        // Header names are matched ignoring case, as HTTP defines them.
                        if (conn.getHeaderField("ETag") != null)
                        {
                            newInfo.seteTag(conn.getHeaderField("ETag"));
                        }

                        if (conn.getHeaderField("Last-Modified") != null)
                        {
                            newInfo.setLastModified(conn.getHeaderFieldDate("Last-Modified", 0));
                        }

                        // Cache-Control takes precedence, and Expires is consulted only when
                        // Cache-Control is absent.
                        String cacheControlHeaderValue = conn.getHeaderField("Cache-Control");
                        if (cacheControlHeaderValue != null)
                        {
                            // TODO: add support for other cache control commands (not just max-age)
                            String cc = cacheControlHeaderValue.toLowerCase();

                            // Trim off unneeded parts of the string
                            if (cc.startsWith("private, "))
                            {
                                // Only a leading "private, " or "public, " is stripped, in that
                                // order, so "private, max-age=60" becomes "max-age=60". Any other
                                // value leaves maxAge at its default 0.
                                cc = cc.substring("private, ".length());
                            }

                            if (cc.startsWith("public, "))
                            {
                                cc = cc.substring("public, ".length());
                            }

                            // Matches only an exact no-cache or no-store value. A max age of -1
                            // makes isTimeToRetry true on every call.
                            if ("no-cache".equals(cc) ||
                               "no-store".equals(cc))
                            {
                                newInfo.setMaxAge(-1);
                            }
                            else if (cc.startsWith("max-age="))
                            {
                                cc = cc.substring("max-age=".length());

                                // Build digit string
                                StringBuilder sb = new StringBuilder();

                                // Example: "max-age=60, must-revalidate" yields the digits "60"
                                // and a max age of 60000 ms.
                                for (int i = 0; (i < cc.length()) && (Character.isDigit(cc.charAt(i))); i++)
                                {
                                    sb.append(cc.charAt(i));
                                }

                                // A value that starts with no digit, such as a quoted one, counts as 0.
                                long maxAge = (sb.length() == 0) ? 0 : Long.parseLong(sb.toString());

                                newInfo.setMaxAge(maxAge * 1000);
                                // The max age counts from this check.
                                newInfo.setLastCheckTime(System.currentTimeMillis());
                            }
                        }
                        else if (conn.getHeaderField("Expires") != null)
                        {
                            try
                            {
                                String exp = conn.getHeaderField("Expires");
                                // Built per call because SimpleDateFormat is not thread-safe.
                                // Locale.US lets English day and month names parse under any
                                // default locale.
                                SimpleDateFormat dateFormat = new SimpleDateFormat(
                                      "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                                Date d = dateFormat.parse(exp);
                                
                                // Set max age to expiration time - now
                                long now = System.currentTimeMillis();
                                // Example: an Expires value 30 s ahead gives 30000. A date in the
                                // past gives a negative age, which isTimeToRetry treats as always
                                // stale.
                                newInfo.setMaxAge(d.getTime() - now);
                                newInfo.setLastCheckTime(now);
                            }
                            catch (ParseException e)
                            {
                                // Can't make sense of expiration - set to now only
                                // so every call on attemptConnection re-checks
                                newInfo.setMaxAge(0);
                                newInfo.setLastCheckTime(System.currentTimeMillis());
                            }
                        }
                        else
                        {
                            // Set to now only so every call on attemptConnection re-checks
                            newInfo.setMaxAge(0);
                            newInfo.setLastCheckTime(System.currentTimeMillis());
                        }

                        String encoding = conn.getContentEncoding();

                        InputStream resultingInputStream = null;
                        if (encoding != null && encoding.equalsIgnoreCase("gzip"))
                        {
                            resultingInputStream = new GZIPInputStream(conn.getInputStream());
                        }
                        else if (encoding != null && encoding.equalsIgnoreCase("deflate"))
                        {
                            // HTTP's deflate coding is the zlib format: a header, the deflate data
                            // and a checksum.
                            resultingInputStream = new InflaterInputStream(conn.getInputStream());
                        }
                        else
                        {
                            resultingInputStream = conn.getInputStream();
                        }
                        
                        // Make sure the stream has at least one byte ready.  
                        // The getInputStream() method of HttpUrlConnection will throw an exception
                        // for some types of HTTP error ranges (ie 4xx), but not others (ie 3xx).
                        // So for example, if the url returns a HTML 404
                        // page, a call to getInputStream() returns fine.  Some other action
                        // on the stream will then throw FileNotFoundException.
                        BufferedInputStream bis = new BufferedInputStream(resultingInputStream);
                        // Reads one byte and pushes it back, so an error body fails here inside
                        // the try, where the failure is handled. An empty body just returns -1 and
                        // passes.
                        bis.mark(1);
                        bis.read();
                        bis.reset();

                        newInfo.setInputStream(bis);

                        return newInfo;
                    }
                    else if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
                    {
                        // Keeps the previously cached bytes and marks them unchanged. The new
                        // check time restarts the max-age window.
                        oldInfo.setModified(false);
                        
                        // Release connection back into connection pool
                        conn.disconnect();

                        oldInfo.setLastCheckTime(System.currentTimeMillis());

                        return oldInfo;
                    }
                    else
                    {
                        // No additional checks, release connection back into connection pool
                        conn.disconnect();

                        // Any status other than 200 or 304 becomes an IOException.
                        throw new IOException("Server returned response " + conn.getResponseCode() + ": " + conn.getResponseMessage());
                    }
                }
                else
                {
                    // Non HTTP URL, IE: File type URL
                    InputStream resultingInputStream = null;
                    // No max age is set, so it stays 0 and ConnectionInfo's default 10-second
                    // window applies. allowCachedObject is false for these results.
                    ConnectionInfo newInfo = new ConnectionInfo();
                    newInfo.setModified(true);
                    
                    // No checks will be done to detect no file found
                    resultingInputStream = url.openStream();
                    
                    BufferedInputStream bis = new BufferedInputStream(resultingInputStream);
                    
                    newInfo.setInputStream(bis);

                    newInfo.setLastCheckTime(System.currentTimeMillis());

                    return newInfo;
                }
            }
            else
            {
                return oldInfo;
            }
        }
        // Make sure we make note of any connection failures
        catch (IOException ex)
        {
            // Only timeouts are reported to HttpInfoCache, which makes later calls skip the
            // network through the check at the top of the public attemptConnection.
            if ((ex instanceof SocketTimeoutException) &&
                (factory instanceof HttpInfoCache))
            {
                ((HttpInfoCache) factory).registerConnectFailure(url, System.currentTimeMillis());
            }

            if (useCacheIfConnectFails)
            {
                return oldInfo;
            }
            else
            {
                // The stored entry, not just the parameter, is dropped.
                this.oldInfo = null;
            }

            // TODO: should we start returning any previously existing
            // info if we cannot connect?  Or just let the exception
            // propagate upwards?
            throw ex;
        }
    }

    /**
     * Hook called after the standard headers and timeouts are set and just before connect.
     */
    protected void addRequestHeaders(HttpURLConnection conn)
    {
        // Default implementation is to do nothing.
        // Override in a subclass as necessary.
    }

    /**
     *
     * @see com.tallarix.common.connection.util.cache.ICacheableInfo#clearCache()
     */
    @Override
    public void clearCache()
    {
        // The next call then fetches unconditionally, with no ETag or If-Modified-Since.
        oldInfo = null;
    }

    /**
     * Get the URL of this <code>CacheableHttpInfo</code>
     *
     * @return URL representing the resource that this object represents
     */
    public URL getUrl()
    {
        return url;
    }

    /**
     * @see com.tallarix.common.connection.util.cache.ICacheableInfo#isForceCache()
     */
    @Override
    public boolean isForceCache()
    {
        return forceCache;
    }

    /**
     * @see com.tallarix.common.connection.util.cache.ICacheableInfo#setForceCache(boolean)
     */
    @Override
    public void setForceCache(boolean forceCache)
    {
        this.forceCache = forceCache;
    }

    protected ConnectionInfo getOldInfo()
    {
        return oldInfo;
    }

    protected void setOldInfo(ConnectionInfo oldInfo)
    {
        this.oldInfo = oldInfo;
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
        return oldInfo;
    }
}
