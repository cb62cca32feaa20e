/*
 * Stand-in for the RFC 2614 SLP API library (com.solers.slp), which no registry serves.
 */
package com.solers.slp;

public class ServiceType {
    private final org.livetribe.slp.ServiceType type;

    public ServiceType(String type) {
        this(new org.livetribe.slp.ServiceType(type));
    }

    ServiceType(org.livetribe.slp.ServiceType type) {
        this.type = type;
    }

    org.livetribe.slp.ServiceType getType() {
        return type;
    }

    /** The concrete part with its leading ':', e.g. ":dashboard" for service:tallarix:dashboard. */
    public String getConcreteTypeName() {
        return ":" + type.getConcreteTypeName();
    }
}
