/*
 * Runs when a broadcast arrives. Only if the login-at-boot preference is set does it schedule
 * several delayed attempts to start DriverWidgetService with the service_login extra. Each attempt
 * first checks the shared-preference login flags, so once a login is done or underway the
 * remaining attempts do nothing.
 */
package com.mellabex.driverslibrary.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mellabex.driverslibrary.widget.DriverWidgetService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        AppLogging.logBootActivity("Boot Receiver started");

        if (SharedPrefsData.loginAtBoot()) {

            // Cleared first so that a stored in-progress value does not make every scheduled check
            // skip the login.
            SharedPrefsData.setCurrentlyLogingIn(false);

            AppLogging.logBootActivity("Will logging driver soon...");

            // Built without a Looper argument, so the runnables run on the thread that runs
            // onReceive.
            Handler handler = new Handler();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (!SharedPrefsData.isUserLoggedIn() && !SharedPrefsData.isCurrentlyLogingIn()) {

                        AppLogging.logBootActivity("Login driver now");

                        Intent widgetIntent = new Intent(context, DriverWidgetService.class);
                        widgetIntent.putExtra("service_login", true);

                        context.startService(widgetIntent);
                    }
                }
            };

            // The same runnable is queued five times, at 2, 4, 8, 12 and 20 seconds after receipt.
            handler.postDelayed(runnable, 2000);
            handler.postDelayed(runnable, 4000);
            handler.postDelayed(runnable, 8000);
            handler.postDelayed(runnable, 12000);
            handler.postDelayed(runnable, 20000);
        } else {

            AppLogging.logBootActivity("Will not logging driver...");
        }


    }
}
