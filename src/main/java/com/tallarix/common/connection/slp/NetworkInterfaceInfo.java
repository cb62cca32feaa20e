package com.tallarix.common.connection.slp;

import com.tallarix.common.connection.util.JavaInfoUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * This class can be used to keep track of a NetworkInterface and to invalidate
 * cached values before updating the cache with the NetworkInterface that
 * corresponds to this object (if any).
 *
 */
public class NetworkInterfaceInfo implements Comparable<NetworkInterfaceInfo> {

    /**
     * Together with hardwareAddress, this identifies the interface. It must be non-null for
     * locateNetworkInterface and compareTo.
     */
    private String displayName = "";
    /**
     * Copy of the interface's hardware address; may be {@code null}.
     */
    private byte[] hardwareAddress;

    /**
     * If this is true, cachedIsUp, cachedLoopback, and cachedIpAddresses
     * should all have valid values. This flag should always be set by a
     * synchronized block or method
     */
    private volatile boolean cacheValid = false;
    /**
     * This value should be checked only within a synchronized block and should
     * only be updated within a synchronized block (and only when cacheValid
     * evaluates to false)
     */
    private boolean cachedIsUp = false;
    /**
     * These fields are guarded by this object's lock and are refreshed together by updateCache.
     */
    private boolean cachedLoopback = false;
    private InetAddress[] cachedIpAddresses = null;
    private boolean cachedIsFound = false;

    /**
     * Constructor.
     *
     * @param netint The NetworkInterface that this object should represent. This cannot be {@code null}.
     */
    public NetworkInterfaceInfo(final NetworkInterface netint) {
        super();

        /* Fail early with a descriptive NPE. */
        if (netint == null)
            throw new NullPointerException("NetworkInterface object cannot be null");

        displayName = netint.getDisplayName();
        // If reading the address fails, hardwareAddress stays null. Then only an interface that
        // also reports a null address can match, since Arrays.equals(null, null) is true.
        try {
            /* we can't just save off the value since it will get changed for us,
             * so we need to copy the information
             */
            if (netint.getHardwareAddress() != null) {
                hardwareAddress = new byte[netint.getHardwareAddress().length];
                System.arraycopy(netint.getHardwareAddress(), 0, hardwareAddress, 0, hardwareAddress.length);
            }
        }
        catch (final SocketException e) {
            /* NOP */
        }
    }

    /**
     * The address is copied, but displayName is kept as given. A null name makes
     * locateNetworkInterface throw.
     */
    public NetworkInterfaceInfo(final byte[] hardwareAddress, final String displayName) {
        /* we can't just save off the value since it will get changed for us,
         * so we need to copy the information
         */
        if (hardwareAddress != null) {
            this.hardwareAddress = new byte[hardwareAddress.length];
            System.arraycopy(hardwareAddress, 0, this.hardwareAddress, 0, this.hardwareAddress.length);
        }
        else
            this.hardwareAddress = null;

        this.displayName = displayName;
    }

    /**
     * Invalidates the cache so that the next call to any of the "isXXXX()"
     * methods or the {@link #getIPAddresses()} method will force an update
     * of the cache.
     */
    public synchronized void invalidateCache() {
        cacheValid = false;
    }

    /**
     * Gets a value indicating whether or not this interface is a loopback
     * interface. May be an expensive call since the cache may have to be
     * updated; however, this value is cached.
     * @return true if this is a loopback interface; false otherwise.
     */
    public synchronized boolean isLoopback() {
        // All four getters share a single updateCache, so one refresh fills every cached value.
        if (cacheValid == false)
            updateCache();

        return cachedLoopback;
    }

    /**
     * Gets a value indicating whether or not the network interface that this
     * instance represents can be located. May be an expensive call since the
     * cache may have to be updated.
     *
     * @return true if the network interface representing this object can be located; false otherwise.
     */
    public synchronized boolean isFound() {
        if (cacheValid == false)
            updateCache();

        return cachedIsFound;
    }

    /**
     * Gets a value indicating whether the network interface that this instance
     * represents is up or not. May be an expensive call since the cache may
     * have to be updated; however, this value is cached.
     *
     * @return true if the interface is up and running; false otherwise.
     */
    public synchronized boolean isUp() {
        if (cacheValid == false)
            updateCache();

        return cachedIsUp;
    }

    /**
     * Gets a list of all of the IPv6 and IPV4 addresses that are bound to the
     * network interface that this instance represents. The returned array is
     * the cached array itself.
     * @return A possibly empty list of all IP addresses associated with the
     * network interface that this instance represents.
     */
    public synchronized InetAddress[] getIPAddresses() {
        if (cacheValid == false)
            updateCache();

        // The result is never null after a refresh. It is an empty array when the interface is not
        // found.
        return cachedIpAddresses;
    }

