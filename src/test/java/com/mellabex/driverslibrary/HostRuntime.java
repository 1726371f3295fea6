/*
 * Sets, once per test run, a default uncaught-exception handler that prints the stack trace, so
 * crashes ACRA passes on are reported.
 */
package com.mellabex.driverslibrary;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stands in for the Android runtime's default uncaught-exception handler, which Robolectric lacks:
 * ACRA hands each crash on to the handler it found, as on a device (surefire's listener).
 */
public class HostRuntime extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }
}
