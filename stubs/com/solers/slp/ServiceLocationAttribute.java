/*
 * Stand-in for the RFC 2614 SLP API library (com.solers.slp), which no registry serves.
 */
package com.solers.slp;

import java.util.Vector;

public class ServiceLocationAttribute {
    private final String id;
    private final Vector<Object> values;

    ServiceLocationAttribute(String id, Vector<Object> values) {
        this.id = id;
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public Vector<Object> getValues() {
        return values;
    }
}
