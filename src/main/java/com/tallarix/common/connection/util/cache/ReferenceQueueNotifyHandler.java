package com.tallarix.common.connection.util.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles reference queue notification for cache maps.
 * @see com.tallarix.common.connection.util.cache.ConcurrentSoftReferenceHashMap
 * @see java.lang.ref.ReferenceQueue
 */
public class ReferenceQueueNotifyHandler {
    private static final Logger LOG
            = LoggerFactory.getLogger(ReferenceQueueNotifyHandler.class);

    private static final long NOTIFICATION_DELAY = 10_000L;

    private final ConcurrentSoftReferenceHashMap<?,?> cacheWithReferenceQueue;
    private Thread notifyThread;

    /**
     * Instantiates an instance of this class.
     * @param cacheWithReferenceQueue Cache with reference queue reference.
     */
    public ReferenceQueueNotifyHandler(final ConcurrentSoftReferenceHashMap<?,?> cacheWithReferenceQueue) {
        this.cacheWithReferenceQueue = cacheWithReferenceQueue;
    }

    /**
     * Notifies the time after which the reference queue should be processed.
     */
    public void notifyReferenceQueue() {
        // At most one waiting thread exists; notifications that arrive while it sleeps are folded
        // into its single processQueue call.
        if(this.notifyThread == null || !this.notifyThread.isAlive()) {
            this.notifyThread = new Thread(getNotifyHandlerRunnable());
            this.notifyThread.start();
        }
    }

    /**
     * Returns a runnable that has to be called to process the reference queue.
     * @return Runnable that will process the reference queue after some time.
     */
    private Runnable getNotifyHandlerRunnable() {
        return () -> {
            try {
                // Processing runs 10 s after the first notification, so a burst of cleared
                // references is handled in one pass.
                Thread.sleep(NOTIFICATION_DELAY);
                cacheWithReferenceQueue.processQueue();
            } catch(InterruptedException exception) {
                // After an interrupt the queue is not processed; the next notification starts a
                // new thread.
                LOG.error("Could not process reference queue.", exception);
            }
        };
    }

    /**
     * Registers the reference queue notifier on the given object if the object is instance
     * of {@link INotifyReferenceQueue}.
     * @param registeredObject Registered object that may notify its reference queue.
     */
    public void registerReferenceQueueNotifier(final Object registeredObject) {
        if(registeredObject instanceof INotifyReferenceQueue) {
            ((INotifyReferenceQueue)registeredObject).registerReferenceQueueNotifyHandler(this);
        }
    }
}
