/*
 * Holds two shared HTTP timeout constants for connection code.
 */
package com.tallarix.common.connection;

public interface ConnectionConstants {
    public static final int DEFAULT_HTTP_TIMEOUT = 0;
    public static final int SHORT_HTTP_TIMEOUT = 5000;
}
