/*
 * Abstract Runnable carrying one data object, stored and read through its accessors; subclasses
 * supply run.
 */
package com.tallarix.common.connection.util;

/**
 * Simple Runnable supporting eventdata
 */
public abstract class RunnableWithData implements Runnable {
	private Object eventData;
	public Object getEventData() {
		return eventData;
	}
	public void setEventData(Object data) {
		this.eventData = data;
	}
}
