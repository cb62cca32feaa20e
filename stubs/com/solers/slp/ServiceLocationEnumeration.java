/*
 * Stand-in for the RFC 2614 SLP API library (com.solers.slp), which no registry serves.
 */
package com.solers.slp;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class ServiceLocationEnumeration implements Enumeration<Object> {
    private Iterator<Object> results;

    ServiceLocationEnumeration(List<Object> results) {
        this.results = results.iterator();
    }

    @Override
    public boolean hasMoreElements() {
        return results.hasNext();
    }

    @Override
    public Object nextElement() {
        return results.next();
    }

    /** Drops the results not yet read. */
    public void destroy() {
        results = List.<Object>of().iterator();
    }
}
