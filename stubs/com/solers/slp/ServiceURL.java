/*
 * Stand-in for the RFC 2614 SLP API library (com.solers.slp), which no registry serves.
 */
package com.solers.slp;

public class ServiceURL {
    private final org.livetribe.slp.ServiceURL url;

    ServiceURL(org.livetribe.slp.ServiceURL url) {
        this.url = url;
    }

    org.livetribe.slp.ServiceURL getURL() {
        return url;
    }

    public String getHost() {
        return url.getHost();
    }

    public int getPort() {
        return url.getPort();
    }

    public ServiceType getServiceType() {
        return new ServiceType(url.getServiceType());
    }
}
