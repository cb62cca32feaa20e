/*
 * Listens for TCP connections on one port and hands each accepted socket, with the shared command
 * processor, to a new GenericConnection that is started and tracked until its socket closes. The
 * serverThread field names the one thread allowed to serve: run() keeps accepting only while it is
 * that thread, and stop() clears it before closing the socket, so the resulting exception is taken
 * as deliberate. start() opens the socket on the caller's thread and throws on failure, while
 * startWithRetry() opens it inside run() and keeps retrying. Once destroyConnection() clears
 * keepAlive, the server cannot be started again.
 */
package com.tallarix.common.connection.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Collection;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericServer implements Runnable, IGenericServer {
    private Logger log = LoggerFactory.getLogger(GenericServer.class);

    /**
     * Cleared only by destroyConnection and never set back, after which start returns at once and
     * the retry loop in run ends.
     */
    private volatile boolean keepAlive = true;
    private int port;
    private volatile Thread serverThread;
    private ServerSocket server;

    /**
     * Not thread-safe on its own; every access here is inside synchronized(this), including the
     * removal in each connection's closeSocket.
     */
    private Collection<GenericConnection> connections = new LinkedList<GenericConnection>();
    private GenericConnection.ICommandProcessor processor;

    /**
     * Set by startWithRetry and never cleared in this class, so a later setPort restart keeps
     * using the retrying mode.
     */
    private boolean keepRetrying;

    public GenericServer(int port) {
        this(port, null);
    }

    public GenericServer(int port, GenericConnection.ICommandProcessor processor) {
        this.port = port;

        this.processor = processor;
    }

    public int getPort() {
        return(port);
    }

    public void setPort(int aPort) throws IOException {
        if (aPort != this.port) {
            boolean withRetry = keepRetrying;

            boolean isStarted = isStarted();
            if (isStarted) {
                stop();
            }

            this.port = aPort;

            if (isStarted) {
                if (withRetry) {
                    startWithRetry();
                } else {
                    start();
                }
            }
        }
    }

    public void setProcessor(GenericConnection.ICommandProcessor aProcessor) {
        this.processor = aProcessor;
    }

    public boolean isStarted() {
        if ((serverThread != null) && (serverThread.isAlive())) {
            return(true);
        } else {
            return(false);
        }
    }

    public void startWithRetry() {
        keepRetrying = true;
        // Opens no socket here; run() does, and bind failures are logged and retried instead of
        // thrown.
        serverThread = new Thread(this);
        serverThread.setName("Generic Server Thread: " + port);
        serverThread.start();
    }

    public void start() throws IOException {
        if (keepAlive == false) {
            return;
        }
        if (server != null) {
            return; // Server running
        }
        server = new ServerSocket(port);
        serverThread = new Thread(this);
        serverThread.setName("Generic Server Thread" + port);
        serverThread.start();
    }

    public void stop() {
        try {
            Object cArray[] = null;
            synchronized (this) {
                // Cleared first, under the lock, so a connection accepted from now on fails the
                // ownership check in run() and is destroyed rather than added.
                serverThread = null;

                cArray = connections.toArray();
                connections.clear();
            }
            // Destroyed outside the lock, from a copy, because each connection's closeSocket takes
            // this same lock to remove itself from the list.
            for (Object c : cArray) {
                ((GenericConnection) c).destroyConnection();
            }
            // Closing the socket unblocks accept() with a SocketException. The cleared serverThread
            // tells run() the close was deliberate.
            synchronized (this) {
                if (server != null) {
                    server.close();
                    server = null;
                }
            }
        } catch (IOException exc) {

        }
    }

    public void destroyConnection() {
        if (keepAlive == false) {
            return;
        }
        keepAlive = false;
        stop();
    }

    public void run() {
        int retries = 0;
        while ((serverThread == Thread.currentThread()) && keepAlive && keepRetrying && (server == null)) {
            try {
                server = new ServerSocket(port);
            } catch (IOException e) {
                // The counter runs 1 to 10 and then wraps to 1, so the sleeps go 1 s, 2 s, up to
                // 10 s, then 1 s again.
                if ((++retries) > 10) {
                    retries = 1;
                }
                log.error("Unable to start server on " + port, e);
                try {
                    Thread.sleep(retries * 1000);
                } catch (InterruptedException ie) {
                }
            }
        }
        // Read once, since stop() on another thread sets the field to null.
        ServerSocket server = this.server;
        if (server == null) {
            // Reached when the loop ended with no socket, for example after stop() or
            // destroyConnection() during retries.
            log.info("Abort: " + (serverThread == Thread.currentThread()) + " " + keepAlive + " " + keepRetrying);
            return;
        }
        log.info("Waiting for key connections on " + server.getLocalPort());
        try {
            while (serverThread == Thread.currentThread()) {
                // Each connection removes itself from the list when its socket closes, under the
                // same lock as the list's other uses.
                GenericConnection c = new GenericConnection(server.accept(), processor) {
                    protected void closeSocket() {
                        synchronized (GenericServer.this) {
                            connections.remove(this);
                        }
                        super.closeSocket();
                        super.destroyConnection();
                    }
                };
                synchronized (this) {
                    // Re-checked under the lock because stop() may have run while accept() was
                    // blocked; a connection accepted for a retired thread is destroyed instead of
                    // started.
                    if (serverThread == Thread.currentThread()) {
                        connections.add(c);
                        c.start();
                    } else {
                        c.destroyConnection();
                    }
                }
            }
        } catch (SocketException e) {
            // Caught when the server socket is closed
            boolean destroy = false;
            // Still being the serving thread means the socket failed without stop() (which clears
            // serverThread first), so the whole server is shut down.
            synchronized (this) {
                if (serverThread == Thread.currentThread()) {
                    destroy = true;
                }
            }
            if (destroy) {
                destroyConnection();
            }
        } catch (IOException exc) {
            // Any other I/O failure from accept() shuts the server down for good.
            destroyConnection();
        }
    }
}
