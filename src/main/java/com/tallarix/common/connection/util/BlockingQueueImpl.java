package com.tallarix.common.connection.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A thread safe blocking queue, similar to the LinkedBlockingQueue.
 *
 */
public class BlockingQueueImpl<T> {
	
	/**
	 * The size of the current queue
	 * @return size
	 */
	public synchronized int size() {
		return list.size();
	}
	
	/**
	 * Clear the queue
	 */
	public synchronized void clear() {
		list.clear();
	}
	
	/**
	 * Add a value to the end of the queue 
	 * @param obj
	 */
	public synchronized void put(T obj) {
		// Values put after close are dropped silently.
		if (isClosed()) {
			return;
		}
		list.add(obj);
		notifyAll();
	}
	/**
	 * Add a value to the beginning of the queue
	 * @param obj
	 */
	public synchronized void putFirst(T obj) {
		if (isClosed()) {
			return;
		}
		list.addFirst(obj);
		notifyAll();
	}
	
	/**
	 * Remove a value from the (front) of the queue, blocking until one becomes available, or the connection is closed.
	 * when the connection is closed it will return a <code>null</code> value.
	 * @return T, <code>null</code> for connection closed.
	 * @throws InterruptedException if the thread is interrupted.
	 */
	public synchronized T get() throws InterruptedException {
		// Values still queued at close are handed out first; null is returned only once the queue
		// is both closed and empty.
		while(!isClosed() && list.isEmpty()) {
			wait();
		}
		if (list.isEmpty()) {
			return null;
		}
		return list.removeFirst();
	}
	/**
	 * Remove a value from the queue, optionally blocking until a value becomes available, a timeout would occur, or the connection is closed.
	 * 
	 * If the wait time is 0 or negative, then this                                                                                                        
      will return immediately.  Otherwise if the queue is empty, and the connection is not closed, then it will block until either the connection is closed, 
      a value becomes available,  or the timeout occurs.  If it times out, then it will return a <code>null</code>
	 * @param msTimeout milliseconds to wait before it times out.  If 0 or negative, then it will return a value immediately, or <code>null</code>
	 * @return T, the next value available or <code>null</code> if the connection is closed or it times out
	 * @throws InterruptedException if the thread is interrupted.
	 */
	public synchronized T get(int msTimeout) throws InterruptedException {
		// Elapsed time is re-checked after each wake, because put, close or a spurious wakeup can
		// end the wait early; only the time left is waited again.
		long timePast = System.currentTimeMillis();
		while(!closed && list.isEmpty() && msTimeout > 0 && ((System.currentTimeMillis() - timePast) < msTimeout)) {
			wait(msTimeout - (System.currentTimeMillis() - timePast));
		}
		// On timeout or close, any value already queued is still returned.
		if (list.isEmpty()) {
			return null;
		}
		return list.removeFirst();
	}
	
	/**
	 * iterator over a copy of the underlying linked list, taken under the lock
	 * @return iterator
	 */
	public synchronized Iterator<T> iterator() {
		return new LinkedList<T>(list).iterator();
	}
	/**
	 * Close the blocking queue.  This allows the blocking call to exit even is nothing has been added.
	 */
	public synchronized void close() {
		closed = true;
		notifyAll();
	}
	
	/**
	 * Check if closed
	 * @return <code>true</code> if closed
	 */
	public boolean isClosed() {
		return closed;
	}
	
		
	/**
	 * Replace a value at the specified index, this doesn't effect any of the <code>put, add, get</code> events.
	 * @param newObj
	 * @param index
	 */
	public void replace(T newObj, int index) {
		synchronized(this) {
			// An index outside 0 to size-1 is ignored, with no exception.
			if (index >= 0 && index < list.size()) {
				list.set(index, newObj);
			}
		}
	}
	
	private LinkedList<T> list = new LinkedList<T>();
	/**
	 * Volatile so isClosed can read it without taking the lock.
	 */
	private volatile boolean closed = false;
}
