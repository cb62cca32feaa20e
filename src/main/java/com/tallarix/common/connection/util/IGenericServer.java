/*
 * Lifecycle of the TCP and UDP servers; destroyConnection stops them for good.
 */
package com.tallarix.common.connection.util;

import java.io.IOException;

public interface IGenericServer {
    public void start() throws IOException;

    public void stop();

    public boolean isStarted();

    public void destroyConnection();
}
