package com.tallarix.common.connection.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Simple connection class, that handles the base functionality of a generic 
 * connection reader to obtain commands in a non-protocol specific manner
 *
 */
public class GenericConnection implements Runnable, IGenericServer {

	/**
	 * Command processor for the incoming protocol 
	 */
	public interface ICommandProcessor {
		/**
		 * Called just after the connection has been made
		 * @param socket
		 * @param is
		 * @param os
		 */
		public void connected(Socket socket, DataInputStream is, DataOutputStream os);
		/**
		 * Called to read and process one command at a time.
		 * If no command is available in the input stream, then this blocks until one is available
		 * @param is
		 * @return <code>true</code> if connection is still good, <code>false</code> if connection has been closed
		 */
		public boolean readAndProcessCommand(Socket socket, DataInputStream is, DataOutputStream os) throws IOException;
		/**
		 * Called when the connection is closed.
		 * @param socket
		 */
		public void disconnected(Socket socket);
	}
	
	private Logger log = LoggerFactory.getLogger(GenericConnection.class);

	/**
	 * Acts as the ownership token: stop sets it to null, and run and processCommands end once it
	 * is not the current thread.
	 */
	private volatile Thread connectionThread;	
	private String host;
	private int port;
	private DataInputStream is;
	private DataOutputStream os;
	private Socket socket;
	private boolean delayRetry = false;
	private ICommandProcessor processor;
	/**
	 * Once set, start does nothing, so destroyConnection cannot be undone.
	 */
	private volatile boolean closed = false;
	
	public GenericConnection(DataInputStream is, DataOutputStream os) throws IOException {
		this(is, os, null);
	}
	
	public GenericConnection(DataInputStream is, DataOutputStream os, ICommandProcessor processor) throws IOException {
		this.is = is;
		this.os = os;		
		this.processor = processor;
	}

	
	public GenericConnection(Socket socket) throws IOException {
		this(socket, null);
	}
	
	public GenericConnection(Socket socket, ICommandProcessor processor) throws IOException {
		this.socket = socket;
		this.is = new DataInputStream(socket.getInputStream());
		this.os = new DataOutputStream(socket.getOutputStream());
		log.info("Creating new connection on " + socket.getRemoteSocketAddress());
		this.processor = processor;
	}

	public GenericConnection(String host, int port) {
		this(host, port, null);
	}

	public GenericConnection(String host, int port, ICommandProcessor processor) {
		this.host = host;
		this.port = port;
		this.processor = processor;
	}
	
	
	public void setProcessor(ICommandProcessor processor) {
		this.processor = processor;
	}

	/**
	 * Connect to the host/port specified.
	 * @param host
	 * @param port
	 */
	public void connectTo(String host, int port) {
		if (host == null) {
			return;
		}
		// Reconnecting is skipped only for the same host and port while running; otherwise the
		// current socket is dropped.
		if (host.equals(this.host) && port == this.port && isStarted()) {
			return;
		}
		this.host = host;
		this.port = port;
		restart();
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	@Override
	public boolean isStarted() {
		if (connectionThread == null || !connectionThread.isAlive() || closed) {
			return false;
		}
		return true;
	}
	/**
	 * Start the connection
	 */
	@Override
	public void start() {
		if (closed) {
			return;
		}
		// Only one processing thread runs at a time.
		if (connectionThread != null && connectionThread.isAlive()) {
			return;
		}
		connectionThread = new Thread(this);
		connectionThread.setName("Generic Connection Processor Thread");
		connectionThread.setDaemon(true);
		connectionThread.start();
	}
	
	/**
	 * Open the socket, called from start thread
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	protected void openSocket() throws UnknownHostException, IOException {
		if (host == null) {
			return;
		}
		// A socket that is already connected, such as one passed to the constructor, is reused
		// instead of opening a new one.
		if (socket != null && socket.isConnected()) {
			return;
		}
		socket = new Socket(host,port);
		is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		os = new DataOutputStream(socket.getOutputStream());		
	}

	
	/**
	 * Restart the connection
	 */
	public void restart() {
		stop();
		start();
	}

	/**
	 * Stop any connection (close threads etc)
	 */
	@Override
	public void stop() {
		// Clearing the owner first makes the loops exit; closing the socket unblocks a read in
		// progress.
		connectionThread = null;
		if (socket != null) {
			closeSocket();
		}
	}
	
	/**
	 * Check if the connection is actually connected and active.
	 * @return <code>true</code> if connected
	 */
	public boolean isConnected() {
		if (!isStarted() || socket == null || !socket.isConnected()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Completely destroys the connection.
	 */
	@Override
	public void destroyConnection() {
		if (closed) {
			return;
		}
		closed = true;
		stop();
	}
	
	/**
	 * Close the socket, called from within read thread
	 */
	protected void closeSocket() {	
		Socket socket = this.socket;
		if (socket != null) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				is = null;
			}
			try {
				log.info("Closing connection to " + socket.getRemoteSocketAddress());
				socket.close();
			} catch (IOException e) {
			}
			// Called after the socket is closed; processor must be set whenever a socket exists.
			this.processor.disconnected(socket);
			this.socket = null;
		}
	}

	protected void socketException(Exception ex) {
		
	}
	
	@Override
	public void run() {
		while(connectionThread == Thread.currentThread() && !closed) {
			try {
				openSocket();
				Socket socket = this.socket;
				if (socket != null) {
					// A successful connection resets the backoff, so the next failure retries once
					// without delay.
					delayRetry = false;
					this.processor.connected(socket, is, os);
					processCommands();
				} else if (host == null) {
					// Without a host there is nothing to open again, e.g. once the socket given to
					// the constructor has closed.
					break;
				}
			} catch (Exception ex) {
				closeSocket();
				socketException(ex);				
				// Example: fail, retry at once, fail again, sleep 1 second, retry; each further
				// failure in a row waits 1 second.
				if (!delayRetry) {
					delayRetry = true;
					continue;
				}
				// No sleep when the connection was stopped or destroyed in the meantime.
				if (connectionThread == Thread.currentThread() && !closed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Actually process the commands from the back server
	 * @throws IOException
	 */
	protected void processCommands() throws IOException {
		// Returns normally when stop or restart replaces the owner thread, and run then exits for
		// the same reason.
		while (connectionThread == Thread.currentThread()) {
			// Command is processed in the command processor
			if (!this.processor.readAndProcessCommand(socket, is, os)) {
				// Connection reported closed, destroy this connection
				destroyConnection();
				return;
			}
		}
	}
}
