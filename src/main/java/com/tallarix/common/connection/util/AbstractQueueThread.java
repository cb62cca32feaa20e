package com.tallarix.common.connection.util;

/**
 * A simple implementation of {@link IQueueThread}, that delegates {@link Runnable} events to 
 * the calling thread of the {@link IQueueThread}.  {@link IQueueThread} has a few rules with respect to threading, but this is primarily to allow for jumping back 
 * into the queue thread, either asynchronously or synchronously.
 */
public abstract class AbstractQueueThread implements IQueueThread 
{

	/**
	 * Called from invokeXXX methods below to actually execute the invocation event in the queue thread.
	 * @param ie
	 */
	protected abstract void addInvocationEvent(RunnableInvocation ie);
	
	@Override
	public void invokeLater(Runnable runnable) {
		// A null runnable is ignored without error.
		if (runnable != null) {
			addInvocationEvent(new RunnableInvocation(runnable));
		}
	}
	
	@Override
	public void invokeAndWait(Runnable runnable) throws InterruptedException, RunnableInvocation.RunnableInvocationException {
		// The queue thread is the one that must run the invocation, so waiting on it from that
		// thread could never finish.
		if (isInQueueThread()) {
			throw new Error("Cannot call invokeAndWait from the queue thread");
		} 
		if(runnable != null) {
			Object lock = new Object();
			final RunnableInvocation ie = new RunnableInvocation(runnable, lock, true);
			// The event is queued while lock is held, so a notify on lock from the invocation
			// cannot come before wait has released it. Waiting goes on until the invocation has run,
			// so a spurious wakeup does not end it.
			synchronized(lock) {
				addInvocationEvent(ie);
				while (!ie.isDone()) {
					lock.wait();
				}
			}
			// A failure in the runnable is rethrown here, in the caller's thread, wrapped.
			if (ie.getException() != null) {
				throw new RunnableInvocation.RunnableInvocationException(ie.getException());
			}
		}
	}
}
