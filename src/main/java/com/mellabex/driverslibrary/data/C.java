/*
 * Holds constants read across the app. DefVal.INT is the "none" value that ServerCommunications
 * uses for missing ids and numbers, such as the id of its no-order Order and the fallback of
 * intOf.
 */
package com.mellabex.driverslibrary.data;

/**
 * Application-wide constants: sentinels and feature switches.
 */
public class C {

    public static final String APP_NAME = "MellaBex_Android_Drivers";
    /** Matches the manifest's versionCode. */
    public static final int APP_CODE_VERSION = 1;

    /** Asks for the high-accuracy (GPS) location priority and warns when GPS is off. */
    public static final boolean ENABLE_GPS = true;
    public static final boolean ENABLE_CHECK_NEW_VERSION = true;
    public static final boolean ENABLE_CUSTOMER_CALLING = true;

    public static final class DefVal {
        /** "None": no id, no order, nothing stored. */
        public static final int INT = -1;
    }

    public static final class SharedPref {
        /** Bearing of a fix that has none; outside 0-360 and apart from DefVal.INT. */
        public static final float NO_BEARING = -999f;
    }
}
