/*
 * Fetches connection settings for a host by downloading an XML document from a URL built from the
 * instance's protocol, port and file path. It returns null when the request fails or does not
 * answer 200. All instances share one static queue thread, sized at class load, on which the
 * inherited asynchronous calls run. Instances with the same port, protocol and path are equal,
 * which lets a composite lookup skip duplicates.
 */
package com.tallarix.common.connection.manual;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IConnectionAttributes;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.JavaInfoUtils;
import com.tallarix.common.connection.util.QueueThread;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpManualAttributeLookup extends AbstractManualAttributeLookup {

	public static final int SHORT_HTTP_TIMEOUT = 10 * 1000;

	private static Logger cat = LoggerFactory.getLogger(HttpManualAttributeLookup.class);

	public static final String SYS_PROP_MAX_HTTP_FETCH = "dashboard.httpMax";

	private static int maxFetchThreads;
	private static IQueueThread threadQueue;

	public static final long UNLIMITED_TIMEOUT = -1L;

	static {
		// The pool size defaults to 5 when JavaInfoUtils reports limited TCP connections and to 50
		// otherwise. The dashboard.httpMax system property overrides it, and if that property does
		// not parse, the computed default stays because the assignment is skipped.
		maxFetchThreads = JavaInfoUtils.isLimitedTCPConnections() ? DEFAULT_MAX_FETCH_THREADS_XP : DEFAULT_MAX_FETCH_THREADS_OTHER;
		try {
			String maxAtOnceStr = System.getProperty(SYS_PROP_MAX_HTTP_FETCH, String.valueOf(maxFetchThreads));
			maxFetchThreads = Integer.parseInt(maxAtOnceStr);
		} catch (Exception ex) {
		}
		threadQueue = new QueueThread("HTTP attribute fetch thread", maxFetchThreads, true, 30000L);
	}

	@Override
	protected IQueueThread getQueueThread() {
		return threadQueue;
	}

	@Override
	public boolean equals(Object obj) {
		boolean val = false;
		if (obj instanceof HttpManualAttributeLookup) {
			HttpManualAttributeLookup http = (HttpManualAttributeLookup) obj;
			if (getPort() == http.getPort() && getURLFilePart().equals(http.getURLFilePart()) && getURLProtocolPart().equals(http.getURLProtocolPart()))
				val = true;
		}
		return val;
	}

	@Override
	public int hashCode() {
		// Uses the same three values as equals, so equal instances get equal hashes.
		return port + getURLFilePart().hashCode() + getURLProtocolPart().hashCode();
	}

	private static HttpManualAttributeLookup defaultLookup;

	public static synchronized HttpManualAttributeLookup getDefault() {
		if (defaultLookup == null)
			defaultLookup = new HttpManualAttributeLookup();
		return defaultLookup;
	}

	private static final String DEFAULT_PROTOCOL = "http";
	private static final String DEFAULT_FILE = "/connect/connection-props.xml";
	private static final Integer DEFAULT_PORT = 80;

	private int port;
	private String filePart;
	private String protocolPart;

	public HttpManualAttributeLookup() {
		this(DEFAULT_PORT);
	}

	public HttpManualAttributeLookup(int port) {
		this(port, DEFAULT_PROTOCOL);
	}

	public HttpManualAttributeLookup(int port, String protocolPart) {
		this(port, protocolPart, DEFAULT_FILE);
	}

	public HttpManualAttributeLookup(int port, String protocolPart, String filePart) {
		this.port = port;
		this.filePart = filePart;
		this.protocolPart = protocolPart;
	}

	protected String getURLProtocolPart() {
		return protocolPart;
	}

	protected String getURLFilePart() {
		return filePart;
	}

	public int getPort() {
		return port;
	}

	@Override
	public ConnectionSettings getConnectionSettingsWait(final String hostOrIP) throws IOException, ExecutionException, InterruptedException {
		return getConnectionSettingsWait(hostOrIP, port);
	}

	/**
	 * The port argument takes the place of the instance's port, so a caller can reach the same
	 * protocol and path on another port.
	 */
	public ConnectionSettings getConnectionSettingsWait(final String hostOrIP, int port) throws IOException, ExecutionException, InterruptedException {
		ConnectionSettings settings = null;
		if (cat.isDebugEnabled())
			cat.debug("HTTP Manually Fetching Connection Information (HOST:" + hostOrIP + " PORT:" + port + ")");
		// The URL is built outside the try blocks, so a protocol the URL class does not know
		// throws MalformedURLException to the caller instead of yielding null. A port of -1 makes
		// the URL use the protocol's default port.
		URL theURL = new URL(getURLProtocolPart(), hostOrIP, port, getURLFilePart());
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		try {
			try {
				urlConnection = (HttpURLConnection) theURL.openConnection();

				// Connect and read are each capped at 10 seconds, which bounds how long a queue
				// thread is held by a host that does not respond.
				urlConnection.setConnectTimeout(SHORT_HTTP_TIMEOUT);
				urlConnection.setReadTimeout(SHORT_HTTP_TIMEOUT);

				int response = urlConnection.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					is = urlConnection.getInputStream();
					settings = ConnectionSettings.loadFromXML(is);
					// A document without a discovery type is given SLP as a persistent setting,
					// and every parsed result is flagged valid as a temporary setting.
					if (settings.getSetting(ConnectionSettings.KEY_DISCOVERY_TYPE) == null)
						settings.setPersistentSetting(ConnectionSettings.KEY_DISCOVERY_TYPE, ConnectionSettings.DISCOVERY_SLP);
					settings.setTemporarySetting(IConnectionAttributes.CS_RESERVED_VALID, "true");
				}
			} catch (Exception ex) {
				// Any exception here, parse failures included, is only logged at debug level and
				// leaves settings null, the same result as a non-200 response.
				if (cat.isDebugEnabled()) {
					cat.debug("HTTP Manually Fetching Exception (HOST:" + hostOrIP + " PORT:" + port + ") " + ex.getLocalizedMessage());
				}
			}
		} catch (Throwable t) {

		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception ex2) {
			}
			try {
				// The instanceof test also covers a connection that is still null because
				// openConnection failed; errors while closing are ignored.
				if (urlConnection instanceof HttpURLConnection) {
					urlConnection.disconnect();
				}
			} catch (Exception ex2) {

			}
		}
		return settings;
	}

}
