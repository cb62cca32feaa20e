package com.tallarix.common.connection.util;

import java.util.function.BooleanSupplier;

/** Polls a condition with a bound, for tests of work done on other threads. */
public final class Wait {
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
