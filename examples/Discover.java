/*
 * Command-line demo that registers an SLP finder for the service type in args[0] with the default
 * ConnectionManager and restricts SLP to the one interface named in args[1]. It then prints every
 * connection the total finder reports. Each remaining argument is resolved with a blocking manual
 * lookup, and the program prints that device's settings or a note that nothing answered.
 */
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import com.tallarix.common.connection.ConnectionManager;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.manual.ManualAttributeLookup;
import com.tallarix.common.connection.slp.NetworkInterfaceInfo;
import com.tallarix.common.connection.slp.SlpConnectionFinder;
import com.tallarix.common.connection.slp.SlpConnectionFinderFactory;

/**
 * Finds devices of a service type by SLP on one network interface, then looks hosts up by hand.
 * Usage: Discover <service-type> <nic> [host[:port] ...]
 */
public class Discover {
    public static void main(String[] args) throws Exception {
        ConnectionManager manager = ConnectionManager.getDefault();
        // args[0] and args[1] are both read unconditionally, so fewer than two arguments throws
        // ArrayIndexOutOfBoundsException before any discovery starts.
        manager.addAutomaticConnections(SlpConnectionFinderFactory.getConnectionFinder(args[0]));
        ArrayList<NetworkInterfaceInfo> nics = new ArrayList<NetworkInterfaceInfo>();
        nics.add(new NetworkInterfaceInfo(NetworkInterface.getByName(args[1])));
        SlpConnectionFinder.setListOfChosenNICs(false, nics);

        List<ConnectionSettings> found = manager.getTotalConnectionFinder().getConnections();
        System.out.println("SLP found " + found.size() + " device(s)");
        for (ConnectionSettings settings : found) {
            print(settings);
        }
        // Arguments from index 2 on are hosts; with none given this loop does nothing and only the
        // SLP results are printed.
        for (int i = 2; i < args.length; i++) {
            ConnectionSettings settings = ManualAttributeLookup.getDefault().getConnectionSettingsWait(args[i]);
            System.out.print("manual lookup of " + args[i] + ": ");
            // A null result means the lookup got no settings from that address; the loop simply
            // moves on to the next host.
            if (settings == null) {
                System.out.println("no device answered there");
            } else {
                print(settings);
            }
        }
    }

    private static void print(ConnectionSettings settings) {
        // Each value comes from getSetting, so a key the device did not report prints as the text
        // null through string concatenation.
        System.out.println("node-id=" + settings.getSetting("node-id") + " node-name=" + settings.getSetting("node-name")
                + " address=" + settings.getSetting("address") + " port=" + settings.getSetting("port")
                + " equipmentType=" + settings.getSetting("equipmentType"));
    }
}
