/*
 * Reports an object's dirty state as an int, with NOT_DIRTY and three state codes defined here
 * alongside a property name.
 */
package com.tallarix.common.connection.util;

public interface IDirtyStateObject {
    public static final String PROP_DIRTY_STATE = "dirty";

    public static final int NOT_DIRTY = 0;

    public static final int STATE_ADDED = 2;

    public static final int STATE_REMOVED = 4;

    public static final int STATE_UPDATED = 8;

    public int getDirtyState();
}
