package com.tallarix.common.connection.util.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Hash table based implementation of the Map interface using SoftReferences to the values
 *  put into the map.
 */
public class ConcurrentSoftReferenceHashMap<K, V> extends AbstractMap<K, V>
{
    /**
     * A subclass of SoftReference that associates a key with a SoftReference entry in the map
     *
     * @param <V> The type of the value that the Soft Reference is referencing
     * @param <K> The type of the key used to lookup the value
     */
    private static class SoftReferenceValue<V, K> extends SoftReference<V>
    {
        /**
         * Lets processQueue find which map entry to drop once the GC has cleared and enqueued this
         * reference.
         */
        private final K key;

        /**
         * @param referentValue The value to be wrapped by this SoftReferenceValue
         * @param key The key used to lookup this Soft Reference Value in the map
         * @param referenceQueue The reference queue our SoftReferenceValue will be added to
         *        after the GC determines our referentValue is no longer referenced by any hard references
         */
        private SoftReferenceValue(V referentValue, K key, ReferenceQueue<V> referenceQueue)
        {
            super(referentValue, referenceQueue);

            this.key = key;
        }
    }

    /**
     * Values are held softly, so an entry can vanish between calls. A null from get can mean
     * either absent or collected.
     */
    private Map<K, SoftReference<V>> backingHashMap = null;
    private ReferenceQueue<V> referenceQueue = null;
    private ReferenceQueueNotifyHandler referenceQueueNotifyHandler = null;

    /**
     * Hash table based implementation of the Map interface using SoftReferences to the values
     * put into the map.
     */
    public ConcurrentSoftReferenceHashMap()
    {
        referenceQueue = new ReferenceQueue<V>();
        backingHashMap = new ConcurrentHashMap<K, SoftReference<V>>();
        referenceQueueNotifyHandler = new ReferenceQueueNotifyHandler(this);
    }

    /**
    * Remove all of the elements in the ReferenceQueue that are now null
    */
   @SuppressWarnings("unchecked")
   protected void processQueue()
   {
       SoftReferenceValue<V, K> softReferenceValue = null;

       // Drains references the GC has cleared and enqueued. poll never blocks and returns null as
       // soon as the queue is empty. A key is dropped only while it still maps to that reference,
       // so a value put again since is kept.
       while ((softReferenceValue = (SoftReferenceValue<V, K>)
               referenceQueue.poll()) != null)
       {
           backingHashMap.remove(softReferenceValue.key, softReferenceValue);
       }
   }

    /**
     * @see java.util.Map#get(Object)
     */
    @Override
    public V get(Object key)
    {
        V result = null;

        SoftReference<V> softReference = backingHashMap.get(key);

        if (softReference != null)
        {
            result = softReference.get();

            // If the referent was garbage collected SoftReference will return null, so remove it
            // from the backing map, unless another value has been put since
            if (result == null)
            {
                backingHashMap.remove(key, softReference);
            }
        }

        return result;
    }

    /**
     * @see java.util.Map#put(Object, Object)
     */
    @Override
    public V put(K key, V value)
    {
        // Do some clean up before we put a new element in the map
        processQueue();

        V result = null;

        referenceQueueNotifyHandler.registerReferenceQueueNotifier(value);

        // Returns the previous value only if it has not been collected yet, otherwise null.
        SoftReference<V> softReference = backingHashMap.put(key, new SoftReferenceValue<V, K>(value, key, referenceQueue));

        if (softReference != null)
        {
            result = softReference.get();
        }

        return result;
    }

    /**
    * @see java.util.Map#remove(Object)
    */
    @Override
    public V remove(Object key)
    {
        // Do some clean up before we remove any elements in the map
        processQueue();

        V result = null;

        SoftReference<V> softReference = backingHashMap.remove(key);

        if (softReference != null)
        {
            // Null both when the key was absent and when its value had already been collected.
            result = softReference.get();
        }

        return result;
    }

    @Override
    public void clear()
    {
        processQueue();

        backingHashMap.clear();
    }

    @Override
    public int size()
    {
        processQueue();

        // Can count entries whose values were cleared but not yet enqueued, so it may exceed
        // entrySet().size().
        return backingHashMap.size();
    }

    @Override
    public boolean containsKey(Object key)
    {
        processQueue();
        // True even for a value that was collected but not yet enqueued, so get may still return
        // null afterwards.
        return backingHashMap.containsKey(key);
    }

    /*
     * Builds a snapshot of the entries whose values have not been collected yet,
     * dropping collected ones from the backing map along the way.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        // A separate snapshot, so changing the returned set or its immutable entries never changes
        // this map.
        Set<Map.Entry<K, V>> entrySet = new HashSet<Map.Entry<K, V>>();

        Map.Entry<K, V> simpleImmutableEntry = null;
        processQueue();
        // Removing while iterating is allowed because ConcurrentHashMap iterators never throw
        // ConcurrentModificationException.
        for (Map.Entry<K, SoftReference<V>> item : backingHashMap.entrySet())
        {
            if (item == null)
            {
                continue;
            }

            K key = item.getKey();

            V value = null;

            SoftReference<V> softReference = item.getValue();

            if (softReference != null)
            {
                value = softReference.get();

                if (value == null)
                {
                    backingHashMap.remove(key, softReference);
                }
                else
                {
                    // The entry holds the value strongly, so it cannot be collected while the
                    // snapshot is in use.
                    simpleImmutableEntry = new SimpleImmutableEntry<K, V>(key, value);

                    entrySet.add(simpleImmutableEntry);
                }
            }
        }

        return entrySet;
    }
}
