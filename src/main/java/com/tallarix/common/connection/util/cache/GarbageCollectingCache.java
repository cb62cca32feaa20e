/*
 * Holds cache entries behind soft references and drops the whole cache once no caller holds a
 * registered reference and it has gone unused for a while. Callers pair addReference with
 * removeReference. When the last reference is removed, a cleanup task is queued on a queue thread
 * that is created on first need. The task runs under the cache's own lock and gives up if
 * references came back. It postpones itself in 5-second steps while get keeps being called, and
 * otherwise clears both maps.
 */
package com.tallarix.common.connection.util.cache;

import com.tallarix.common.connection.util.IPeriodicRunnable;
import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.common.connection.util.QueueThread;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class GarbageCollectingCache {
    /**
     * Process-wide instance, created on first call and guarded by the class lock in getGlobal.
     */
    private static GarbageCollectingCache shared = null;
    
    public static synchronized GarbageCollectingCache getGlobal() {
        if (shared == null) {
            shared = new GarbageCollectingCache();
        }
        return shared;
    }
    
    private PeriodicQueueThread cacheCleanup;
    
    /**
     * Set element that pairs a key with a holder object. Equality and hash use both fields by
     * value, so adding the same url and an equal object twice keeps one entry and the second add
     * returns false.
     */
    protected static class SimpleCacheReference {
        private String url;
        private Object refObj;
        
        public SimpleCacheReference(String url, Object refObj) {
            this.url = url;
            this.refObj = refObj;
        }
        
        
        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((refObj == null) ? 0 : refObj.hashCode());
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            return result;
        }


        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SimpleCacheReference other = (SimpleCacheReference) obj;
            if (refObj == null) {
                if (other.refObj != null)
                    return false;
            } else if (!refObj.equals(other.refObj))
                return false;
            if (url == null) {
                if (other.url != null)
                    return false;
            } else if (!url.equals(other.url))
                return false;
            return true;
        }

    }
    
    private Map<String, SoftReference<ICacheableInfo>> cachedInfo = new ConcurrentHashMap<String, SoftReference<ICacheableInfo>>();
    /**
     * Maps each stored info back to its key. The keys are weak, so this map alone does not keep an
     * info alive.
     */
    private WeakHashMap<ICacheableInfo, String> reverseMap = new WeakHashMap<ICacheableInfo, String>();
    
    private Set<SimpleCacheReference> activeReferenceObjects = new HashSet<SimpleCacheReference>();
    
    private long lastUsage = 0;
    
    public synchronized ICacheableInfo get(String key){
        // Every lookup, hit or miss, records the time, which makes a pending cleanup wait another
        // 5 seconds.
        lastUsage = System.currentTimeMillis();
        SoftReference<ICacheableInfo> ref = cachedInfo.get(key);
        if(ref == null){
            return null;
        }
        ICacheableInfo result = ref.get();
        // The collector has cleared the soft reference, so the dead entry is dropped and the
        // lookup reports a miss.
        if(result == null){
            cachedInfo.remove(key);
        }
        return result;
    }
    
    public synchronized void put(String key, ICacheableInfo info){
        cachedInfo.put(key, new SoftReference<ICacheableInfo>(info));
        reverseMap.put(info, key);
    }
    
    public synchronized boolean addReference(String url, Object ref) {
        return activeReferenceObjects.add(new SimpleCacheReference(url, ref));
    }
    
    public synchronized boolean removeReference(String url, Object ref) {
        boolean ret = activeReferenceObjects.remove(new SimpleCacheReference(url,ref));
        // Cleanup is only considered when the set becomes empty. The flag stops a second task from
        // being queued while one is pending.
        if (activeReferenceObjects.isEmpty()) {
            if (!periodRunning) {
                periodRunning = true;
                if (cacheCleanup == null) {
                    cacheCleanup = new PeriodicQueueThread(new QueueThread("File Cache Cleaner", 1, true));
                }
                cacheCleanup.invokeLater(periodic, 5000L/*do clean up in 5 seconds unless new entry added for GC first*/);
            }
        }
        return ret;
    }
    
    private volatile boolean periodRunning = false;
    
    private IPeriodicRunnable periodic = new IPeriodicRunnable() {
        @Override
        public long run() {
            periodRunning = true;
            long timeSinceLast = System.currentTimeMillis() - lastUsage;
            synchronized (GarbageCollectingCache.this) {
                // A reference was added during the delay, so the cache is kept and the task ends
                // without clearing.
                if (!activeReferenceObjects.isEmpty()) {
                    periodRunning = false;
                    return -1;
                }
                // Example: a last get 3 seconds ago gives 3000 < 5000, so the task is retried; one
                // 6 seconds ago falls through to clearing.
                if (timeSinceLast<5000) {
                    return 5000; // run again in 5 seconds
                }
                cachedInfo.clear();
                reverseMap.clear();
                periodRunning = false;
                return -1; // no reschedule
            }
        }
    };
}