    /**
     * Forces an update to the cache.
     */
    public synchronized void updateCache() {
        // locateNetworkInterface is not synchronized itself; here it runs under this object's
        // lock.
        final NetworkInterface netInt = locateNetworkInterface();
        if (netInt != null) {
            cachedIsFound = true;

            try {
                cachedIsUp = netInt.isUp();
            }
            catch (final SocketException e) {
                cachedIsUp = false;
            }

            try {
                // On failure, the previous value is kept. On Java 6+, locateNetworkInterface never
                // returns a loopback interface, so this is false there.
                cachedLoopback = netInt.isLoopback();
            }
            catch (final SocketException se) {
                /* NOP */
            }

            final Collection<InetAddress> addressCol = new LinkedList<InetAddress>();
            final Enumeration<InetAddress> addressEnum = netInt.getInetAddresses();
            while (addressEnum.hasMoreElements()) {
                final InetAddress address = addressEnum.nextElement();
                if (address != null)
                    addressCol.add(address);
            }
            cachedIpAddresses = addressCol.toArray(new InetAddress[addressCol.size()]);
        }
        else {
            /* We could not locate a matching interface; therefore set the
             * cache values to reflect as much.
             */
            cachedIsFound = false;
            cachedIsUp = false;
            cachedIpAddresses = new InetAddress[0];
            cachedLoopback = false;
        }

        // This is set last, so a runtime exception earlier leaves the cache invalid and the next
        // getter retries.
        cacheValid = true;
    }

    /**
     * Attempts to locate a network interface that corresponds to this object
     * (MAC address and description have to both match). If the network
     * interface can be found, a reference to it is returned; otherwise,
     * {@code null} is returned.
     *
     * @return The matching network interface, or {@code null} if none is found.
     */
    public NetworkInterface locateNetworkInterface() {
        // A SocketException from any interface ends the scan with null, even if a later interface
        // would match.
        try {
            final Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            NetworkInterface netint;
            /* in Java 5 getHardwareAddress() doesn't exist, so we will just have
             * to compare the interface names;
             */
            while (enumeration.hasMoreElements()) {
                netint = enumeration.nextElement();

                // On Java 6+, only multicast-capable, non-loopback, non-virtual interfaces can
                // match, by both name and hardware address. On Java 5, only the display name is
                // compared.
                if (!JavaInfoUtils.isJava5()) {
                    if (netint.supportsMulticast() && !netint.isLoopback() && !netint.isVirtual()) {
                        /* See if this is the interface that we are looking for. The
                         * display name and interface address must match if we are
                         * running on Java 6 or later. Java 5 only allows us to
                         * compare the interface names.
                         */
                        if (displayName.equals(netint.getDisplayName()) && (JavaInfoUtils.isJava5() || Arrays.equals(netint.getHardwareAddress(), hardwareAddress)))
                            return netint;
                    }
                }
                else if (displayName.equals(netint.getDisplayName()) && (JavaInfoUtils.isJava5() || Arrays.equals(netint.getHardwareAddress(), hardwareAddress)))
                    return netint;
            }
        }
        catch (final SocketException e) {
            /* NOP */
        }
        return null;
    }

    public byte[] getHardwareAddress() {
        return hardwareAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int compareTo(final NetworkInterfaceInfo o) {
        if (o == null)
            throw new NullPointerException("NetworkInterfaceInfo cannot be null");

        // Ordering only, and case-insensitive. Two instances that compare as 0 may still be
        // different interfaces.
        return getDisplayName().compareToIgnoreCase(o.getDisplayName());
    }

    /**
     * Compares the two parameters to determine if they are pointing to the same
     * physical network interface. This does not compare cached values; rather,
     * this can be used to determine if two instances of NetworkInterfaceInfo
     * are truly pointing to the same physical network interface.
     *
     * @param netId1 The first object whose network interface is to be compared against the second passed parameter. If {@code null}, false is returned.
     * @param netId2 The second object whose network interface is to be compared against the first passed parameter. If {@code null}, false is returned.
     *
     * @return true if the two parameters represent the same physical network interface or in the case of the same reference being passed.
     */
    public static boolean isRepresentTheSameNetworkInterface(final NetworkInterfaceInfo netId1, final NetworkInterfaceInfo netId2) {
        if (netId1 != null && netId2 != null) {
            // Addresses are compared byte by byte, and two null addresses count as equal. Names
            // are compared case-sensitively.
            if (Arrays.equals(netId1.getHardwareAddress(), netId2.getHardwareAddress()) && netId1.getDisplayName().equals(netId2.getDisplayName()))
                return true;
        }

        return false;
    }
}
