package com.tallarix.common.connection.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 * A thread safe backing collection/queue for connection readers.  This is optimized for read heavy threads, but where
 * updates still occur.
 *
 * @param <E>
 */
public class ConcurrentCachingCollection<E> {

	/**
	 * Snapshot of writeCopy, or null after any write since the last snapshot; writers clear it
	 * while holding the writeCopy lock.
	 */
	private volatile Collection<E> readCopy;
	private volatile Collection<E> writeCopy;
	private boolean set;
	
	public ConcurrentCachingCollection(boolean set) {
		this.set = set;
		// writeCopy is assigned only here, so it stays a stable lock object for every writer.
		writeCopy = new DelayedRemoveCollection<E>(set);
	}
		

	public Object[] toArray() {
		return getCollection().toArray();
	}

	public void clear() {
		synchronized (writeCopy) {
			readCopy = null;
			writeCopy.clear();
		}
	}

	public boolean isSet() {
		return set;
	}

	/**
	 * Check if the specific element is in the collection.
	 * Due to the reduced performance in read heavy collections, this reads a cached copy of the collection
	 * @param e
	 * @return <code>true</code> if found
	 */
	public boolean contains(E e) {
		// The volatile field is read once, so the null check and the lookup use the same snapshot.
		Collection<E> actualCollection = readCopy;
		if (actualCollection != null) {
			return actualCollection.contains(e);
		}
		synchronized(writeCopy) {
			return writeCopy.contains(e);
		}
	}


	/**
	 * Add a value to the end of this collection, or beginning of this set
	 * @param e
	 * @return <code>true</code> if added (will be false for set, if already there)
	 */
	public boolean add(E e) {
		synchronized (writeCopy) {
			// Dropping the cached copy first makes the next getCollection rebuild from the updated
			// contents.
			readCopy = null;
			return writeCopy.add(e);
		}
	}


	/**
	 * Remove an element by value
	 * @param e
	 * @return <code>true</code> if removed
	 */
	public boolean remove(E e) {
		synchronized (writeCopy) {
			readCopy = null;
			return writeCopy.remove(e);
		}
	}


	public boolean isEmpty() {
		return writeCopy.isEmpty();
	}


	public int getSize() {
		return writeCopy.size();
	}


	/**
	 * Return a copy of the collection.  Due to the nature of the collection, this is best for reads, not seeing updates in a timely manner.
	 * For bulk updates into a 3rd collection, its best to do the following:
	 * 
	 * <pre>
	 * coll.addAll(otherColl.getCollection());
	 * </pre>
	 * This will ensure that only 1 copy must be created, as other threads needing the collection will use the cached copy here.
	 * @return collection (further updates will not update this collection)
	 */
	public Collection<E> getCollection() {
		Collection<E> actualCollection = readCopy;
		if (actualCollection != null) {
			return actualCollection;
		}
		synchronized (writeCopy) {
			// Built under the lock and then shared by every reader until the next write, so
			// callers must not change the returned collection.
			actualCollection = new ArrayList<E>(writeCopy.size());
			actualCollection.addAll(writeCopy);
			readCopy = actualCollection;
		}
		return actualCollection;
	}

}
