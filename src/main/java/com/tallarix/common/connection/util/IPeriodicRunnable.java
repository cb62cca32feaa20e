/*
 * Repeating work whose run returns milliseconds until the next run, or NO_REPEAT.
 */
package com.tallarix.common.connection.util;

public interface IPeriodicRunnable {
    public static final int NO_REPEAT = -1;

    public static final int REPEAT_IMMEDIATELY = 0;

    public long run();
}
