/*
 * Tests NetworkInterfaceInfo against the namespace's real interfaces: locating one by name and
 * hardware address, its cached state, and ordering by name. The cache test takes slp1 down with
 * the ip tool and brings it back up in finally, so it needs permission to change links. The
 * finally block also returns slp1 to the up state for later tests.
 */
package com.tallarix.common.connection.slp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs inside the slp-test namespace, whose slp0 is a veth interface holding 198.51.100.1. */
class NetworkInterfaceInfoTest {

    @Test
    void locatesAnInterfaceByNameAndHardwareAddress() throws Exception {
        NetworkInterface slp0 = NetworkInterface.getByName("slp0");
        NetworkInterfaceInfo info = new NetworkInterfaceInfo(slp0);
        assertEquals(slp0, info.locateNetworkInterface());
        assertTrue(info.isFound());
        assertTrue(info.isUp());
        assertFalse(info.isLoopback());
        assertEquals(List.of(InetAddress.getByName("198.51.100.1")), List.of(info.getIPAddresses()));

        // Same name but a different hardware address: the interface is not located, so the info
        // reports not found, an empty address array, and no match with info.
        NetworkInterfaceInfo sameName = new NetworkInterfaceInfo(new byte[] {1, 2, 3, 4, 5, 6}, "slp0");
        assertNull(sameName.locateNetworkInterface());
        assertFalse(sameName.isFound());
        assertEquals(0, sameName.getIPAddresses().length);
        assertFalse(NetworkInterfaceInfo.isRepresentTheSameNetworkInterface(info, sameName));
        // A match needs both the name and the hardware address, and a null second argument gives
        // false rather than an exception.
        assertTrue(NetworkInterfaceInfo.isRepresentTheSameNetworkInterface(info, new NetworkInterfaceInfo(slp0.getHardwareAddress(), "slp0")));
        assertFalse(NetworkInterfaceInfo.isRepresentTheSameNetworkInterface(info, null));

        // loopback interfaces are never located
        assertFalse(new NetworkInterfaceInfo(NetworkInterface.getByName("lo")).isFound());
    }

    @Test
    void cacheHoldsUntilInvalidated() throws Exception {
        NetworkInterfaceInfo info = new NetworkInterfaceInfo(NetworkInterface.getByName("slp1"));
        ProcessBuilder down = new ProcessBuilder("ip", "link", "set", "slp1", "down").inheritIO();
        // The first query fills the cache; after the link goes down, isUp keeps answering true
        // until invalidateCache forces a fresh read.
        assertTrue(info.isUp());
        try {
            // waitFor returning 0 means the ip command itself succeeded.
            assertEquals(0, down.start().waitFor());
            assertTrue(info.isUp());
            info.invalidateCache();
            assertFalse(info.isUp());
        } finally {
            new ProcessBuilder("ip", "link", "set", "slp1", "up").inheritIO().start().waitFor();
        }
    }

    @Test
    void ordersByNameIgnoringCase() {
        List<NetworkInterfaceInfo> list = new ArrayList<NetworkInterfaceInfo>();
        // A null hardware address is accepted here, since ordering uses only the name.
        list.add(new NetworkInterfaceInfo(null, "eth1"));
        list.add(new NetworkInterfaceInfo(null, "ETH0"));
        list.add(new NetworkInterfaceInfo(null, "en2"));
        Collections.sort(list);
        // Case is ignored, so en2, ETH0, eth1 is the order: en sorts before et, and eth0 before
        // eth1.
        assertEquals(List.of("en2", "ETH0", "eth1"), list.stream().map(NetworkInterfaceInfo::getDisplayName).toList());
        // compareTo(null) throws NullPointerException, as the Comparable contract expects.
        assertThrows(NullPointerException.class, () -> list.get(0).compareTo(null));
    }
}
