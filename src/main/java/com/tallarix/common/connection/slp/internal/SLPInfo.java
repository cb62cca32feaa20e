package com.tallarix.common.connection.slp.internal;

import com.tallarix.common.connection.slp.SlpConnectionFinder;
import com.solers.slp.ServiceURL;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One service found by an SLP query: its URL, the attributes an AttributeFetcher read for it, and
 * the error that fetch ran into, if any.
 */
public class SLPInfo {

	private ServiceURL serviceUrl;
	/**
	 * Written by the fetcher thread and read by the finder once the fetch is complete.
	 */
	private Map<String, String> attributes = new ConcurrentHashMap<String, String>();
	private volatile SlpConnectionFinder.SLPRefreshException errorState;

	public ServiceURL getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(ServiceURL serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public SlpConnectionFinder.SLPRefreshException getErrorState() {
		return errorState;
	}

	public void setErrorState(SlpConnectionFinder.SLPRefreshException errorState) {
		this.errorState = errorState;
	}
}
