/*
 * Turns a blocking settings lookup into asynchronous and time-limited forms. Subclasses supply the
 * blocking getConnectionSettingsWait and the queue thread that runs it. The notifying overload
 * wraps the lookup in a FutureTask handed to that queue, and the timed overload either runs the
 * lookup on the caller's thread or waits a bounded time on that task.
 */
package com.tallarix.common.connection.manual;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.IQueueThread;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractManualAttributeLookup implements IManualAttributeLookup {

	private static Logger cat = LoggerFactory.getLogger(AbstractManualAttributeLookup.class);

	protected static final int DEFAULT_MAX_FETCH_THREADS_XP = 5;
	protected static final int DEFAULT_MAX_FETCH_THREADS_OTHER = 50;

	protected abstract IQueueThread getQueueThread();

	@Override
	public Future<ConnectionSettings> getConnectionSettings(final String hostOrIP) {
		return getConnectionSettings(hostOrIP, null);
	}

	@Override
	public Future<ConnectionSettings> getConnectionSettings(final String hostOrIP, final Object notifyObject) {

		// Both the finally block and done() notify notifyObject, because done() also runs when the
		// task is cancelled before it starts; a waiter on notifyObject is therefore woken even if
		// call() never executes.
		FutureTask<ConnectionSettings> task = new FutureTask<ConnectionSettings>(new Callable<ConnectionSettings>() {
			@Override
			public ConnectionSettings call() throws Exception {
				try {
					// Resets the queue thread's priority before each lookup, so the work runs at
					// normal priority whatever priority the thread was left with.
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
					return getConnectionSettingsWait(hostOrIP);
				} catch (Exception ex) {
					if (cat.isDebugEnabled())
						cat.debug("Exception thrown waiting for connection settings (HOST:" + hostOrIP + ")", ex);
					// Rethrown so that the future completes exceptionally and get() reports the
					// failure as an ExecutionException.
					throw ex;
				} finally {
					if (notifyObject != null)
						synchronized (notifyObject) {
							notifyObject.notifyAll();
						}
				}
			}
		}) {
			@Override
			protected void done() {
				super.done();
				if (notifyObject != null)
					synchronized (notifyObject) {
						notifyObject.notifyAll();
					}
			}
		};

		getQueueThread().invokeLater(task);

		return task;

	}

	@Override
	public ConnectionSettings getConnectionSettings(final String hostOrIP, long timeout) throws InterruptedException, ExecutionException, IOException {
		if (cat.isDebugEnabled())
			cat.debug("Manually Fetching Connection Settings (HOST:" + hostOrIP + " TIMEOUT:" + timeout + ")");

		ConnectionSettings settings = null;
		// A timeout of -1 runs the lookup on the caller's thread with no limit and does not use
		// the queue.
		if (timeout == IManualAttributeLookup.UNLIMITED_TIMEOUT)
			return getConnectionSettingsWait(hostOrIP);
		else {
			Future<ConnectionSettings> future = getConnectionSettings(hostOrIP);
			try {
				settings = future.get(timeout, TimeUnit.MILLISECONDS);
			} catch (TimeoutException ex) {
				if (cat.isDebugEnabled()) {
					cat.debug("Timeout Exception with manual attribute fetch (HOST:" + hostOrIP + " TIMEOUT:" + timeout + ")", ex);
				}
				// The running lookup is interrupted, and the timeout is reported as an
				// InterruptedException rather than a TimeoutException; for example, a 2000 ms
				// timeout ends here after about 2 s if the lookup has not finished.
				future.cancel(true);

				throw new InterruptedException();
			}
		}
		return settings;
	}
}
