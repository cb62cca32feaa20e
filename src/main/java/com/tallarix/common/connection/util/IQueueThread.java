package com.tallarix.common.connection.util;

public interface IQueueThread {

    /**
     * Closes this Queue Thread and its resources.
     */
    public void close();

    /**
     * The method indicates whether the caller is running on the current
     * QueueThread
     */
    public boolean isInQueueThread();

    /**
     * PeriodicQueueThread calls this while holding its own lock, including from the queue thread
     * itself.
     */
    public void invokeLater(Runnable runnable);

    public void invokeAndWait(Runnable runnable) throws InterruptedException, RunnableInvocation.RunnableInvocationException;

    public boolean isWorking();
}
