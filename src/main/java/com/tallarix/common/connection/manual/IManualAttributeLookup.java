/*
 * Declares lookups that find connection settings for a host, either blocking or through a Future,
 * with optional notification of a caller-supplied monitor.
 */
package com.tallarix.common.connection.manual;

import com.tallarix.common.connection.ConnectionSettings;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface IManualAttributeLookup {

	/**
	 * The timeout value that the timed method treats as no limit.
	 */
	public static final long UNLIMITED_TIMEOUT = -1L;

	public abstract Future<ConnectionSettings> getConnectionSettings(String hostOrIP);

	public abstract Future<ConnectionSettings> getConnectionSettings(String hostOrIP, Object notifyObject);

	public abstract ConnectionSettings getConnectionSettingsWait(String hostOrIP) throws InterruptedException, ExecutionException, IOException;

	public abstract ConnectionSettings getConnectionSettings(final String hostOrIP, long timeout) throws InterruptedException, ExecutionException,
			IOException;

}
