/*
 * Stand-in for the RFC 2614 SLP API library (com.solers.slp), which no registry serves.
 */
package com.solers.slp;

public class ServiceLocationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    ServiceLocationException(org.livetribe.slp.ServiceLocationException cause) {
        super(cause.getMessage(), cause);
        errorCode = cause.getSLPError().getCode();
    }

    /** The RFC 2614 code of the failure; 19 is a network error. */
    public int getErrorCode() {
        return errorCode;
    }
}
