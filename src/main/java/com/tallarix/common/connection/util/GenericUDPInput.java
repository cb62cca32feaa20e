/*
 * Receives UDP datagrams on one port in a background thread, copying each into a fresh buffer of
 * maxLength bytes and passing the packet to the IDatagramProcessor; a false return stops the
 * receiver. The same socket sends outgoing datagrams through the sendUDP methods, which only send
 * while it is open and bound. Start, stop, retry and permanent shutdown follow the same
 * serverThread and keepAlive rules as the TCP server: clearing serverThread retires the receiving
 * thread, and clearing keepAlive prevents any restart.
 */
package com.tallarix.common.connection.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericUDPInput implements Runnable, IGenericServer {
    private Logger log = LoggerFactory.getLogger(GenericServer.class);

    private volatile boolean keepAlive = true;
    private int port;
    private volatile Thread serverThread;
    private DatagramSocket server;

    /**
     * Called on every datagram without a null check, so it must be set before the receiver starts.
     */
    private IDatagramProcessor processor;
    /**
     * Per-packet buffer size; a datagram longer than this is truncated by receive().
     */
    private int maxLength;

    private boolean keepRetrying;

    public GenericUDPInput(int port, int maxLength) {
        super();
        this.maxLength = maxLength;
        this.port = port;
    }

    public boolean sendUDPString(String host, int port, String data) throws IOException {
        if (data == null) {
            return(false);
        }
        // Encoded as UTF-8; a null string sends nothing and returns false.
        return(sendUDPBytes(host, port, data.getBytes("UTF-8")));
    }

    public boolean sendUDPAsBytes(String host, int port, String data) throws IOException {
        if (data == null) {
            return(false);
        }
        // Spaces are turned into commas before StringParseUtils.parseBytes reads the text; a null
        // result sends nothing and returns false.
        byte bytes[] = StringParseUtils.parseBytes(data.replace(' ', ','));
        if (bytes != null) {
            return(sendUDPBytes(host, port, bytes));
        } else {
            return(false);
        }
    }

    public boolean sendUDPBytes(String host, int port, byte bytes[]) throws IOException {
        if ((bytes == null) || (bytes.length == 0)) {
            return(false);
        }
        DatagramSocket socket = getSocket();
        // Returns false instead of throwing when the receiver was never started or has been
        // stopped, since getSocket() is then null; send errors still propagate.
        if ((socket != null) && (!socket.isClosed()) && (socket.isBound())) {
            DatagramPacket dp = new DatagramPacket(bytes, bytes.length);
            dp.setSocketAddress(new InetSocketAddress(host, port));
            socket.send(dp);
            return(true);
        } else {
            return(false);
        }
    }

    public DatagramSocket getSocket() {
        return(server);
    }

    public void setProcessor(IDatagramProcessor aProcessor) {
        this.processor = aProcessor;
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

    public boolean isStarted() {
        if ((serverThread != null) && (serverThread.isAlive())) {
            return(true);
        } else {
            return(false);
        }
    }

    public void start() throws IOException {
        if (keepAlive == false) {
            return;
        }
        if (server != null) {
            return; // Server running
        }
        // Bound on the caller's thread, so a failure such as a port in use is thrown to the caller
        // and no thread starts.
        server = new DatagramSocket(port);
        serverThread = new Thread(this);
        serverThread.setName("UDP Receiver Thread: " + port);
        serverThread.start();
    }

    public void startWithRetry() {
        keepRetrying = true;
        // No socket is opened here; run() opens it and retries on failure.
        serverThread = new Thread(this);
        serverThread.setName("UDP Server Thread:" + port);
        serverThread.start();
    }

    public void stop() {
        synchronized (this) {
            // Clearing serverThread ends the receive loop. Closing the socket unblocks receive()
            // with a SocketException, which run() ignores once serverThread is cleared.
            serverThread = null;
            if (server != null) {
                server.close();
                server = null;
            }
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
                server = new DatagramSocket(port);
            } catch (IOException e) {
                // Same backoff as the TCP server: waits of 1 to 10 seconds, then back to 1.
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
        DatagramSocket server = this.server;
        if (server == null) {
            log.info("Abort: " + (serverThread == Thread.currentThread()) + " " + keepAlive + " " + keepRetrying);
            return;
        }
        log.info("Waiting for UDP data on " + server.getLocalPort());
        try {
            while ((serverThread == Thread.currentThread()) && (keepAlive)) {
                // A new buffer for each packet, so the processor may keep the packet it was given.
                byte bytes[] = new byte[maxLength];
                DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                server.receive(packet);
                if (!processor.datagramReceived(packet)) {
                    // stop() clears serverThread, so the loop ends on its next check without an
                    // exception, and since keepAlive stays true the receiver can be started again.
                    stop();
                }
            }
        } catch (SocketException e) {
            // Caught when server closes socket
            boolean destroy = false;
            synchronized (this) {
                // Still being the serving thread means the socket failed without stop() (which
                // clears serverThread first), so the receiver is shut down for good.
                if (serverThread == Thread.currentThread()) {
                    destroy = true;
                }
            }
            if (destroy) {
                destroyConnection();
            }
        } catch (IOException exc) {
            // Any other I/O failure from receive() shuts the receiver down for good.
            destroyConnection();
        }
    }

    /**
     * Return true to keep receiving; false makes run() call stop().
     */
    public interface IDatagramProcessor {
        public boolean datagramReceived(DatagramPacket p);
    }
}
