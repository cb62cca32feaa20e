package com.tallarix.common.connection.slp;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IConnectionFinder;
import com.tallarix.common.connection.slp.internal.AttributeFetcher;
import com.tallarix.common.connection.slp.internal.SLPInfo;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.JavaInfoUtils;
import com.tallarix.common.connection.util.QueueThread;
import com.solers.slp.Locator;
import com.solers.slp.ServiceLocationEnumeration;
import com.solers.slp.ServiceLocationException;
import com.solers.slp.ServiceLocationManager;
import com.solers.slp.ServiceType;
import com.solers.slp.ServiceURL;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an object whose function is to scan for SLP devices
 * and maintains a list of the devices that were discovered.
 * This class only contains functionality for performing the scan and
 * storing the found devices; it does not perform any connections.
 */

public class SlpConnectionFinder implements IConnectionFinder {
    private static Logger cat = LoggerFactory.getLogger(SlpConnectionFinder.class);
    /**
     * When set, further network errors (code 19) are not logged until a successful pass clears it.
     */
    private boolean networkErrorLogged = false;
    /**
     * Non-null only while a refresh thread is running. The thread clears it itself in a finally
     * block.
     */
    private Thread mainRefreshThread = null;

    public static final int MAX_ATTRIBUTE_THREADS = 50;
    /**
     * Cached results older than this many milliseconds (60000, one minute) are refreshed on the
     * next request, even without forceRefresh.
     */
    public static final int AUTO_REFRESH_TIME = 60000;
    /**
     * A forced refresh within this many milliseconds of the last one gets the cached list instead.
     * With the last refresh 500 ms ago, a forced call reuses the cache; at 1500 ms it runs a new
     * query.
     */
    public static final int MIN_REFRESH_TIME = 1000;
    public static final int RETRY_TIMEOUT = 10000;

    public static final String SLP_RESERVED_SERVICE_URL = "serviceUrl";

    private IQueueThread threadPool = new QueueThread("Attribute Fetch", MAX_ATTRIBUTE_THREADS, true, 15000L);
    private List<SLPInfo> slpInfo;
    private long refreshTime;
    private String serviceUrl;

    /**
     * This list holds the list of all NICs that have been selected by the user
     * for SLP queries to be executed on.
     */
	private static ArrayList<NetworkInterfaceInfo> listOfChosenNICs;
    /**
     * Static, so the NIC selection is shared by every finder in the JVM. It defaults to true in
     * the static initializer.
     */
    private static boolean useAllNics;

    /**
     * This method sets whether all NICs should be used when executing SLP
     * queries and, if not, the list of NICs that should be used. If
     * usingAllNics is {@code true}, the list of chosen NICs is cleared.
     * @param usingAllNics Whether all NICs should be used for SLP queries.
     * @param list The list of NICs that should be used for SLP queries.
     */
    public static synchronized void setListOfChosenNICs(final boolean usingAllNics, final ArrayList<NetworkInterfaceInfo> list) {
        /* set the flag */
        useAllNics = usingAllNics;

        /* if it should not use all NICs, set it to use all of the contents of the
         * passed list; otherwise, clear out the existing list.
         */
        if (!useAllNics)
            listOfChosenNICs = new ArrayList<NetworkInterfaceInfo>(list);
        else if (!listOfChosenNICs.isEmpty())
            listOfChosenNICs = new ArrayList<NetworkInterfaceInfo>();

        /* Flush the directory agents - we want to give SLP a chance to update
         * itself regarding outstanding and new NIC changes.
         */
        ServiceLocationManager.flushDAs();
    }

    /**
     * Collects the addresses of the local host. For an address to be used,
     * it must be associated with an interface and that interface must be up
     * and running and it must not be a loopback interface.
     *
     * @return A list of the local host addresses whose interfaces are currently up and running and not loopback; the list is empty if this method encounters an exception.
     */
    private ArrayList<InetAddress> getIpOfAllAvailableNetworkInterface()
    {
        final ArrayList<InetAddress> list = new ArrayList<InetAddress>();
        try
        {
            /* get the local host and get a list of all of the interfaces this
             * system can recognize.
             */
            final InetAddress localhost = InetAddress.getLocalHost();
            // Only addresses that the canonical host name resolves to are considered. An interface
            // with an address not registered under that name is never queried.
            final InetAddress[] localhosts = InetAddress.getAllByName(localhost.getCanonicalHostName());

            /* if we actually received something */
            if (localhosts != null)
            {
                /* Add every NIC interface to our ArrayList that is up and running
                 * so we only operate on NIC interfaces that are actually active.
                 */
                for (final InetAddress host : localhosts) {
                    /* See if we have an interface associated with this host
                     * and if that interface is up and running.
                     */
                    final NetworkInterface netint = NetworkInterface.getByInetAddress(host);
                    // A SocketException here ends the loop, and the hosts added so far are still
                    // returned.
                    if (netint == null || !netint.isUp() || netint.isLoopback())
                        continue;

                    /* Add it to the list of interfaces */
                    list.add(host);
                }
            }
        }
        catch (final UnknownHostException e)
        {
            /* NOP */
        }
        catch (final SocketException e) {
            /* NOP */
        }

        return list;
    }

