package com.tallarix.common.connection.slp.internal;

import com.tallarix.common.connection.slp.SlpConnectionFinder;
import com.solers.slp.Locator;
import com.solers.slp.ServiceLocationAttribute;
import com.solers.slp.ServiceLocationEnumeration;

import java.util.Arrays;
import java.util.Vector;

/**
 * Class to get the particular details for a service, this effectively runs in its own thread.
 */
public class AttributeFetcher implements Runnable {

	private SLPInfo tempInfo;
	private Vector<String> scopes;
	private Locator locator;
	/**
	 * Read and written under this object's monitor in run and waitForComplete, so a waiter cannot
	 * miss the change.
	 */
	private volatile boolean complete = false;
	
	/**
	 * Create the thread passing details
	 * @param tempInfo
	 * @param scopes
	 * @param locator
	 */
	public AttributeFetcher(SLPInfo tempInfo, Vector<String> scopes, Locator locator) {
		this.tempInfo = tempInfo;
		this.scopes = scopes;
		this.locator = locator;
	}

	@Override
	public void run() {
		try {
			ServiceLocationEnumeration attributes=null;
			try {
				attributes = locator.findAttributes(tempInfo.getServiceUrl(), scopes, new Vector<>());
				while (attributes.hasMoreElements()) {
					ServiceLocationAttribute attrib = (ServiceLocationAttribute) attributes.nextElement();
					String attributeName = attrib.getId();
					// Only the first value of each attribute is kept; any further values are
					// ignored.
					Object obj = attrib.getValues().firstElement();
					if (obj != null) {
						String attributeValue = obj.toString();
						if (obj instanceof byte[]) {
							// Boxing lets Arrays.deepToString print the element values, e.g. {1,
							// 2} becomes "[1, 2]", where toString on a byte[] gives only the array
							// identity.
							Byte[] bytes = new Byte[((byte[]) obj).length];
							for (int i = 0; i < bytes.length; ++i) {
								bytes[i] = ((byte[]) obj)[i];
							}
							attributeValue = Arrays.deepToString(bytes);
						}
						// Strips one pair of surrounding double quotes, e.g. "\"abc\"" becomes
						// "abc"; a value with only a leading or only a trailing quote is left as
						// it is.
						attributeValue = attributeValue.replaceAll("^[\"](.*)[\"]$","$1");
						tempInfo.setAttribute(attributeName, attributeValue);
					}
				}
			} catch (Exception e) {
				tempInfo.setErrorState(new SlpConnectionFinder.SLPRefreshException(e.getMessage(), e));
			} finally {
				if (attributes != null) {
					// Runs even when the lookup fails part way, so a partially read enumeration is
					// still released.
					attributes.destroy();
				}
			}
		}finally {
			// Completion is signalled even if the fetch threw, so waitForComplete never blocks
			// forever on a failed fetch.
			synchronized (this) {
				complete = true;
				notifyAll();
			}
		}
	}
	
	/**
	 * Synchronous wait for completion, this will block the calling thread until this attribute fetch is complete.
	 * @throws InterruptedException
	 */
	public synchronized void waitForComplete() throws InterruptedException {
		while (!complete) {
			wait();
		}
	}

}
