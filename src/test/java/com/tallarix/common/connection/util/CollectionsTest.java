/*
 * Tests the package's concurrency helpers, one per test: a closable blocking queue, a collection
 * with cached snapshots, a collection that defers removals, a map with parent fallback, a property
 * map that forwards parent changes to listeners, a listener list that may change during iteration,
 * and a lock admitting a bounded number of threads. Each test drives its helper through normal use
 * and its edge cases, and the tests share no state.
 */
package com.tallarix.common.connection.util;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class CollectionsTest {

    @Test
    void blockingQueueHandsOutInOrderAndEndsOnClose() throws Exception {
        BlockingQueueImpl<String> queue = new BlockingQueueImpl<String>();
        AtomicReference<String> taken = new AtomicReference<String>();
        // The taker blocks in get until an element arrives; the 100 ms sleep checks that it has
        // not returned early.
        Thread taker = new Thread(() -> {
            try {
                taken.set(queue.get());
            } catch (InterruptedException e) {
                taken.set("interrupted");
            }
        });
        taker.start();
        Thread.sleep(100);
        assertNull(taken.get());
        queue.put("a");
        // join with a timeout keeps a hung taker from stalling the test.
        taker.join(10000);
        assertEquals("a", taken.get());

        queue.put("b");
        queue.putFirst("c");
        // Trace: put b gives [b], putFirst c gives [c, b], replace d at index 1 gives [c, d], and
        // replace at index 5, past the end, adds nothing. That is why get(50) finds the queue
        // empty and returns null instead of blocking.
        queue.replace("d", 1);
        queue.replace("x", 5);
        assertEquals("c", queue.get(0));
        assertEquals("d", queue.get());
        assertNull(queue.get(50));

        queue.put("e");
        // After close, f is not handed out: e, queued before close, still comes out, and then get
        // returns null rather than blocking.
        queue.close();
        queue.put("f");
        assertEquals("e", queue.get());
        assertNull(queue.get());
    }

    @Test
    void cachingCollectionSnapshotsFollowWrites() {
        // With true, a duplicate add returns false as in a set; the false variant below keeps both
        // copies of a.
        ConcurrentCachingCollection<String> set = new ConcurrentCachingCollection<String>(true);
        assertTrue(set.add("a"));
        assertFalse(set.add("a"));
        assertTrue(set.add("b"));
        List<String> snapshot = new ArrayList<String>(set.getCollection());
        // Without writes in between, getCollection returns the same cached object; after remove,
        // the next call reflects the change.
        assertSame(set.getCollection(), set.getCollection());
        assertEquals(List.of("a", "b"), snapshot);
        assertTrue(set.remove("a"));
        assertFalse(set.contains("a"));
        assertEquals(List.of("b"), new ArrayList<String>(set.getCollection()));
        set.clear();
        assertTrue(set.isEmpty());

        ConcurrentCachingCollection<String> list = new ConcurrentCachingCollection<String>(false);
        list.add("a");
        list.add("a");
        assertEquals(2, list.getSize());
    }

    @Test
    void delayedRemovalsAreAppliedOnTheNextRead() {
        DelayedRemoveCollection<String> light = new DelayedRemoveCollection<String>(false, 2);
        light.addAll(List.of("a", "b", "a", "a"));
        assertTrue(light.remove("a"));
        assertTrue(light.remove("a"));
        // In this collection remove returns true even for zz, which was never added, whereas small
        // below returns false for the same call.
        assertTrue(light.remove("zz"));
        assertTrue(light.isCleanUpNeeded());
        // Reading applies the pending removals: [a, b, a, a] loses its first two a's, leaving b
        // and the last a.
        assertEquals(List.of("b", "a"), new ArrayList<String>(light));
        assertFalse(light.isCleanUpNeeded());

        DelayedRemoveCollection<String> small = new DelayedRemoveCollection<String>(false, 10);
        small.add("a");
        assertFalse(small.remove("zz"));
        assertTrue(small.remove("a"));
        assertTrue(small.isEmpty());

        // 1000 or more distinct pending removals rebuild the collection instead
        DelayedRemoveCollection<Integer> heavy = new DelayedRemoveCollection<Integer>(true, 1);
        for (int i = 0; i < 1500; i++) {
            heavy.add(i);
        }
        for (int i = 0; i < 1200; i++) {
            heavy.remove(i);
        }
        // 1500 added minus 1200 removed leaves the values 1200 to 1499, so 300 elements.
        assertEquals(300, heavy.size());
        assertTrue(heavy.contains(1200));
        assertFalse(heavy.contains(0));
    }

    @Test
    void hierarchyMapReadsThroughToItsParents() {
        Map<String, String> root = new HashMap<String, String>(Map.of("a", "root-a", "r", "root-r"));
        // Each map falls back to its parent on a miss: child, then parent, then root.
        HierarchyHashMap<String, String> parent = new HierarchyHashMap<String, String>(root);
        parent.put("p", "parent-p");
        HierarchyHashMap<String, String> child = new HierarchyHashMap<String, String>(parent);
        child.put("a", "child-a");

        assertEquals("child-a", child.get("a"));
        assertEquals("root-r", child.get("r"));
        assertEquals("parent-p", child.get("p"));
        assertTrue(child.containsKey("r"));
        // containsKey searches the whole chain, while containsLocalKey and keySet see only the
        // child's own entries; getCombinedKeySet joins all levels.
        assertFalse(child.containsLocalKey("r"));
        assertEquals(Set.of("a"), child.keySet());
        assertEquals(Set.of("a", "p", "r"), child.getCombinedKeySet());

        Map<String, String> copy = new HashMap<String, String>();
        // With true the copy holds the combined view, where the child's a wins over root's a.
        child.copyToMap(copy, true);
        assertEquals(Map.of("a", "child-a", "p", "parent-p", "r", "root-r"), copy);

        // removeFromHierarchy removes from the nearest level holding the key: first the child's a,
        // then root's a, after which a is gone at every level.
        assertEquals("child-a", child.removeFromHierarchy("a"));
        assertEquals("root-a", child.get("a"));
        assertEquals("root-a", child.removeFromHierarchy("a"));
        assertNull(child.get("a"));
        // Plain remove affects only the child's own entries, so it returns null and the parent's p
        // stays visible.
        assertNull(child.remove("p"));
        assertEquals("parent-p", child.get("p"));
    }

    @Test
    void propertyMapFiresChangesItsOwnAndItsParents() {
        PropertyMap parent = new PropertyMap();
        PropertyMap child = new PropertyMap(parent, false);
        List<PropertyChangeEvent> events = new CopyOnWriteArrayList<PropertyChangeEvent>();
        child.addPropertyChangeListener(events::add);
        List<PropertyChangeEvent> named = new CopyOnWriteArrayList<PropertyChangeEvent>();
        child.addPropertyChangeListener("b", named::add);

        child.put("a", "1");
        // An equal value held in a different String instance fires no event, so changes are
        // detected with equals, not identity.
        child.put("a", new String("1"));
        assertEquals(1, events.size());
        assertEquals("1", events.get(0).getNewValue());

        // a parent change is passed on, with the value as read through the child
        parent.put("b", "parent");
        assertEquals("parent", child.get("b"));
        // The parent's new b reaches the child's listener registered for b.
        assertEquals(1, named.size());
        child.put("b", "own");
        parent.put("b", "parent2");
        // The last event for b still carries own, because the child's own value hides the parent's
        // parent2.
        assertEquals("own", named.get(named.size() - 1).getNewValue());

        // removing the child's own value shows the parent's again
        events.clear();
        child.remove("b");
        assertEquals("parent2", events.get(0).getNewValue());
        child.put("a", null);
        // Putting null removes the key and fires an event with a null new value.
        assertNull(events.get(1).getNewValue());
        assertFalse(child.containsKey("a"));

        // After close the child no longer relays the parent's changes.
        child.close();
        events.clear();
        parent.put("c", "x");
        assertTrue(events.isEmpty());
    }

    @Test
    void listenerManagerKeepsEachListenerOnce() {
        // Adds ignore duplicates and null, so a, a, null, b leave two listeners.
        ListenerManager<String> listeners = new ListenerManager<String>();
        listeners.addListener("a");
        listeners.addListener("a");
        listeners.addListener(null);
        listeners.addListener("b");
        assertEquals(2, listeners.getListenerCount());
        List<String> seen = new ArrayList<String>();
        // The loop walks the listeners as they stood when it began, so removing b mid-loop still
        // visits b, while the count drops afterwards.
        for (String l : listeners) {
            seen.add(l);
            listeners.removeListener("b");
        }
        assertEquals(List.of("a", "b"), seen);
        assertEquals(1, listeners.getListenerCount());
        listeners.removeAllListeners();
        assertEquals(0, listeners.getListenerCount());

        // a listener can still remove itself while being notified after removeAllListeners
        listeners.addListener("a");
        listeners.addListener("b");
        seen.clear();
        for (String l : listeners) {
            seen.add(l);
            listeners.removeListener("a");
        }
        assertEquals(List.of("a", "b"), seen);
    }

    @Test
    void threadLockLetsAtMostMaxThreadsIn() throws Exception {
        // Six threads each hold the lock for 50 ms; most records the peak number inside at once,
        // which must reach exactly 2.
        ThreadLock lock = new ThreadLock(2);
        AtomicInteger inside = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        List<Thread> threads = new ArrayList<Thread>();
        for (int i = 0; i < 6; i++) {
            Thread t = new Thread(() -> {
                lock.takeThreadLock();
                // accumulateAndGet with Math::max keeps the highest concurrent count that any
                // thread observed.
                most.accumulateAndGet(inside.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                inside.decrementAndGet();
                lock.releaseThreadLock();
            });
            threads.add(t);
            t.start();
        }
        for (Thread t : threads) {
            t.join(10000);
        }
        assertEquals(2, most.get());
    }
}