    /**
     * Utility method for finding InetAddresses that are associated with the
     * NetworkInterfaces that are associated with the user selected list of
     * NetworkInterfaceInfo objects.
     *
     * @param list The list of NetworkInterfaceInfo objects.
     * @return A possibly empty list of InetAddresses; the addresses collected so far are returned if this method encounters an exception.
     */
    private ArrayList<InetAddress> findNetworkInterfaceIpAddresses(final ArrayList<NetworkInterfaceInfo> list) {
        if (list == null || list.isEmpty())
            return new ArrayList<InetAddress>();

        final ArrayList<InetAddress> returnList = new ArrayList<InetAddress>();
        final Iterator<NetworkInterfaceInfo> iter = list.iterator();
        try {
            /* While we still have interfaces to check */
            while (iter.hasNext()) {
                /* Get the interface to be processed */
                final NetworkInterfaceInfo info = iter.next();

                /* Locate the Java network interface object that corresponds to
                 * this interface - which is done by comparing to see which
                 * interface has the matching MAC address and display name
                 */
                final NetworkInterface netint = info.locateNetworkInterface();

                /* if we could locate the network interface and we are running on
                 * Java 5 or the interface has at least one interface address
                 * associated with it and the interface is up and running, then
                 * get the address of every InetAddress object associated with
                 * this network interface object and add it to the list.
                 */
                if (netint != null && (JavaInfoUtils.isJava5() || (netint.getInterfaceAddresses().size() != 0 && netint.isUp()))) {
                    final Enumeration<InetAddress> enumer = netint.getInetAddresses();
                    while (enumer.hasMoreElements())
                        returnList.add(enumer.nextElement());
                }
            }
        }
        catch (final SocketException e) {
            /* NOP */
        }

        return returnList;
    }

