package com.tallarix.common.connection.util;

/**
 * Utility that can be used to ensure that a max number of threds take a lock
 */
public class ThreadLock {
	private int activeThreadCount = 0;
	private int maxThreads = 0;
	
	public ThreadLock(int maxThreads){
		this.maxThreads = maxThreads;
	}
	
	/**
	 * Blocks while maxThreads holders are active. Every take needs a matching release. A
	 * maxThreads of 0 or less disables both, and interrupts are swallowed while waiting.
	 */
	synchronized public void takeThreadLock() {
		if (maxThreads <= 0) return; //Use no lock
		while(activeThreadCount >= maxThreads)  {
			try { this.wait(); } catch (Exception e) {}
		}
		activeThreadCount++;
		this.notifyAll();
	}
	
	synchronized public void releaseThreadLock() {
		if (maxThreads <= 0) return; //Use no lock
		activeThreadCount--;
		this.notifyAll();
	}
}
