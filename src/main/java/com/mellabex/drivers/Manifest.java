/*
 * Exposes two custom permission names, each prefixed by the app package, as string constants.
 */
package com.mellabex.drivers;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mellabex.drivers.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.mellabex.drivers.permission.MAPS_RECEIVE";
    }
}
