/*
 * Stand-in for a device on the network, for the tests and the README example: it offers each
 * service to SLP through one livetribe-slp service agent, and serves the same attributes as
 * /connect/connection-props.xml on the service URL's host and port, as a device does for the
 * manual lookup. Runs until killed.
 *
 * Usage: standin.Device <service-url> <attributes> [<service-url> <attributes> ...]
 *   e.g. service:tallarix:dashboard://198.51.100.1:8080 "(node-id=dev-1),(node-name=Pump A)"
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import org.livetribe.slp.Attributes;
import org.livetribe.slp.SLP;
import org.livetribe.slp.Scopes;
import org.livetribe.slp.ServiceInfo;
import org.livetribe.slp.ServiceURL;
import org.livetribe.slp.sa.ServiceAgent;
import org.livetribe.slp.settings.MapSettings;

public class Device {
    public static void main(String[] args) throws Exception {
        ServiceAgent agent = SLP.newServiceAgent(new MapSettings());
        agent.start();
        for (int i = 0; i + 1 < args.length; i += 2) {
            ServiceURL url = new ServiceURL(args[i], ServiceURL.LIFETIME_PERMANENT);
            Attributes attributes = Attributes.from(args[i + 1]);
            agent.register(new ServiceInfo(url, "en", Scopes.DEFAULT, attributes));
            serve(url, attributes);
        }
        System.out.println("device ready");
        Thread.currentThread().join();
    }

    private static void serve(ServiceURL url, Attributes attributes) throws Exception {
        Properties props = new Properties();
        for (String tag : attributes.asTagsString().split(",")) {
            props.setProperty(tag, String.valueOf(attributes.valueFor(tag).getValue()));
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        props.storeToXML(xml, null);
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/connect/connection-props.xml", exchange -> {
            exchange.sendResponseHeaders(200, xml.size());
            try (OutputStream out = exchange.getResponseBody()) {
                xml.writeTo(out);
            }
        });
        server.start();
    }
}