    /**
     * Constructor.
     *
     * @param serviceUrl
     */
    public SlpConnectionFinder(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    @Override
    public List<ConnectionSettings> getConnectionsForEquipmentType(String equipmentType) {
        final List<ConnectionSettings> theList = getConnections();
        final Iterator<ConnectionSettings> it = theList.iterator();
        while (it.hasNext()) {
            final ConnectionSettings settings = it.next();
            // equipmentType must not be null. Removing entries here is safe because getConnections
            // builds a new list on each call.
            if (!equipmentType.equals(settings.getSetting(CS_RESERVED_EQUIPMENT_TYPE)))
                it.remove();
        }

        return theList;
    }

    @Override
    public List<ConnectionSettings> getConnections() {
        return getConnections(null, false);
    }

    @Override
    public List<ConnectionSettings> getConnections(boolean forceRefresh) {
        return getConnections(null, forceRefresh);
    }

    @Override
    public ConnectionSettings getConnection(String unique) {
        return getConnection(unique, false);
    }

    @Override
    public ConnectionSettings getConnection(String unique, boolean forceRefresh) {
        // Only an exact node-id match is used. If several devices match, the first one in the list
        // is returned.
        final List<ConnectionSettings> col = getConnections(new String[][] {{CS_ATTRIB_UNIQUE, unique}}, forceRefresh);

        /* if we actually received something - assume the unique was a node id */
        if (!col.isEmpty())
            return col.iterator().next();
        else
            return null;
    }

    /**
     * Gets all of the connections that contain all of the attributes and their respective values that are contained within the attributes member variable.
     *
     * @param attributes The array of attributes that should be available for matching against the list of available/found attributes. This is a 2D string arrray where each entry is in the format:{ATTRIBUTE_NAME, ATTRIBUTE_VALUE}.
     * @return A List of connections that match the search criteria as defined by the attributes variable.
     */
    public List<ConnectionSettings> getConnections(String[][] attributes) {
        return getConnections(attributes, false);
    }

    /**
     * This method determines whether or not the SLPInfo object contains an object that matches all of the attributes contained in the multi-dimensional array.
     *
     * @param info The device discovered to see if it matches the required attributes. This cannot be {@code null}.
     * @param attributes The array that lists all of the attributes about which the device must have knowledge. If {@code null}, every device matches.
     * @return true if the device contains all of the attributes defined by the multi-dimensional array.
     */
    private boolean matchesAttributes(final SLPInfo info, final String[][] attributes) {
        // Each row is {name, value}. A null value matches only a missing attribute; otherwise a
        // missing attribute throws NullPointerException.
        if (attributes == null)
            return true;

        /* check for exact attribute matches on all of the attributes for the
         * found device.
         */
        for (int i = 0; i < attributes.length; i++) {
            /* get the value of the current attribute of the slp device */
            final String attribValue = info.getAttribute(attributes[i][0]);
            /* if the currently found attribute does not match the current
             * attribute that is being queried against.
             */
            if (attributes[i][1] != attribValue) {
                /* if the two strings are not the same string and they do not
                 * match according to .equals() - then they are not considered
                 * to be the same and, therefore, the SLPInfo object does not
                 * match the criteria defined in the multi-dimensional array.
                 */
                if (!attributes[i][1].equals(attribValue))
                    return false;
            }
        }

        return true;
    }

    public List<ConnectionSettings> getConnections(String[][] attributes, boolean forceRefresh) {
        final List<ConnectionSettings> returnCol = new LinkedList<ConnectionSettings>();
        try {
            // If the wait is interrupted, an empty list is returned, the thread stays interrupted
            // and networkErrorLogged is left as it was.
            List<SLPInfo> mySlpInfo = getSLPInfoFromRefreshThread(forceRefresh);
            final Iterator<SLPInfo> it = mySlpInfo.iterator();
            while (it.hasNext()) {
                final SLPInfo tempInfo = it.next();

                /* and if we are performing a search on attributes and this
                 * device does not match the criteria defined in the array
                 * of attributes.
                 */
                if ((attributes != null) && !matchesAttributes(tempInfo, attributes))
                   continue;

                /* if the SLP device did not return any attributes or it does
                 * not contain a node id go to the next iteration.
                 */
                if (tempInfo.getAttributes().isEmpty() || (tempInfo.getAttribute(CS_ATTRIB_UNIQUE) == null))
                    continue;

                /* Create a new connection using the current SLP device as the
                 * source for the connection settings and add it to our list.
                 */
                final ConnectionSettings settings = new ConnectionSettings(ConnectionSettings.DISCOVERY_SLP);
                // Devices reaching this point always have a node-id and at least one attribute. A
                // device whose attribute fetch was interrupted has none and is skipped above.
                settings.setPersistentSetting(CS_RESERVED_ADDRESS, tempInfo.getServiceUrl().getHost());
                settings.setPersistentSetting(CS_RESERVED_PORT, String.valueOf(tempInfo.getServiceUrl().getPort()));
                settings.setTemporarySetting(CS_RESERVED_VALID, "true");
                // getConnectionsForEquipmentType filters on this "equipmentType" value.
                settings.setPersistentSetting(CS_RESERVED_EQUIPMENT_TYPE, tempInfo.getServiceUrl().getServiceType().getConcreteTypeName().substring(1));
                settings.setPersistentSetting(SlpConnectionFinder.SLP_RESERVED_SERVICE_URL, serviceUrl);

                Map.Entry<String, String> tmpEntry;
                final Iterator<Map.Entry<String, String>> attributeIterator = tempInfo.getAttributes().entrySet().iterator();
                while (attributeIterator.hasNext()) {
                    tmpEntry = attributeIterator.next();
                    // Device attributes are written after the fixed keys. For a shared key such as
                    // "address", the device's value is the one set last.
                    settings.setPersistentSetting(tmpEntry.getKey(), tmpEntry.getValue());
                }

                returnCol.add(settings);
            }

            // Cleared only when the last refresh had no errors, so a network error that lasts is
            // logged once.
            if (!refreshFailed)
                networkErrorLogged = false;
        }
        catch (final InterruptedException e) {
            // The caller gets an empty list and keeps its interrupt status.
            Thread.currentThread().interrupt();
        }

        return returnCol;
    }

    /**
     * Gets the SLPInfo either from the cache or by calling getSLPInfo()
     * depending upon the state of the cache and whether or not we have been
     * told to force a refresh.<br/><br/>
     *
     * The workhorse method (getSLPInfo()) is run on a separate thread that
     * this method waits for.
     *
     * @param forceRefresh If true, the cache will be updated unless it was refreshed within MIN_REFRESH_TIME msecs; otherwise, the cache will be updated if it is dirty.
     * @return List that contains all of the SLP devices discovered.
     * @throws InterruptedException If the wait for the refresh was interrupted.
     */
    private synchronized List<SLPInfo> getSLPInfoFromRefreshThread(final boolean forceRefresh) throws InterruptedException
    {
        /* The cached value is returned if the last refresh did not fail, a
         * cached value exists, we are not forced to refresh (or were
         * refreshed within MIN_REFRESH_TIME msecs) and AUTO_REFRESH_TIME has
         * not elapsed - or if we are the main refresh thread.
         */
        if ((!refreshFailed && (slpInfo != null) && (!forceRefresh || ((System.currentTimeMillis() - refreshTime) <= MIN_REFRESH_TIME)) && ((System.currentTimeMillis() - refreshTime) <= AUTO_REFRESH_TIME))
          || (Thread.currentThread() == mainRefreshThread))
            return slpInfo;

        /* kick off the real refresh code via a new thread */
        if (mainRefreshThread == null) {
            // The refresh body needs this object's monitor. It can only get it while the caller
            // below is inside wait(100), which releases the lock.
            mainRefreshThread = new Thread(new Runnable() {
                public void run() {
                    synchronized (SlpConnectionFinder.this) {
                        try {
                            // Only the forceRefresh value of the caller that started the thread is
                            // used. Callers that arrive during a refresh just wait for it.
                            getSLPInfo(forceRefresh);
                        }
                        finally {
                            // This is cleared and waiters are woken in finally, so waiting callers
                            // are released even if getSLPInfo throws.
                            mainRefreshThread = null;
                            SlpConnectionFinder.this.notifyAll();
                        }
                    }
                }
            }, "Main SLP Refresh Thread");
            // As a daemon, a hung SLP query does not keep the JVM from exiting.
            mainRefreshThread.setDaemon(true);
            mainRefreshThread.start();
        }

        /* Wait for the refresh thread to finish its job, checking every
         * 100 msecs.
         */
        final Thread refreshThread = mainRefreshThread;
        // The thread is copied to a local because the field is set to null when the refresh ends.
        // The 100 ms timeout keeps the loop checking even if a notifyAll is missed.
        while (refreshThread != null && refreshThread.isAlive())
            wait(100);

        // slpInfo stays null only if no refresh has ever completed, for example when the first one
        // threw.
        if (slpInfo == null)
            return new LinkedList<SLPInfo>();
        else
            return slpInfo;
    }

    private boolean refreshFailed = false;
    static {
        /* Configure the SLP multicast and datagram timeouts; we only want to
         * search for a max of 1000 msecs.
         */
        final Properties p = new Properties();
        // The retry timeouts 100 + 300 + 600 = 1000 ms fit exactly within the 1000 ms maximum
        // wait.
        p.put("net.slp.multicastMaximumWait", "1000");
        p.put("net.slp.multicastTimeouts", "100,300,600");
        p.put("net.slp.datagramMaximumWait", "1000");
        p.put("net.slp.datagramTimeouts", "100,300,600");
        // This must run before any locator is created, so it is done once per class load, ahead of
        // every finder.
        ServiceLocationManager.init(p);

        // setListOfChosenNICs relies on this list being non-null.
        listOfChosenNICs = new ArrayList<NetworkInterfaceInfo>();
        useAllNics = true;
    }

    /**
     * Performs the actual SLP query to determine which devices can be found
     * via the SLP protocol. This method gets the attributes of each service
     * and stores it in slpInfo.
     *
     * @param forceRefresh Whether a refresh was explicitly requested.
     * @return A list of SLPInfo objects that contain details of the SLP devices that were found.
     */
    private synchronized List<SLPInfo> getSLPInfo(boolean forceRefresh)
    {
        /* Store all found service descriptions */
        final List<SLPInfo> newInfo = new LinkedList<SLPInfo>();
        /* Keeps track of the exceptions that were seen so that we
         * can log them.
         */
        final List<Exception> exceptionList = new LinkedList<Exception>();
        ArrayList<InetAddress> listOfNicIPs = new ArrayList<InetAddress>();

        /* obtain the list of all NICs to perform SLP queries on */
        if (useAllNics)
            /* get the list of all available IP addresses of active network interfaces */
            listOfNicIPs = getIpOfAllAvailableNetworkInterface();
        else
            /* scan through the list of chosen NICs - acquiring the IP
             * addresses associated with each NIC
             */
            listOfNicIPs = findNetworkInterfaceIpAddresses(listOfChosenNICs);

        /* For each NIC we wish to perform an SLP search on. */
        for (int i = 0, size = listOfNicIPs.size(); i < size ;i++)
        {
            /* get all of the SLP devices */
            try
            {
                // A failure on one address is recorded, and the remaining addresses are still
                // queried.
                getAttributes(newInfo, listOfNicIPs.get(i));
            }
            catch (final ServiceLocationException e)
            {
                exceptionList.add(e);
            }
        }

        /* go through the newly discovered list of SLP devices (if any) to see
         * if there were any exceptions associated with those devices when
         * retrieving their attribute lists.
         */
        final Iterator<SLPInfo> slpIt = newInfo.iterator();
        while (slpIt.hasNext())
        {
            /* get the current found device */
            final SLPInfo info = slpIt.next();

            /* if there was an error during the attribute retrieval of this
             * device then remove this device from our list of discovered devices.
             */
            if (info.getErrorState() != null)
            {
                // A device whose attribute fetch failed is dropped. Its error also marks the
                // refresh as failed.
                slpIt.remove();
                exceptionList.add(info.getErrorState());
            }
        }

        // While this is true, the next request refreshes regardless of the cache age.
        refreshFailed = !exceptionList.isEmpty();
        if (refreshFailed)
        {
            /* Network errors (code 19) are only reported once */
            for (final Exception ex : exceptionList)
            {
                boolean logError = true;

                /* If we do not have a network error or we have not already
                 * reported a network error. */
                // A failed query is listed as it was thrown, a failed attribute fetch wrapped.
                final Throwable cause = (ex instanceof ServiceLocationException) ? ex : ex.getCause();
                if (cause instanceof ServiceLocationException) {
                    final ServiceLocationException sle = (ServiceLocationException)cause;
                    // The first code-19 error is logged, and repeats are suppressed until a pass
                    // without errors clears the flag.
                    logError = !(sle.getErrorCode() == 19 && networkErrorLogged);

                    if (sle.getErrorCode() == 19)
                        networkErrorLogged = true;
                }

                if (logError)
                    cat.error("Unable to refresh connection settings from SLP.", ex);
            }
        }
        else
            networkErrorLogged = false;

        /* update the time at which the previous refresh was performed */
        refreshTime = System.currentTimeMillis();
        // The list is replaced even on failure, with only the devices that succeeded.
        slpInfo = newInfo;
        return slpInfo;
    }

    /**
     * This method retrieves the attributes from all of the devices found via
     * a multicast query.
     *
     * @param newInfo The list of SLP devices found so far during the query operation.
     */
    private void getAttributes(List<SLPInfo> newInfo, InetAddress chosenNetworkIP) throws ServiceLocationException
    {
        /* List of attributes to be fetched */
        final LinkedList<AttributeFetcher> attributeThreads = new LinkedList<AttributeFetcher>();
        final Vector<String> scopes = new Vector<String>();

        scopes.add("DEFAULT");

        /* Creates the locator. */
        final Locator locator = ServiceLocationManager.getLocator(new Locale("en"), chosenNetworkIP);
        // Only the "DEFAULT" scope is searched. The empty filter matches every service of the
        // type.
        ServiceLocationEnumeration sle = locator.findServices(new ServiceType(serviceUrl), scopes, "");

        // If the wait is interrupted, later fetchers are not awaited and their devices may have no
        // attributes yet. The enumeration is destroyed in every case.
        try
        {
            while (sle.hasMoreElements())
            {
                /* Create a new SLPInfo to store our data */
                final SLPInfo tempInfo = new SLPInfo();
                final ServiceURL foundService = (ServiceURL) sle.nextElement();

                tempInfo.setServiceUrl(foundService);
                // The device is added before its attributes arrive. Fetch errors are found later
                // through getErrorState().
                newInfo.add(tempInfo);
                final AttributeFetcher fetcher = new AttributeFetcher(tempInfo, scopes, locator);

                /* Spawn the fetcher thread to go get all of the attributes
                 * associated with this device.
                 */
                threadPool.invokeLater(fetcher);
                attributeThreads.add(fetcher);
            }

            /* Wait for all threads to finish fetching attributes */
            for (final AttributeFetcher fetcher : attributeThreads)
                fetcher.waitForComplete();
        }
        catch (final InterruptedException e)
        {
            /* NOP */
        }
        finally
        {
            /* Cleanup */
            sle.destroy();
        }
    }

    /**
     * An exception that occurs during an SLP refresh.
     *
     */
    public static class SLPRefreshException extends Exception {
        private static final long serialVersionUID = 5546961320972996332L;

        public SLPRefreshException(final String message) {
            super(message);
        }

        public SLPRefreshException(final Exception cause) {
            super(cause);
        }

        public SLPRefreshException(final String message, final Exception cause) {
            super(message, cause);
        }
    }
}
