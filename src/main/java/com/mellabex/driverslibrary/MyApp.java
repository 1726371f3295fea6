/*
 * Sets the static app reference first, then starts crash reporting and points it at
 * LocalReportSender. It also loads the icon typeface from the assets and registers the Foreground
 * tracker, all once per process.
 */
package com.mellabex.driverslibrary;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.mellabex.driverslibrary.data.LocalReportSender;
import com.mellabex.driverslibrary.utils.Foreground;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application object: the app-wide Context (MyApp.app), the one preferences store and the
 * icon typefaces. It is set up before any activity, service or receiver runs. ACRA reports its
 * crashes to LocalReportSender's file.
 */
@ReportsCrashes(formKey = "")
public class MyApp extends Application {

    public static MyApp app;

    public static Typeface ICON_FONT;
    public static Typeface VEHICLES_ICON_FONT;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new LocalReportSender(this));
        ICON_FONT = Typeface.createFromAsset(getAssets(), "fonts/icon_font.ttf");
        // Both fields hold the same Typeface object.
        VEHICLES_ICON_FONT = ICON_FONT;
        registerActivityLifecycleCallbacks(Foreground.get());
    }

    /**
     * The app's default preferences, the one store behind SharedPrefsData (and Logger's switch).
     */
    public SharedPreferences getMyPrefs() {
        // Each call fetches the default store through PreferenceManager, so every reader works on
        // the same preferences file.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
