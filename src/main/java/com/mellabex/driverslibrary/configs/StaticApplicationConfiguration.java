/*
 * Compile-time feature switches and one distance threshold, all implicitly static final as
 * interface fields.
 */
package com.mellabex.driverslibrary.configs;

public interface StaticApplicationConfiguration {
    // logcat logging
    boolean logcat_logging = false;

    boolean enable_search_everywhere = false;

    // location
    int DISTANCE_METRES_AFTER_WHICH_LOCATION_SAVED_DB = 100;

    boolean is_terms_and_conditions_enabled = false;
}
