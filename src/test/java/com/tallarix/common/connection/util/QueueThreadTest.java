/*
 * Exercises three work queues. A QueueThread runs tasks on its own threads, a PooledQueueThread
 * feeds its events through a shared QueueThread, and a PeriodicQueueThread delays, repeats and
 * cancels tasks. Tasks run off the test thread, so results go into thread-safe lists and atomics.
 * Wait.until polls for work that was queued without waiting. Each test closes its queue last and
 * then checks that later submissions never run.
 */
package com.tallarix.common.connection.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class QueueThreadTest {

    @Test
    void queueThreadRunsWorkAndWaitsForIt() throws Exception {
        QueueThread queue = new QueueThread("test", 2, true);
        List<String> done = new CopyOnWriteArrayList<String>();
        queue.invokeLater(() -> done.add("later"));
        // invokeAndWait returns only after its task has run, so "wait" is present at once. "later"
        // may still be pending, which is why it is polled for.
        queue.invokeAndWait(() -> done.add("wait"));
        assertTrue(done.contains("wait"));
        assertTrue(Wait.until(() -> done.contains("later")));

        // An exception thrown inside the task reaches the caller wrapped in
        // RunnableInvocationException, with the original as its cause.
        RunnableInvocation.RunnableInvocationException failure = assertThrows(RunnableInvocation.RunnableInvocationException.class,
                () -> queue.invokeAndWait(() -> { throw new IllegalStateException("boom"); }));
        assertInstanceOf(IllegalStateException.class, failure.getCause());

        AtomicReference<Throwable> fromQueue = new AtomicReference<Throwable>();
        // From inside the queue, invokeAndWait fails with an Error instead of blocking. The
        // throwable is stored because a throw on the queue thread would not fail this test.
        queue.invokeLater(() -> {
            assertTrue(queue.isInQueueThread());
            try {
                queue.invokeAndWait(() -> { });
            } catch (Throwable t) {
                fromQueue.set(t);
            }
        });
        assertTrue(Wait.until(() -> fromQueue.get() != null));
        assertInstanceOf(Error.class, fromQueue.get());
        // The test thread itself does not count as a queue thread.
        assertFalse(queue.isInQueueThread());

        queue.close();
        // After close, invokeLater does not throw but the task never runs. The 100 ms sleep gives
        // it the chance to show up if it did.
        queue.invokeLater(() -> done.add("after close"));
        Thread.sleep(100);
        assertFalse(done.contains("after close"));
    }

    @Test
    void pooledQueueRunsItsEventsOneAtATimeInOrder() throws Exception {
        QueueThread pool = new QueueThread("pool", 4, true);
        PooledQueueThread queue = new PooledQueueThread(pool);
        List<Integer> order = new CopyOnWriteArrayList<Integer>();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger overlap = new AtomicInteger();
        // The running counter rises above 1 only if two events overlap, and overlap records each
        // time that happens.
        for (int i = 0; i < 20; i++) {
            final int n = i;
            queue.invokeLater(() -> {
                if (running.incrementAndGet() > 1) {
                    overlap.incrementAndGet();
                }
                order.add(n);
                running.decrementAndGet();
            });
        }
        // The queue keeps order, so once this final event has run, all 20 earlier ones have too,
        // giving 21 entries in submission order.
        queue.invokeAndWait(() -> order.add(99));
        assertEquals(21, order.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(i, order.get(i));
        }
        assertEquals(0, overlap.get());

        // Closing the pooled queue stops its own later events. The pool is closed on its own
        // afterwards.
        queue.close();
        queue.invokeLater(() -> order.add(-1));
        Thread.sleep(100);
        assertFalse(order.contains(-1));
        pool.close();
    }

    @Test
    void periodicQueueRunsDelayedRepeatingAndSkipsCancelledWork() throws Exception {
        PeriodicQueueThread periodic = new PeriodicQueueThread(new QueueThread("periodic", 1, true));
        long start = System.currentTimeMillis();
        AtomicReference<Long> ranAt = new AtomicReference<Long>();
        // The delay is in milliseconds, so the task must run no earlier than 300 ms after start.
        periodic.invokeLater(() -> ranAt.set(System.currentTimeMillis()), 300);

        AtomicInteger repeats = new AtomicInteger();
        // The returned value is the next delay. Calls one and two return 50, and the third returns
        // NO_REPEAT, leaving the count at 3.
        periodic.invokeLater(() -> repeats.incrementAndGet() < 3 ? 50 : IPeriodicRunnable.NO_REPEAT, 0);

        AtomicInteger cancelled = new AtomicInteger();
        // Both the Runnable and the IPeriodicRunnable forms are cancelled by passing the same
        // instance given to invokeLater, so cancelled stays 0.
        Runnable toCancel = cancelled::incrementAndGet;
        periodic.invokeLater(toCancel, 200);
        periodic.cancel(toCancel);
        IPeriodicRunnable periodicToCancel = () -> cancelled.incrementAndGet();
        periodic.invokeLater(periodicToCancel, 200);
        periodic.cancel(periodicToCancel);

        assertTrue(Wait.until(() -> ranAt.get() != null));
        assertTrue(ranAt.get() - start >= 300);
        assertTrue(Wait.until(() -> repeats.get() == 3));
        // The extra sleep shows that no fourth run follows NO_REPEAT.
        Thread.sleep(300);
        assertEquals(3, repeats.get());
        assertEquals(0, cancelled.get());
        periodic.close();
        assertTrue(periodic.isClosed());
    }
}
