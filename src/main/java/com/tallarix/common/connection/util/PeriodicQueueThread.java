package com.tallarix.common.connection.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Schedules delayed and repeating work on an IQueueThread
 */
public class PeriodicQueueThread implements Runnable {

    /**
     * One scheduled item: the absolute time in ms when it is due and the wrapped runnable.
     */
    protected class RunnableInformation {
        public long waitUntil;
        public Runnable runnable;
    }

    /**
     * Set by the first invokeLater. From then on a single scheduler pass runs on the queue thread
     * and re-enqueues itself.
     */
    private volatile boolean reallyStarted = false;
    private volatile boolean closed = false;
    private LinkedList<RunnableInformation> waitingRunnables = new LinkedList<RunnableInformation>();
    private IQueueThread queueThread = null;

    public PeriodicQueueThread(IQueueThread queueThread) {
        this.queueThread = queueThread;
    }

    /**
     * Cancels an already scheduled runnable if it hasn't been executed yet
     * 
     * @param r the runnable to cancel
     */
    public void cancel(Runnable r) {
        synchronized(this) {
            Iterator<RunnableInformation> it = waitingRunnables.iterator();
            while(it.hasNext()) {
                RunnableInformation ri = it.next();
                Runnable check = ri.runnable;
                // One-shot work is queued wrapped, so the caller's runnable is unwrapped to match.
                if ((check instanceof RunnableWithRepeat) && (((RunnableWithRepeat)check).getRunnable() instanceof RunOnce)) {
                    check = ((RunOnce)((RunnableWithRepeat)check).getRunnable()).runnable;
                }
                if (check == r) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Cancels an already scheduled runnable if it hasn't been executed yet
     * 
     * @param r the periodic runnable to cancel
     */
    public void cancel(IPeriodicRunnable r) {
        synchronized(this) {
            Iterator<RunnableInformation> it = waitingRunnables.iterator();
            while(it.hasNext()) {
                RunnableInformation ri = it.next();
                Runnable check = ri.runnable;
                // Matches by identity. A repeating runnable that is running right now reschedules
                // itself after this returns.
                if (check instanceof RunnableWithRepeat) {
                    if (((RunnableWithRepeat)check).getRunnable() == r) {
                        it.remove();
                    }
                }
            }
        }
    }

    public int getWorkLoad() {
        if (queueThread instanceof QueueThread) {
            return(((QueueThread)queueThread).getWorkLoad());
        } else {
            // -1 when the queue thread is not a QueueThread.
            return(-1);
        }
    }

    public boolean isClosed() {
        return(closed);
    }
    
    public void close() {
        // Set before taking the lock so a pass in progress stops at its next isClosed check.
        // notifyAll wakes a waiting pass, which then sees closed and does not re-enqueue.
        closed = true;
        if (queueThread != null) {
            queueThread.close();
        }
        synchronized(this) {
            waitingRunnables.clear();
            notifyAll();
        }
    }

    public boolean isInQueueThread() {
        return(queueThread.isInQueueThread());
    }

    /**
     * Schedules a runnable to be run once on the queue thread.
     * 
     * @param runnable
     * @param waitTime - Time in milliseconds to wait before running the runnable
     */
    public void invokeLater(final Runnable runnable, long waitTime) {
        // One-shot work is wrapped to return NO_REPEAT so it follows the same path as periodic
        // work.
        invokeLater(new RunOnce(runnable), waitTime);
    }

    private static class RunOnce implements IPeriodicRunnable {
        private final Runnable runnable;

        public RunOnce(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public long run() {
            runnable.run();
            return(IPeriodicRunnable.NO_REPEAT);
        }
    }

    private class RunnableWithRepeat implements Runnable {
        private IPeriodicRunnable runnable;

        public RunnableWithRepeat(IPeriodicRunnable r) {
            this.runnable = r;
        }

        public IPeriodicRunnable getRunnable() {
            return(runnable);
        }

        @Override
        public void run() {
            IPeriodicRunnable runnable = getRunnable();
            if (runnable == null) {
                return;
            }
            long result = runnable.run();
            // 0 means run again on the next pass. Returning 500 schedules the next run 500 ms
            // after this one finished.
            if (result >= 0) {
                invokeLater(runnable, result);
            }
        }
    }
    
    /**
     * Schedules a periodic runnable to be run on the queue thread.
     * 
     * @param r
     * @param waitTime - Time in milliseconds to wait before running the runnable. If
     *           the runnable returns zero or more, then it will be invoked
     *           again after that many milliseconds.
     */
    public void invokeLater(IPeriodicRunnable r, long waitTime) {
        final Runnable theRunnable = new RunnableWithRepeat(r);
        // A waitTime of 0 or less makes the item due on the next pass.
        final long nextRunTime = System.currentTimeMillis() + waitTime;

        synchronized(this) {
            if (reallyStarted == false) {
                reallyStarted = true;
                // Starts the scheduler lazily on the first scheduled item.
                queueThread.invokeLater(this);
            }
            // setup information needed to run this
            final RunnableInformation runInfo = new RunnableInformation();
            runInfo.runnable = theRunnable;
            runInfo.waitUntil = nextRunTime;
            // add to list of things to run
            waitingRunnables.add(runInfo);
            // Wakes a waiting pass so a new, earlier deadline is taken into account.
            notifyAll();
        }
    }

    /**
     * Each call is a single pass. It dispatches due items or waits for the next deadline, then
     * re-enqueues itself. wait() releases the lock, so invokeLater and close can add work or wake
     * it.
     */
    public void run() {
        synchronized(this) {
            if (isClosed()) {
                return;
            }
            if (waitingRunnables.isEmpty()) {
                try {
                    // Empty list: sleep until invokeLater or close notifies, then re-enqueue
                    // instead of dispatching here, so other queued work runs first.
                    wait();
                    if (!isClosed()) {
                        queueThread.invokeLater(this);
                    }
                    return;
                } catch (InterruptedException e) {
                    // someone interrupted us, just quit now
                    return;
                }
            } else {
                // go through waiting runnables and dispatch any that are ready
                boolean dispatchHappened = false;

                // 0 means no future deadline seen yet; otherwise it holds the earliest one. Items
                // due in 300 ms and 200 ms leave 200 ms.
                long nextRunTime = 0;

                Iterator<RunnableInformation> it = waitingRunnables.iterator();
                while(it.hasNext()) {
                    if (isClosed()) {
                        return;
                    }
                    final RunnableInformation info = it.next();
                    if (info.waitUntil <= System.currentTimeMillis()) {
                        // scheduled to be run immediately
                        it.remove();
                        // Due items run as separate tasks on the queue thread, not under this
                        // lock.
                        queueThread.invokeLater(info.runnable);
                        dispatchHappened = true;
                    } else {
                        // not scheduled to be run now, test next time
                        if ((nextRunTime != 0) && ((info.waitUntil) >= nextRunTime)) {
                            continue;
                        }
                        nextRunTime = info.waitUntil;
                    }
                }
                if (isClosed()) {
                    return;
                }
                // Waits only when nothing was dispatched. After a dispatch the pass re-enqueues so
                // the dispatched work runs before the next scan.
                if ((nextRunTime > 0) && (!dispatchHappened)) {
                    long waitTime = nextRunTime - System.currentTimeMillis();
                    // The deadline passed while scanning, or is due now (wait(0) would never end).
                    if (waitTime <= 0) {
                        // retry again immediately
                        queueThread.invokeLater(this);
                        return;
                    }
                    // wait until the indicated time
                    try {
                        // The wait can end early on notify; the next pass rechecks every deadline.
                        // After an interrupt the pass ends without re-enqueueing, and because
                        // reallyStarted stays true, later invokeLater calls do not start a new
                        // pass.
                        wait(waitTime);
                        if (!isClosed()) {
                            queueThread.invokeLater(this);
                        }
                        return;
                    } catch (InterruptedException e) {
                        // someone interrupted us, just quit now
                    }                
                } else {
                    // work was done right now, put us back in the queue so
                    // when the current batch of work is done, we can take another look
                    queueThread.invokeLater(this);
                }
            }
        }
    }
}
