package com.tallarix.common.connection.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Implementation of an IQueueThread object that utilizes a common thread pool for multiple queueThreads (Performance improvement
 * when you have many quuethreads and would only queue events occationally or sporadically.)
 */
public class PooledQueueThread extends AbstractQueueThread implements IQueueThread, Runnable {
	private IQueueThread threadPool;
	private volatile boolean isInRunnableState = false;
	private volatile boolean closed = false;
	private Queue<RunnableInvocation> runnables = new LinkedList<>();
	
	public PooledQueueThread(IQueueThread threadPool) {
		this.threadPool = threadPool;
	}
	
	@Override
	protected void addInvocationEvent(RunnableInvocation runnable) {
		if (closed) return;
		
		// The flag keeps at most one pending submission of this queue in the pool, so its events
		// run one at a time and in order. It is set inside the lock so two concurrent adds cannot
		// both submit.
		synchronized(this) {
			runnables.add(runnable);
			if (!isInRunnableState) {
				threadPool.invokeLater(this);
				isInRunnableState = true;
			}
		}
	}

	@Override
	public boolean isInQueueThread() {
		// This is true on any pool worker, not only while one of this queue's events is running.
		return threadPool.isInQueueThread();
	}
	
	public void run() {
		if (closed) return;
		
		RunnableInvocation evt = null;
		synchronized(this) {
			// Runs only one event per pool task. An empty poll clears the flag so that the next
			// add submits the queue again.
			evt = runnables.poll();
			isInRunnableState = evt != null;
		}
		if (evt != null) {
			try {
				evt.dispatch();
			}
			finally {
				// Once closed, this stops rescheduling, and any events still queued are never run.
				if (!closed) {
					synchronized(this){
						threadPool.invokeLater(this);
					}
				}
			}
		}
	}

	@Override
	public void close() {
		closed = true;
	}

	/**
	 * Is there work actively executing 
	 */
	@Override
	public boolean isWorking() {
		if (!closed && isInRunnableState ) return true;
		return false;
	}
}
