/*
 * Adds to the HTTP cache entry a hook that tells a ReferenceQueueNotifyHandler when the garbage
 * collector finalizes this object. The handler is transient, so a deserialized instance notifies
 * nothing until registerReferenceQueueNotifyHandler is called again.
 */
package com.tallarix.common.connection.util.cache;

import java.net.URL;

public class FinalizableCacheableHttpInfo extends CacheableHttpInfo implements INotifyReferenceQueue
{
    private static final long serialVersionUID = -1569838600259707174L;

    private transient ReferenceQueueNotifyHandler referenceQueueNotifyHandler;

    public FinalizableCacheableHttpInfo(ICacheableInfoFactory factory, URL url)
    {
        super(factory, url);
    }
    
    /**
     * Register a weak or soft reference from either a new instance or a deserialized instance 
     *
     * @see INotifyReferenceQueue#registerReferenceQueueNotifyHandler(ReferenceQueueNotifyHandler)
     */
    @Override
    public void registerReferenceQueueNotifyHandler(ReferenceQueueNotifyHandler referenceQueueNotifyHandler)
    {
        this.referenceQueueNotifyHandler = referenceQueueNotifyHandler;
    }

    /**
     * @see INotifyReferenceQueue#notifyReferenceQueue()
     */
    @Override
    public void notifyReferenceQueue()
    {
        // With no handler registered there is nothing to notify.
        if (referenceQueueNotifyHandler != null)
        {
            referenceQueueNotifyHandler.notifyReferenceQueue();
        }
    }

    /**
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            notifyReferenceQueue();
        }
        finally
        {
            // Runs in finally so the superclass finalizer still runs when the handler throws.
            super.finalize();
        }
    }
}
