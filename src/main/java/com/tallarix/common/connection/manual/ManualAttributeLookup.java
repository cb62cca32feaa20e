/*
 * Combines several lookups, by default HTTPS, HTTP and HTTP on port 8080, and returns the first
 * settings any of them finds. For a host without a single port suffix, a blocking lookup starts
 * every contributed lookup asynchronously with a shared monitor. It then waits on that monitor
 * until one lookup yields settings or all have finished, and cancels the rest. The contributed
 * HTTP lookups run on their own shared queue, not on this instance's queue.
 */
package com.tallarix.common.connection.manual;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.JavaInfoUtils;
import com.tallarix.common.connection.util.QueueThread;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ManualAttributeLookup extends AbstractManualAttributeLookup {

	private static ManualAttributeLookup defaultLookup;

	protected enum DefaultAttributeLookup {
		/**
		 * A port of -1 leaves the URL to use the protocol's default port, so the three entries
		 * target 443, 80 and 8080.
		 */
		HTTPS("https", -1), HTTP("http", -1), HTTP_8080("http", 8080);

		private final String protocol;
		private final int port;

		private DefaultAttributeLookup(String protocol, int port) {
			this.protocol = protocol;
			this.port = port;
		}

		public IManualAttributeLookup create() {
			return new HttpManualAttributeLookup(port, protocol);
		}
	}

	public static synchronized ManualAttributeLookup getDefault() {
		if (defaultLookup == null)
			defaultLookup = new ManualAttributeLookup();
		return defaultLookup;
	}

	private IQueueThread threadQueue;

	protected static final int DEFAULT_PORT = -1;

	@Override
	protected IQueueThread getQueueThread() {
		return threadQueue;
	}

	private Collection<IManualAttributeLookup> lookups;

	protected ManualAttributeLookup() {
		// The copy-on-write list lets the fan-out loop and lookupIterator walk a snapshot while
		// lookups are added or removed; its iterator does not support remove.
		lookups = new CopyOnWriteArrayList<IManualAttributeLookup>();
		threadQueue = new QueueThread("Manual attribute fetch thread", JavaInfoUtils.isLimitedTCPConnections() ? DEFAULT_MAX_FETCH_THREADS_XP
				: DEFAULT_MAX_FETCH_THREADS_OTHER, true, 30000L);

		for (DefaultAttributeLookup lookup : DefaultAttributeLookup.values()) {
			contributeLookup(lookup.create());
		}
	}

	/**
	 * Duplicates are decided by equals, so a second HTTP lookup with the same port, protocol and
	 * path is ignored. The lock makes the check and the add a single step.
	 */
	public synchronized void contributeLookup(IManualAttributeLookup lookup) {
		if (!lookups.contains(lookup))
			lookups.add(lookup);
	}

	public synchronized void removeLookup(IManualAttributeLookup lookup) {
		lookups.remove(lookup);
	}

	public synchronized boolean containsLookup(IManualAttributeLookup lookup) {
		return lookups.contains(lookup);
	}

	public Iterator<IManualAttributeLookup> lookupIterator() {
		return lookups.iterator();
	}

	@Override
	public ConnectionSettings getConnectionSettingsWait(final String hostOrIP) throws IOException, ExecutionException, InterruptedException {
		// Holding this monitor allows only one blocking lookup per instance at a time; other
		// callers wait behind it.
		synchronized (this) {
			ConnectionSettings settings = null;
			// For "host:port", http and then https are tried on that port only; a non-numeric port
			// throws NumberFormatException. A leading colon (index 0), or more than one colon as in
			// a plain IPv6 literal, takes the parallel path.
			int index = hostOrIP.indexOf(":");
			if (index > 0 && index == hostOrIP.lastIndexOf(":")) {
				int port = Integer.parseInt(hostOrIP.substring(index + 1));
				String host = hostOrIP.substring(0, index);
				settings = checkConnection(host, port, "http");
				if (settings == null)
					settings = checkConnection(host, port, "https");
			} else {
				Object notifyObject = new Object();
				Collection<Future<ConnectionSettings>> futures = new LinkedList<Future<ConnectionSettings>>();
				for (IManualAttributeLookup lookup : lookups) {
					futures.add(lookup.getConnectionSettings(hostOrIP, notifyObject));
				}
				settings = checkConnections(notifyObject, futures);
			}

			return settings;
		}
	}

	private ConnectionSettings checkConnection(String host, int port, String protocol) throws IOException, ExecutionException, InterruptedException {
		IManualAttributeLookup httpLookup = new HttpManualAttributeLookup(port, protocol);
		return httpLookup.getConnectionSettingsWait(host);
	}

	private ConnectionSettings checkConnections(Object notifyObject, Collection<Future<ConnectionSettings>> futures) throws InterruptedException,
			ExecutionException {
		ExecutionException eEx = null;
		InterruptedException iEx = null;
		ConnectionSettings settings = null;

		while (settings == null && !futures.isEmpty() && iEx == null) {
			// Tasks notify this monitor only while holding it. A task that finishes between the
			// isDone checks and wait() therefore blocks until wait() releases the monitor, and its
			// notification is not lost.
			synchronized (notifyObject) {
				for (Iterator<Future<ConnectionSettings>> fuIt = futures.iterator(); fuIt.hasNext();) {
					Future<ConnectionSettings> future = fuIt.next();
					if (future.isDone() || future.isCancelled()) {
						fuIt.remove();
						try {
							// A lookup that failed without throwing yields null, and the search
							// goes on. For example, if HTTPS returns null and HTTP returns
							// settings, the loop stops and the 8080 lookup is cancelled below.
							settings = future.get();
						} catch (InterruptedException ex) {
							iEx = ex;
							break;
						} catch (ExecutionException ex) {
							// Only the most recent execution failure is kept, and it is thrown
							// only if no lookup produced settings.
							eEx = ex;
						}
					}
					if (settings != null)
						break;
				}
				if (settings == null && !futures.isEmpty() && iEx == null)
					notifyObject.wait();
			}
		}

		for (Future<ConnectionSettings> future : futures) {
			if (!future.isDone())
				future.cancel(true);
		}

		// An execution failure is thrown in preference to an interruption when both occurred.
		if (settings == null && eEx != null)
			throw eEx;
		if (settings == null && iEx != null)
			throw iEx;

		return settings;
	}

}
