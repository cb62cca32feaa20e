/*
 * Integration tests of SLP discovery and manual lookup against a device started inside the JVM,
 * which registers two services at HOST, one per port, each with node attributes. startDevice
 * launches it once on a daemon thread and polls a manual lookup until it answers, so every test
 * can assume the device is reachable. The SLP test registers its finder with the shared default
 * ConnectionManager and limits discovery to slp0 before querying. The manual tests resolve
 * host:port, plain hosts and IPv6 literals, and check the timeout and bad-port failure paths.
 */
package com.tallarix.common.connection;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import com.tallarix.common.connection.manual.ManualAttributeLookup;
import com.tallarix.common.connection.slp.NetworkInterfaceInfo;
import com.tallarix.common.connection.slp.SlpConnectionFinder;
import com.tallarix.common.connection.slp.SlpConnectionFinderFactory;

/**
 * Jobs 1 and 2 against the device stand-in, inside the slp-test network namespace that the
 * surefire JVM runs in (stubs/netns/bin/java).
 */
class DeviceLookupTest {
    static final String HOST = "198.51.100.1";
    /**
     * Guards against starting a second device if startDevice runs again in the same JVM;
     * synchronized makes the check-and-set atomic.
     */
    private static boolean deviceStarted;

    @BeforeAll
    static synchronized void startDevice() throws Exception {
        if (deviceStarted) {
            return;
        }
        deviceStarted = true;
        // Arguments come in pairs: a service URL, then its attributes as comma-separated
        // parenthesized name=value terms.
        Thread device = new Thread(() -> {
            try {
                standin.Device.main(new String[] {
                    "service:tallarix:dashboard://" + HOST + ":8080", "(node-id=dev-1),(node-name=Pump A),(label=\"Main\")",
                    "service:tallarix:pump://" + HOST + ":8081", "(node-id=dev-2),(node-name=Pump B)"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon, so the device thread does not keep the JVM alive once the tests finish.
        device.setDaemon(true);
        device.start();
        // the device serves HTTP once it has registered with SLP
        long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 s, using the port 8081 service as the readiness probe.
        while (ManualAttributeLookup.getDefault().getConnectionSettingsWait(HOST + ":8081") == null) {
            // Once the deadline passes, this assertion fails the setup, which aborts every test in
            // the class.
            assertTrue(System.currentTimeMillis() < end, "device stand-in did not start");
            Thread.sleep(100);
        }
    }

    @Test
    void slpDiscoveryFindsBothDevicesOnTheChosenNic() throws Exception {
        IConnectionFinder finder = SlpConnectionFinderFactory.getConnectionFinder("service:tallarix");
        // The factory returns the same finder instance for the same service type string, so
        // repeated calls share one finder.
        assertSame(finder, SlpConnectionFinderFactory.getConnectionFinder("service:tallarix"));
        ConnectionManager.getDefault().addAutomaticConnections(finder);
        ArrayList<NetworkInterfaceInfo> nics = new ArrayList<NetworkInterfaceInfo>();
        nics.add(new NetworkInterfaceInfo(NetworkInterface.getByName("slp0")));
        SlpConnectionFinder.setListOfChosenNICs(false, nics);

        // getConnections(true) asks for a discovery before answering, and the device registered
        // exactly two services, hence the count of 2.
        List<ConnectionSettings> all = ConnectionManager.getDefault().getAutomaticConnections().getConnections(true);
        assertEquals(2, all.size());
        ConnectionSettings dev1 = finder.getConnection("dev-1");
        assertEquals(HOST, dev1.getSetting("address"));
        // address, port and equipmentType come from the service URL: dashboard is the last part of
        // service:tallarix:dashboard and 8080 is its port. serviceUrl keeps only the type that was
        // queried.
        assertEquals("8080", dev1.getSetting("port"));
        assertEquals("dashboard", dev1.getSetting("equipmentType"));
        assertEquals("service:tallarix", dev1.getSetting("serviceUrl"));
        assertEquals("Pump A", dev1.getSetting("node-name"));
        // one pair of surrounding quotes is stripped from an SLP attribute value
        assertEquals("Main", dev1.getSetting("label"));
        assertEquals("true", dev1.getSetting("valid"));
        assertEquals("SLP", dev1.getDiscoveryType());

        List<ConnectionSettings> pumps = finder.getConnectionsForEquipmentType("pump");
        assertEquals(1, pumps.size());
        assertEquals("dev-2", pumps.get(0).getSetting("node-id"));
        assertEquals("8081", pumps.get(0).getSetting("port"));
        // The String[][] overload filters on attribute pairs; here node-name Pump B matches only
        // dev-2.
        List<ConnectionSettings> named = ((SlpConnectionFinder) finder).getConnections(new String[][] {{"node-name", "Pump B"}});
        assertEquals("dev-2", named.get(0).getSetting("node-id"));
        assertEquals(1, named.size());
        // An unknown id gives null, not an exception.
        assertNull(finder.getConnection("no-such-node"));
        // The default manager's total finder sees dev-2 because this SLP finder was added to it as
        // an automatic finder above.
        assertNotNull(ConnectionManager.getDefault().getTotalConnectionFinder().getConnection("dev-2"));
    }

    @Test
    void manualLookupReadsTheDevicePropertiesByHostPortAndPlainHost() throws Exception {
        ConnectionSettings settings = ManualAttributeLookup.getDefault().getConnectionSettingsWait(HOST + ":8080");
        assertEquals("dev-1", settings.getSetting("node-id"));
        assertEquals("Pump A", settings.getSetting("node-name"));
        assertEquals("SLP", settings.getDiscoveryType());
        assertEquals("true", settings.getSetting("valid"));
        // A port where nothing answers makes the waiting variant return null rather than throw.
        assertNull(ManualAttributeLookup.getDefault().getConnectionSettingsWait(HOST + ":8099"));

        // a plain host tries https and http on their default ports and http on 8080 in parallel
        assertEquals("dev-1", ManualAttributeLookup.getDefault().getConnectionSettingsWait(HOST).getSetting("node-id"));
        // a plain IPv6 literal (here ::ffff:198.51.100.1) is a host, not host:port
        assertEquals("dev-1", ManualAttributeLookup.getDefault().getConnectionSettingsWait("0:0:0:0:0:ffff:c633:6401").getSetting("node-id"));
        // The long overload waits up to that many milliseconds, while the one-argument form
        // returns a Future the caller waits on itself.
        assertEquals("dev-2", ManualAttributeLookup.getDefault().getConnectionSettings(HOST + ":8081", 10000L).getSetting("node-id"));
        assertEquals("dev-2", ManualAttributeLookup.getDefault().getConnectionSettings(HOST + ":8081").get(10, TimeUnit.SECONDS).getSetting("node-id"));
    }

    @Test
    void manualLookupGivesUpAfterItsTimeout() throws Exception {
        // Port 0 lets the system pick a free port; the handler sleeps 2 s and closes without
        // answering, far past the 200 ms limit below.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        slow.start();
        try {
            // When its time limit runs out, the millisecond overload throws InterruptedException
            // instead of returning null.
            assertThrows(InterruptedException.class,
                    () -> ManualAttributeLookup.getDefault().getConnectionSettings("127.0.0.1:" + slow.getAddress().getPort(), 200L));
        } finally {
            // stop(0) shuts the server down at once without waiting for the sleeping handler.
            slow.stop(0);
        }
    }

    @Test
    void manualLookupOfABadPortFailsTheFuture() {
        // A non-numeric port fails parsing inside the lookup, and the Future reports the
        // NumberFormatException as the cause of its ExecutionException.
        ExecutionException ex = assertThrows(ExecutionException.class,
                () -> ManualAttributeLookup.getDefault().getConnectionSettings(HOST + ":http").get(10, TimeUnit.SECONDS));
        assertInstanceOf(NumberFormatException.class, ex.getCause());
    }
}
