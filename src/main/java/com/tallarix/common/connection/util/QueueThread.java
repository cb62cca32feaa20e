/*
 * Runs queued RunnableInvocation events on a small set of worker threads that it creates only when
 * needed. addInvocationEvent adds an event under this object's monitor and calls checkThreads.
 * checkThreads either wakes a waiting worker or starts a new one while fewer than maxThreads
 * exist. Each worker takes events through getWork, which waits up to maxWait milliseconds for
 * work; a worker that gets none exits. The queue and the sleepingThreads count are read and
 * changed only under this object's monitor.
 */
package com.tallarix.common.connection.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an IQueueThread object that gets is own thread pool
 */
public class QueueThread extends AbstractQueueThread implements IQueueThread {
	private static Logger cat = LoggerFactory.getLogger(QueueThread.class);
	 public static final long DEFAULT_MAX_WAIT = 30000L;
	 private Queue<RunnableInvocation> runnables = new LinkedList<RunnableInvocation>();
	 private Collection<Thread> activeThreads = new ConcurrentLinkedQueue<Thread>();
	 private volatile int sleepingThreads = 0;
	 private int maxThreads = 1;
	 private volatile int threadNumber = 0;
	 private String threadName;
	 private boolean daemon = true;
	 private long maxWait;
	 private volatile boolean closed = false;
	 
	 public QueueThread() {
		 this.maxWait = DEFAULT_MAX_WAIT;
	 }
	 
	 public QueueThread(String name, int maxThreads, boolean daemon) {
		  this(name, maxThreads, daemon, DEFAULT_MAX_WAIT);
	 }
	 public QueueThread(String name, int maxThreads, boolean daemon, long maxWait) {
		 this.threadName = name;
		 this.maxThreads = maxThreads;
		 this.daemon = daemon;
		 this.maxWait = maxWait;
	 }
	 
	 /**
	  * Implementation of close, which makes sure all worker threads will finish
	  */
	 public void close() {
		 // A worker that is running an event finishes it. Waiting workers wake, see the flag and
		 // exit, and any events still queued are never dispatched.
		 this.closed = true;
		 synchronized(this) {
			 notifyAll();
		 }
	 }
	 
	@Override
	public boolean isInQueueThread() {
		return activeThreads.contains(Thread.currentThread());
	}
 
	 public boolean isDaemon() {
			return daemon;
		}
		protected int getMaxThreads() {
			return maxThreads;
		}
	
		public int getWorkLoad() {
			synchronized(this){
				return runnables.size();
			}
		}
		
	 
		protected synchronized void addInvocationEvent(RunnableInvocation evt) {
			if (evt == null || this.closed) return;
			runnables.add(evt);
			checkThreads();
		}

		/**
		 * Called only while holding the monitor. When a worker is sleeping, it is woken and
		 * counted as awake here. Otherwise a new worker starts if fewer than maxThreads exist; if
		 * not, the event waits for a busy worker to finish.
		 */
		protected synchronized void checkThreads() {
			if (closed || runnables.isEmpty()) return;
			
				if (sleepingThreads > 0) {
					  this.notifyAll(); //Notify all so that it can establish that we have work
					  sleepingThreads--;
				}
				else if (activeThreads.size() < getMaxThreads()) {
					// worker threads exit once no work arrives within maxWait
					Runnable threadRunner = new Runnable() {
						public void run() {
							try {
								while(!closed) {
									RunnableInvocation evt = null;
									synchronized(QueueThread.this) {
										evt = getWork(maxWait);
										if (evt == null) {
											activeThreads.remove(Thread.currentThread());
											return;
										}
									}
									
									try {
										evt.dispatch();
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									catch (Error e) {
										e.printStackTrace();
										cat.error("Error running queued event", e);
									}
								}
							}
							finally {
								// Runs on every exit path, so if events are still queued another
								// worker is woken or started.
								activeThreads.remove(Thread.currentThread());
								checkThreads();
							}
						}
					};
					Thread activeThread = new Thread(threadRunner);
					if (threadName != null) {
						// Threads are named "name 1", "name 2" and so on; without a name they keep
						// the JVM default name.
						threadNumber++;
						activeThread.setName(threadName + " " + threadNumber); //Name for ease of debugging
					}
					activeThread.setDaemon(isDaemon());
					activeThreads.add(activeThread);
					activeThread.start();
				}
		}

		
		/**
		 * maxWait is a local copy that shrinks by the time already waited: 30000 ms with a wake
		 * after 10000 ms and no work leaves 20000 ms. A thread that gets work after sleeping does
		 * not lower the count itself, because checkThreads already did so when it woke the thread.
		 */
		private synchronized RunnableInvocation getWork(long maxWait) {
			boolean threadSlept = false;
			if (runnables.isEmpty()) {
				threadSlept = true;
				sleepingThreads++;
				try {
					while(runnables.isEmpty() && maxWait > 0 && !closed) {
						long startTime = System.currentTimeMillis();
						wait(maxWait);
						maxWait -= System.currentTimeMillis() - startTime;
					}
				}
				catch (InterruptedException ignore) {}
			}
			
			RunnableInvocation run = runnables.poll();
			if ((run == null) && threadSlept) {
				sleepingThreads--; // decrement sleeping threads only if we didn't get work
			}
			return run;
		}
		
	/**
	 * Is there work actively executing 
	 */
		@Override
		public boolean isWorking() {
			// Counts only queued events, not the one running now, so a worker busy with the last
			// event reports false.
			if (closed == false &&
					getWorkLoad() > 0 &&
					activeThreads.size() > 0) return true;
			
			return false;
		}
}
