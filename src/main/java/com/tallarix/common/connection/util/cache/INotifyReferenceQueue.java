package com.tallarix.common.connection.util.cache;

/**
 * ReferenceQueueNotifyHandler.registerReferenceQueueNotifier hands its handler to any object that
 * implements this.
 */
public interface INotifyReferenceQueue {
    /**
     * Register a reference queue notify handler to be notified with a reference queue status change
     * @param handler {@link ReferenceQueueNotifyHandler} The reference queue notify handler which will be called when the reference queue changed
     */
    void registerReferenceQueueNotifyHandler(ReferenceQueueNotifyHandler handler);

    /**
     * Notifies an object of reference queue status change
     */
    void notifyReferenceQueue();
}
