/*
 * Keeps one ICacheableInfo per URL string, looked up and created through getInfo, and can save
 * itself to a file and load back. Entries normally live in a transient soft map. A second,
 * serialized plain map is only filled by harden before writing, and soften empties it again unless
 * force-cache mode is on. Almost every public method calls soften first, which also rebuilds the
 * soft map after deserialization. A separate record of recent connect failures, kept per host and
 * port, lets callers skip hosts that failed within the last second.
 */
package com.tallarix.common.connection.util.cache;

import com.tallarix.common.connection.ConnectionConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpInfoCache implements Serializable, ICacheableInfoFactory {

    private static final long serialVersionUID = -3880504366189211026L;

    /**
     * Returns null when the file is null or absent. A readable object of another class, or an
     * unknown class, becomes an IOException.
     */
    public static HttpInfoCache restoreFromTempFile(File tempFile) throws IOException {
        if (tempFile != null && tempFile.exists()) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(tempFile);
                ois = new ObjectInputStream(fis);

                Object obj = ois.readObject();
                if (obj instanceof HttpInfoCache) {
                    ((HttpInfoCache) obj).soften();
                    return (HttpInfoCache) obj;
                } else {
                    throw new IOException("Invalid class found in " + tempFile.getAbsolutePath() + " (FOUND " + obj.getClass().getName() + ").");
                }
            } catch (ClassNotFoundException ex) {
                throw new IOException("Invalid class found in " + tempFile.getAbsolutePath() + ".", ex);
            } finally {
                if (ois != null) {
                    try {ois.close();}catch(Exception ex){}
                }
                if (fis != null) {
                    try {fis.close();}catch(Exception ex){}
                }
            }
        }
        return null;
    }

    /**
     * Copies every non-null soft entry into the serialized map, adding to what it already holds;
     * that map is recreated first if it is null.
     */
    public synchronized void harden() {
        
        if(cacheMap == null){
            cacheMap = new HashMap<String, ICacheableInfo>();
        }
        if(softMap == null || softMap.isEmpty()){
            return;
        }
        synchronized (softMap) {
            for(Map.Entry<String, ICacheableInfo> entry : softMap.entrySet()){
                ICacheableInfo value = entry.getValue();
                if(value != null) {
                    cacheMap.put(entry.getKey(), value);
                }
            }
        }
        
    }

    public synchronized void soften() {
        if(softMap == null) {
            softMap = new ConcurrentSoftReferenceHashMap<String, ICacheableInfo>();
        }
        if(cacheMap == null || cacheMap.isEmpty()){
            return;
        }
        // Saved entries are copied only into an empty soft map, so live entries are never
        // overwritten by older ones.
        if(softMap.isEmpty()){
            synchronized (softMap) {
                for(Map.Entry<String, ICacheableInfo> entry : cacheMap.entrySet()){
                    ICacheableInfo value = entry.getValue();
                    if(value != null) {
                        softMap.put(entry.getKey(), value);
                    }
                }
            }
        }
        if(!isForceCache()){ // free up memory
            cacheMap.clear();
        }
    }

    public synchronized File dumpToTempFile(File retFile) throws IOException {
        // Nothing is written and null is returned when the cache holds no entries.
        if(softMap == null || softMap.isEmpty()){
            return null;
        }
        // Null picks a new temp file in the default temp directory, a directory gets a new temp
        // file inside it, and any other path is written directly.
        if(retFile == null){
            retFile = File.createTempFile("HttpInfo", ".cache");
        } else if(retFile.isDirectory()) {
            retFile = File.createTempFile("HttpInfo", ".cache", retFile);
        }
        FileOutputStream fos = null;
        ObjectOutputStream outputStream = null;
        try
        {
            // The soft map is transient, so entries must be copied into the serialized map before
            // writeObject.
            harden();
            fos = new FileOutputStream(retFile);
            outputStream =  new ObjectOutputStream(fos);
            outputStream.writeObject(this);
            outputStream.close();outputStream = null;
            fos.close(); fos = null;
        } finally {
            // The soft map is not empty at this point, so soften copies nothing back. It only
            // empties the serialized map again, unless force-cache mode is on.
            soften(); // We are done hardening to save on disk, restore back to soft cache
            if(outputStream != null){
                try {outputStream.close();}catch(Exception ex){}
            }
            if(fos != null){
                try {fos.close();}catch(Exception ex){}
            }
        }
        return retFile;
    }
    private static Object syncObject = new Object();
    private static HttpInfoCache single = null;
    public static HttpInfoCache getDefault(){
        synchronized (syncObject) {
            if(single == null){
                single = new HttpInfoCache();
            }
        }
        return single;
    }
    /**
     * Transient fields like this one come back null or false after restoreFromTempFile, because
     * field initializers do not run on deserialization.
     */
    private transient IURLCacheControl cacheControl;
    public HttpInfoCache() {
    }

    public HttpInfoCache(IURLCacheControl cacheControl) {
        this(false, cacheControl);
    }
    public HttpInfoCache(boolean skipCache) {
        this(skipCache, null);
    }

    public HttpInfoCache(boolean skipCache, IURLCacheControl cacheControl) {
        this.skipCache = skipCache;
        this.cacheControl = cacheControl;
    }

    /**
     * When set, getInfo hands out fresh infos that are never stored, so nothing is cached.
     */
    private transient boolean skipCache = false;
    private transient boolean forceCache = false;
    /**
     * Transient, so this is null after deserialization; isConnectFailure and
     * registerConnectFailure recreate it.
     */
    private transient Map<String, Long> failures = new HashMap<String, Long>();

    private Map<String, ICacheableInfo> cacheMap = new HashMap<String, ICacheableInfo>();
    private transient Map<String, ICacheableInfo> softMap = new ConcurrentSoftReferenceHashMap<String, ICacheableInfo>();

    public synchronized ICacheableInfo removeInfo(URL url){
        if(url == null){
            return null;
        }
        soften();
        // Keys are URL external forms, the same form getInfo stores under.
        return softMap.remove(url.toExternalForm());
    }
    protected Map<String, ICacheableInfo> getCacheMap(){
        return softMap;
    }

    /**
     * Copies the entries of another cache into this one; HTTP entries are recreated for this cache.
     * @param otherCache the cache to copy from
     * @param overwriteExisting whether entries already present here are replaced
     */
    public void addAll(HttpInfoCache otherCache, boolean overwriteExisting){
        if(otherCache == null){
            return;
        }
        Map<String, ICacheableInfo> otherMap = otherCache.getCacheMap();
        if(otherMap == null){
            return;
        }
        // Makes sure this cache's soft map exists before entries are merged into it.
        soften();

        Object entries[] = null;
        // The snapshot is taken under the other cache's lock, so the loop can run without holding
        // both locks at once. Each entry then takes this cache's lock separately.
        synchronized (otherCache) {
            entries = otherMap.entrySet().toArray();
        }
        for(Object obj : entries){
            @SuppressWarnings("unchecked")
            Map.Entry<String, ICacheableInfo> entry = (Map.Entry<String, ICacheableInfo>) obj;
            synchronized (this) {
                if((overwriteExisting || !softMap.containsKey(entry.getKey()))){
                    ICacheableInfo ci = entry.getValue();
                    if(ci instanceof CacheableHttpInfo){
                        CacheableHttpInfo oldInfo = (CacheableHttpInfo) ci;
                        CacheableHttpInfo newInfo = new FinalizableCacheableHttpInfo(this, oldInfo.getUrl());
                        newInfo.setOldInfo(oldInfo.getOldInfo());
                        newInfo.setForceCache(isForceCache());
                        softMap.put(entry.getKey(), newInfo);
                    } else {
                        softMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * With all false only sticky entries survive; the map is replaced rather than cleared, and the
     * strong copy keeps only the survivors, so soften() cannot bring the others back.
     */
    public synchronized void clearCache(boolean all) {
        Map<String, ICacheableInfo> newCache = new ConcurrentSoftReferenceHashMap<String, ICacheableInfo>();
        if (!all) {
            if (softMap != null) {
                for (Map.Entry<String, ICacheableInfo> entry : softMap.entrySet()) {
                    ICacheableInfo ci = entry.getValue();
                    if (ci != null && ci.isSticky()) {
                        newCache.put(entry.getKey(), ci);
                    }
                }
            }
        }
        // Example: serialized keys a and b with only a sticky leaves a. With all set, the empty
        // key set empties the serialized map.
        cacheMap.keySet().retainAll(newCache.keySet());
        softMap = newCache;
    }

    public synchronized ICacheableInfo getInfo(URL url){
        if(url == null){
            return null;
        }
        if (skipCache) {
            return new CacheableHttpInfo(this, url);
        }
        soften();
        ICacheableInfo info = softMap.get(url.toExternalForm());
        // A miss creates and stores an info, so a non-null URL never yields null here. New infos
        // inherit the current force-cache flag.
        if(info  == null){
            info = new FinalizableCacheableHttpInfo(this, url);
            info.setForceCache(isForceCache());
            softMap.put(url.toExternalForm(), info);
        }

        return info;
    }

    public boolean isForceCache() {
        return forceCache;
    }

    public void setForceCache(boolean force) {
        // An unchanged flag is a no-op, so entries are not revisited.
        if (force == isForceCache()) {
            return;
        }
        forceCache = force;
        soften();
        if (softMap == null) {
            return;
        }
        Iterator<ICacheableInfo> it = softMap.values().iterator();
        while (it.hasNext()) {
            ICacheableInfo cached = it.next();
            // Entries with a null value are dropped on the way instead of being updated.
            if (cached == null) {
                it.remove();
            } else {
                cached.setForceCache(force);
            }
        }
    }

    @Override
    public ICacheableInfo getCacheableInfo(String urlStr) throws MalformedURLException {
        // Strings go through the translator registry, which returns null for a null or empty
        // string and throws on a malformed one.
        URL url = URLTranslatorRegistry.getDefault().translateURL(urlStr);
        if (url == null)
            return null;
        return getInfo(url);
    }

    public int getTimeoutHint() {
        return ConnectionConstants.SHORT_HTTP_TIMEOUT; // no response in less then 5 seconds, given up...
    }

    public boolean isConnectFailure(URL url) {
        // The property and the cache-control hook both make a URL look unreachable before any
        // recorded failure is consulted.
        if ("true".equals(System.getProperty("debug.nohttp"))) {
            return true; // simulate that http site are not pingable
        }
        if (cacheControl != null) {
            if (cacheControl.forceCache(url)) {
                return true; // simulate that this site is not pingable
            }
        }
        if (failures == null){
            synchronized (this) {
                if(failures == null){
                    failures = new HashMap<String, Long>();
                }
            }
        }
        // Keys use getPort, which is -1 when the URL names no port, so a URL without a port gives
        // key host:-1, distinct from host:80.
        Long time = failures.get(url.getHost()+":"+url.getPort());
        if (time == null) {
            return false;
        }
        // Example: a failure registered at 10000 ms and checked at 10400 gives 400, so it still
        // counts as a failure. At 11000 the difference is 1000 and it has expired.
        if (System.currentTimeMillis()-time<1000) {
            return true; // failure registered within the last second
        }
        return false; // time has expired
    }

    public void registerConnectFailure(URL url, long time) {
        synchronized (this) {
            if (failures == null) {
                failures = new HashMap<String, Long>();
            }
        }
        // The caller supplies the timestamp, which isConnectFailure compares with the current
        // time. A later failure for the same host and port replaces the earlier one.
        failures.put(url.getHost()+":"+url.getPort(), time);
    }

    @Override
    public boolean contains(String urlStr) {
        // Matches the exact string key, with no URL translation.
        return softMap.containsKey(urlStr);
    }

    @Override
    public boolean isEmpty() {
        return softMap == null || softMap.isEmpty();
    }
}
