/*
 * Counts resumed activities in mResumed: each resume adds one and each pause takes one away, and
 * the other callbacks do nothing.
 */
package com.mellabex.driverslibrary.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether an activity of the app is on screen (resumed). MyApp registers the one instance
 * for the activity lifecycle callbacks.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static final Foreground instance = new Foreground();

    private int mResumed;

    public static Foreground get() {
        return instance;
    }

    public boolean isForeground() {
        // When moving between two screens, Android pauses the old one before resuming the new. The
        // count therefore drops briefly to 0 and this returns false, for example 1 → 0 → 1.
        return mResumed > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mResumed--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
