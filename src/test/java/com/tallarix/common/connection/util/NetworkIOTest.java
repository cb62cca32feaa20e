/*
 * Tests the TCP and UDP helpers over loopback. GenericServer and GenericConnection each run a loop
 * per connection: connected first, then readAndProcessCommand until it returns false or the peer
 * goes away, then disconnected. EchoProcessor and ClientProcessor script both ends of that loop.
 * GenericUDPInput both sends and receives, handing each packet to a processor whose false return
 * stops it. The tests also cover reconnecting, moving a running server or receiver to another
 * port, and a port that is already taken.
 */
package com.tallarix.common.connection.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetworkIOTest {

    static int freePort() throws IOException {
        // try-with-resources closes the probe socket, so the returned port is free at the moment
        // this returns.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Server side: answers each UTF string with its upper-case form; "bye" closes. */
    static class EchoProcessor implements GenericConnection.ICommandProcessor {
        final List<String> events = new CopyOnWriteArrayList<String>();

        public void connected(Socket socket, DataInputStream is, DataOutputStream os) {
            events.add("connected");
        }

        public boolean readAndProcessCommand(Socket socket, DataInputStream is, DataOutputStream os) throws IOException {
            // readUTF blocks for the next length-prefixed string written by writeUTF on the other
            // end.
            String command = is.readUTF();
            if (command.equals("bye")) {
                // Returning false ends this connection; the server then closes it and the client
                // sees disconnected.
                return false;
            }
            os.writeUTF(command.toUpperCase());
            return true;
        }

        public void disconnected(Socket socket) {
            events.add("disconnected");
        }
    }

    /** Client side: sends "hello" on connect and collects the answers. */
    static class ClientProcessor implements GenericConnection.ICommandProcessor {
        final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        /**
         * Set in connected on the connection's thread and written by the test thread, hence
         * volatile.
         */
        volatile DataOutputStream out;

        public void connected(Socket socket, DataInputStream is, DataOutputStream os) {
            out = os;
            try {
                os.writeUTF("hello");
            } catch (IOException e) {
                // A failed write is queued as failed, so the test's poll sees it instead of timing
                // out.
                answers.add("failed");
            }
        }

        public boolean readAndProcessCommand(Socket socket, DataInputStream is, DataOutputStream os) throws IOException {
            answers.add(is.readUTF());
            return true;
        }

        public void disconnected(Socket socket) {
            answers.add("disconnected");
        }
    }

    @Test
    void serverAndConnectionExchangeCommandsAndReconnect() throws Exception {
        int port = freePort();
        EchoProcessor echo = new EchoProcessor();
        GenericServer server = new GenericServer(port, echo);
        ClientProcessor client = new ClientProcessor();
        // started before the server listens, so it must keep retrying until it can connect
        GenericConnection connection = new GenericConnection("127.0.0.1", port, client);
        connection.start();
        Thread.sleep(300);
        // Nothing listens yet, so the connection is still trying.
        assertFalse(connection.isConnected());
        server.start();
        assertTrue(server.isStarted());

        // HELLO shows that connected ran and that the echo came back through
        // readAndProcessCommand.
        assertEquals("HELLO", client.answers.poll(10, TimeUnit.SECONDS));
        assertTrue(connection.isConnected());
        client.out.writeUTF("again");
        assertEquals("AGAIN", client.answers.poll(10, TimeUnit.SECONDS));

        // a command processor reporting the connection closed ends it on the server side, and the
        // client connects again by itself
        client.out.writeUTF("bye");
        assertEquals("disconnected", client.answers.poll(10, TimeUnit.SECONDS));
        assertTrue(Wait.until(() -> echo.events.contains("disconnected")));
        // A second HELLO shows connected ran again on the new connection.
        assertEquals("HELLO", client.answers.poll(10, TimeUnit.SECONDS));

        connection.destroyConnection();
        // After destroyConnection, start does nothing and isStarted stays false; the server below
        // behaves the same.
        assertFalse(connection.isStarted());
        connection.start();
        assertFalse(connection.isStarted());
        server.destroyConnection();
        server.start();
        assertFalse(server.isStarted());

        // a connection made from a socket has no host to reconnect to, so it ends when the peer closes
        try (ServerSocket listener = new ServerSocket(0); Socket peer = new Socket("127.0.0.1", listener.getLocalPort())) {
            GenericConnection accepted = new GenericConnection(listener.accept(), new EchoProcessor());
            accepted.start();
            peer.close();
            assertTrue(Wait.until(() -> !accepted.isStarted()));
        }
    }

    @Test
    void serverStartThrowsWhenThePortIsTaken() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            // start reports the busy port by throwing IOException.
            assertThrows(IOException.class, () -> new GenericServer(taken.getLocalPort()).start());
        }
    }

    @Test
    void serverAndUdpInputKeepServingAfterMovingPort() throws Exception {
        // Port 0 lets the server start on any free port before setPort moves it; the sleep gives
        // the move time to finish.
        GenericServer server = new GenericServer(0, new EchoProcessor());
        server.start();
        int port = freePort();
        // setPort on a running server keeps it started and serving on the new port.
        server.setPort(port);
        Thread.sleep(500);
        assertTrue(server.isStarted());
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            new DataOutputStream(socket.getOutputStream()).writeUTF("moved");
            assertEquals("MOVED", new DataInputStream(socket.getInputStream()).readUTF());
        }
        server.destroyConnection();

        BlockingQueue<DatagramPacket> received = new LinkedBlockingQueue<DatagramPacket>();
        GenericUDPInput receiver = new GenericUDPInput(0, 100);
        receiver.setProcessor(received::add);
        receiver.start();
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // Like the server, the UDP receiver can change port while running and keeps receiving
        // there.
        receiver.setPort(port);
        Thread.sleep(500);
        assertTrue(receiver.isStarted());
        GenericUDPInput sender = new GenericUDPInput(0, 100);
        sender.start();
        assertTrue(sender.sendUDPString("127.0.0.1", port, "moved"));
        assertNotNull(received.poll(10, TimeUnit.SECONDS));
        sender.destroyConnection();
        receiver.destroyConnection();
    }

    @Test
    void udpInputReceivesWhatIsSent() throws Exception {
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        GenericUDPInput receiver = new GenericUDPInput(port, 100);
        // Copies only getLength bytes, since getData returns the whole buffer.
        // LinkedBlockingQueue.add always returns true, so the return value depends only on whether
        // the text was stop.
        receiver.setProcessor(p -> received.add(Arrays.copyOf(p.getData(), p.getLength())) && !"stop".equals(new String(p.getData(), 0, p.getLength())));
        receiver.start();
        GenericUDPInput sender = new GenericUDPInput(0, 100);
        // A sender not yet started cannot send and returns false.
        assertFalse(sender.sendUDPString("127.0.0.1", port, "not started"));
        sender.start();

        assertTrue(sender.sendUDPString("127.0.0.1", port, "hi"));
        assertEquals("hi", new String(received.poll(10, TimeUnit.SECONDS), "UTF-8"));
        // Hex tokens may be split by spaces or commas, with or without 0x: 0x01, 0x0A and FF
        // become 1, 10 and 0xFF.
        assertTrue(sender.sendUDPAsBytes("127.0.0.1", port, "0x01 0x0A,FF"));
        assertArrayEquals(new byte[] {1, 10, (byte) 0xFF}, received.poll(10, TimeUnit.SECONDS));
        assertTrue(sender.sendUDPBytes("127.0.0.1", port, new byte[] {7}));
        assertArrayEquals(new byte[] {7}, received.poll(10, TimeUnit.SECONDS));
        // An empty byte array is not sent and returns false.
        assertFalse(sender.sendUDPBytes("127.0.0.1", port, new byte[0]));

        // the processor returning false stops the receiver
        sender.sendUDPString("127.0.0.1", port, "stop");
        // Waits until the processor has received stop before checking that the receiver ended.
        received.poll(10, TimeUnit.SECONDS);
        assertTrue(Wait.until(() -> !receiver.isStarted()));
        sender.destroyConnection();
    }
}
