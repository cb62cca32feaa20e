package com.tallarix.common.connection.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A collection class optimized to allow fast removals, therefore slow reads/writes etc.  Once the collection is
 * large enough, entries are not removed immediately; instead delayed removal markers are created and the
 * entries are removed later in a cleanup.
 * 
 * In a background thread the pending removals are cleaned up 10 seconds after a delayed removal, or when the cleanup
 * is called as part of a collection method. Removals are only delayed when the collection holds at least
 * 10,000 entries (by default).
 *
 */
public class DelayedRemoveCollection<E> implements Collection<E>, Runnable {

	/**
	 * One shared single-thread scheduler runs the delayed cleanups for every instance. Its thread
	 * is a daemon, so it does not keep the JVM from exiting.
	 */
	private static ScheduledExecutorService garbageCollector = Executors.newScheduledThreadPool(1, r -> {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	});
	
	public static final int SIZE_THRESHOLD_FOR_DELAY = 10000;
	private static final int REMOVE_THRESHOLD_FOR_LIGHT_CLEANUP = 1000;
	public static final int CLEANUP_DELAY_IN_SECONDS = 10;
	
	private volatile boolean scheduled = false;
	private boolean set = false;
	/**
	 * A threshold of zero or below makes every removal delayed.
	 */
	private int sizeThresholdForDelay = SIZE_THRESHOLD_FOR_DELAY;

	private Collection<E> wrapped;
	/**
	 * Maps each removed object to the number of removals still pending for it; null means none are
	 * pending.
	 */
	private Map<Object, AtomicReference<Integer>> removedCounter;

	public DelayedRemoveCollection(boolean set) {
		this(set, SIZE_THRESHOLD_FOR_DELAY);
	}
	public DelayedRemoveCollection(boolean set, int sizeThreshold) {
		this.set = set;
		this.sizeThresholdForDelay = sizeThreshold;
		wrapped = createInternalCollection(set, 0);
	}

	protected Collection<E> createInternalCollection(boolean set, int size) {
		if (set) {
			return new LinkedHashSet<E>();
		} else {
			return new LinkedList<E>();
		}
	}
	
	/**
	 * Check if any cleanup is even needed
	 */
	public boolean isCleanUpNeeded() {
		if (removedCounter != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Cleanup the indexes.  Will do it either a light or heavy cleanup, based on if its greater than the REMOVE_THRESHOLD_FOR_LIGHT_CLEANUP  or not
	 * @return
	 */
	public boolean cleanUp() {
		// Unlocked fast path; the check is repeated under the lock before any work.
		if (removedCounter == null) {
			return false;
		}
		synchronized (this) {
			// Force a synchronized blocks for multiple calls to occur
			if (removedCounter == null) {
				return false;
			}
			// Example: 999 distinct pending objects are removed one by one, while 1000 or more
			// cause a full rebuild of the collection.
			if (removedCounter.size() < REMOVE_THRESHOLD_FOR_LIGHT_CLEANUP) {
				lightCleanUp();
			} else {
				heavyCleanUp();
			}
			removedCounter = null;
		}
		return true;
	}
	
	/**
	 * Light operation, one by one remove anything that needs to have its compounding duplicate removed.
	 */
	protected void lightCleanUp() {
		// Remove each marked entry as many times as it was marked
		for (Map.Entry<Object, AtomicReference<Integer>> entry: removedCounter.entrySet()) { 
			int removeCount = entry.getValue().get();
			for (int i = 0; i < removeCount; i++) {
				// Each remove drops one occurrence, so an object marked twice loses two copies;
				// marks beyond the copies present have no effect.
				wrapped.remove(entry.getKey());
			}
		}
	}
	
	/**
	 * Heavy operation, copy into a new collection and drop a bunch of stuff at a time, dramatically increases memory used
	 */
	protected void heavyCleanUp() {
		Collection<E> newCollection = createInternalCollection(set, wrapped != null ? wrapped.size() : 0);
		for (E e : wrapped) {
			// In iteration order, the first n occurrences of an object marked n times are dropped,
			// e.g. [a, b, a, a] with a marked twice gives [b, a].
			if (updateShouldRetain(e)) {
				newCollection.add(e);
			}
		}
		wrapped = newCollection;
	}
	
	protected boolean updateShouldRetain(E elementToCheck) {
		AtomicReference<Integer> removeRef = removedCounter.get(elementToCheck);
		if (removeRef == null || removeRef.get() == 0) {
			return true;
		}
		removeRef.set(removeRef.get()-1);
		return false;
	}
	
	@Override
	public int size() {
		// Every read path cleans up first, so pending removals are never visible to callers.
		cleanUp();
		return wrapped == null ? 0 : wrapped.size();
	}

	@Override
	public boolean isEmpty() {
		cleanUp();
		if (wrapped == null || wrapped.isEmpty()) { 
			return true;
		}
		return false;
	}

	@Override
	public boolean contains(Object o) {
		cleanUp();
		return wrapped.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		cleanUp();
		return wrapped.iterator();
	}

	@Override
	public Object[] toArray() {
		cleanUp();
		return wrapped.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		cleanUp();
		return wrapped.toArray(a);
	}

	@Override
	public synchronized boolean add(E e) {
		cleanUp();
		return wrapped.add(e);
	}

	@Override
	public synchronized boolean remove(Object o) {
		// Below the threshold the removal happens at once and returns the real result.
		if (sizeThresholdForDelay > 0 && wrapped.size() < sizeThresholdForDelay) {
			return wrapped.remove(o);
		}
		
		if (removedCounter == null) {
			removedCounter = new HashMap<Object, AtomicReference<Integer>>();
		}
		
		AtomicReference<Integer> newRemovedRef = new AtomicReference<Integer>(0);
		// Since the removes are only ever occurring here and not changes in the read collection we don't need the lock
		AtomicReference<Integer> currentRef = removedCounter.putIfAbsent(o, newRemovedRef);
		if (currentRef == null) {
			currentRef = newRemovedRef;
		}
		currentRef.set(currentRef.get() + 1);
		
		// Starts the pending clean up after a short delay, its about quantity not frequency
		if (!scheduled) {
			scheduled = true;
			garbageCollector.schedule(this, CLEANUP_DELAY_IN_SECONDS, TimeUnit.SECONDS);
		}
		
		// A delayed removal always reports true, even if the object is not in the collection.
		return true;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		cleanUp();
		return wrapped.containsAll(c);
	}

	@Override
	public synchronized boolean addAll(Collection<? extends E> c) {
		cleanUp();
		return wrapped.addAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		cleanUp();
		return wrapped.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		cleanUp();
		return wrapped.retainAll(c);
	}

	@Override
	public void clear() {
		cleanUp();
		wrapped.clear();
	}

	@Override
	public synchronized void run() {
		scheduled = false;
		cleanUp();
	}

}
