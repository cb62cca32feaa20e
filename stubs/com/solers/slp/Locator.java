/*
 * Stand-in for the RFC 2614 SLP API library (com.solers.slp), which no registry serves.
 * Every query goes over the network through a livetribe-slp user agent client.
 */
package com.solers.slp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.livetribe.slp.Attributes;
import org.livetribe.slp.Scopes;
import org.livetribe.slp.ServiceInfo;
import org.livetribe.slp.ua.UserAgentClient;

public class Locator {
    private final UserAgentClient client;
    private final String language;

    Locator(UserAgentClient client, String language) {
        this.client = client;
        this.language = language;
    }

    /** The URLs of the services of that type in those scopes; an empty filter means none. */
    public ServiceLocationEnumeration findServices(ServiceType type, Vector<String> scopes, String filter) throws ServiceLocationException {
        List<Object> urls = new ArrayList<Object>();
        for (ServiceInfo info : find(type.getType(), scopes, filter)) {
            urls.add(new ServiceURL(info.getServiceURL()));
        }
        return new ServiceLocationEnumeration(urls);
    }

    /**
     * The attributes of one service; an empty ids means all. A livetribe service agent does not
     * answer a multicast attribute request, but its service reply carries the attributes, so the
     * services of the URL's type are asked for and the reply for this URL is read.
     */
    public ServiceLocationEnumeration findAttributes(ServiceURL url, Vector<String> scopes, Vector<String> ids) throws ServiceLocationException {
        List<Object> found = new ArrayList<Object>();
        for (ServiceInfo info : find(url.getURL().getServiceType(), scopes, "")) {
            if (!info.getServiceURL().equals(url.getURL())) {
                continue;
            }
            Attributes attributes = info.getAttributes();
            for (String tag : attributes.asTagsString().split(",")) {
                if (!tag.isEmpty() && (ids.isEmpty() || ids.contains(tag))) {
                    Object[] values = attributes.valueFor(tag).getValues();
                    found.add(new ServiceLocationAttribute(tag, new Vector<Object>(values == null ? List.of() : Arrays.asList(values))));
                }
            }
        }
        return new ServiceLocationEnumeration(found);
    }

    private List<ServiceInfo> find(org.livetribe.slp.ServiceType type, Vector<String> scopes, String filter) throws ServiceLocationException {
        try {
            return client.findServices(type, language, Scopes.from(scopes.toArray(new String[0])), filter.isEmpty() ? null : filter);
        } catch (org.livetribe.slp.ServiceLocationException e) {
            throw new ServiceLocationException(e);
        }
    }
}
