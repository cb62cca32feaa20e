package com.tallarix.common.connection.util;

/**
 * This class wraps a runnable object with information that the Queue thread can utilzie to track the status of a particular runnable 
 */
public class RunnableInvocation {
	private Runnable runnable;
	private Object lock;
	private boolean catchExceptions;
	private Throwable exception; //Only non null if catchExceptions is true
	private boolean done; //Set under the lock once the runnable has run
	
	public RunnableInvocation(Runnable runnable) {
		this(runnable, null);
	}
	public RunnableInvocation(Runnable runnable, Object lockObject) {
		this(runnable, lockObject, false);
	}
	public RunnableInvocation(Runnable runnable, Object lockObject, boolean catchExceptions) {
		this.runnable = runnable;
		this.lock = lockObject;
		this.catchExceptions = catchExceptions;
		this.exception = null;
	}
	
	public boolean isCatchingExceptions() {
		return this.catchExceptions;
	}
	public Throwable getException() {
		return this.exception;
	}
	public boolean isDone() {
		return this.done;
	}
	
	/**
	 * With catchExceptions, any Throwable is stored and dispatch returns normally. Without it, the
	 * throw propagates and the lock is not notified.
	 */
	public void dispatch() {
		if (this.catchExceptions) {
			try {
				runnable.run();
			}
			catch (Throwable t) {
				this.exception = t;
			}
		}
		else {
			runnable.run();
		}
		
		if (lock != null) {
			// notifyAll requires holding the lock's monitor. Waiters must synchronize on the same
			// object passed in.
			synchronized(lock) {
				this.done = true;
				lock.notifyAll();
			}
		}
	}
	
	public static class RunnableInvocationException extends Exception {
		private static final long serialVersionUID = -8296364075824915978L;
		public RunnableInvocationException(Throwable source) {
			super(source);
		}
	}
}
