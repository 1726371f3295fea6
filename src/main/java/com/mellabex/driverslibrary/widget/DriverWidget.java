/*
 * Renders the home-screen widget into a RemoteViews and pushes it with AppWidgetManager, choosing
 * between a normal state view and a short message view. The normal view reads login state and
 * vehicle status from SharedPrefsData. It wires the open and login/logout buttons to an activity
 * or to DriverWidgetService, and makes one of four status buttons visible with a tap action that
 * matches the status. When a logged-in redraw asks for location and location is on, it also starts
 * DriverService and re-arms the AlarmReceiver alarm. DriverWidgetService calls it before and after
 * each background step to show progress and outcome.
 */
package com.mellabex.driverslibrary.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.mellabex.driverslibrary.CurrentJobDetailsActivity;
import com.mellabex.driverslibrary.HomeActivity;
import com.mellabex.driverslibrary.LoginActivity;
import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

public class DriverWidget {
    /**
     * Builds the whole widget view from scratch on each call, so anything not set here falls back
     * to the layout defaults. Setting showLogin, showLogout or showUpdating selects the message
     * view, and then the other flags and the stored state are ignored. showError appends an error
     * suffix to the status text, gettingLocation asks for a location refresh, and locationDisabled
     * replaces the status with a no-location message.
     */
    public static void updateAppWidget(AppWidgetManager appWidgetManager, int appWidgetId, boolean showError, boolean gettingLocation, boolean locationDisabled, boolean showLogin, boolean showLogout, boolean showUpdating) {
        String statusString = "";

        // Uses the application context held by MyApp rather than one passed in, so callers only
        // need the manager and the widget id.
        Context context = MyApp.app;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // Normal view path, taken only when no message flag is set.
        if ((!showLogin) && (!showLogout) && (!showUpdating)) {
            Boolean isLoggedIn = SharedPrefsData.isUserLoggedIn();
            int vehicleStatus = SharedPrefsData.getVehicleStatus();
            if (isLoggedIn) {
                Intent intent = new Intent(context, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Every activity PendingIntent here uses request code 0. They do not collide
                // because each targets a different activity class.
                PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                views.setOnClickPendingIntent(R.id.openButton, openPendingIntent);
                views.setImageViewResource(R.id.loginButton, R.drawable.widget_logout);
                // Tapping the logout image sends service_login false, which DriverWidgetService
                // handles by starting its logout task.
                Intent svc = new Intent(context, DriverWidgetService.class);
                svc.putExtra("service_login", false);
                // PendingIntent matching ignores extras, so each service intent needs its own
                // request code: 0 for logout, 1 for login, and 2 and 3 for the availability
                // toggles. Reusing a code would return the earlier PendingIntent with its old
                // extras, because flag 0 does not replace them.
                PendingIntent loginPendingIntent = PendingIntent.getService(context, 0, svc, 0);
                views.setOnClickPendingIntent(R.id.loginButton, loginPendingIntent);
                // A location update and alarm reschedule happen only on a logged-in redraw that
                // asks for location while it is enabled. DriverWidgetService passes
                // gettingLocation true after a successful widget login.
                if (gettingLocation) {
                    if (!locationDisabled) {
                        AppLogging.logGeneralActivity("DriverWidget.updateAppWidget");
                        Intent svcUpdate = new Intent(context, DriverService.class);
                        svcUpdate.putExtra("service_update", true);
                        context.startService(svcUpdate);
                        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                        // The fixed request code ALARM_ID with FLAG_UPDATE_CURRENT returns the
                        // same PendingIntent each time. The set call below therefore replaces any
                        // pending alarm rather than adding another.
                        PendingIntent pi = PendingIntent.getBroadcast(context, AlarmReceiver.ALARM_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // ALARM_INTERVAL is 300000 ms, so the alarm fires five minutes after this
                        // redraw. Each redraw on this path pushes it back.
                        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmReceiver.ALARM_INTERVAL, pi);
                    }
                }
            } else {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                views.setOnClickPendingIntent(R.id.openButton, openPendingIntent);
                views.setImageViewResource(R.id.loginButton, R.drawable.widget_login);
                Intent svc = new Intent(context, DriverWidgetService.class);
                svc.putExtra("service_login", true);
                // When logged out, tapping the login image sends service_login true, which starts
                // the widget login task.
                PendingIntent loginPendingIntent = PendingIntent.getService(context, 1, svc, 0);
                views.setOnClickPendingIntent(R.id.loginButton, loginPendingIntent);
            }
            // Each listed status makes one of the four status buttons visible and gives it a label
            // and a tap action. A value not listed leaves statusString empty and keeps the
            // layout's default visibility, with no click action on any status button.
            switch (vehicleStatus) {
                case 0://Offline
                    statusString = context.getResources().getString(R.string.widget_offline);
                    views.setViewVisibility(R.id.statusButtonOff, View.VISIBLE);
                    views.setViewVisibility(R.id.statusButtonAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonNotAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonCurrent, View.GONE);
                    Intent statusAvail = new Intent(context, DriverWidgetService.class);
                    statusAvail.putExtra("service_login", true);
                    // Tapping the offline button starts a login, just like the login image. It
                    // shares request code 1 and the same extra with that intent, so both resolve
                    // to the same PendingIntent.
                    PendingIntent pendingIntentStatusOff = PendingIntent.getService(context, 1, statusAvail, 0);
                    views.setOnClickPendingIntent(R.id.statusButtonOff, pendingIntentStatusOff);
                    break;
                case 10://Available
                    statusString = context.getResources().getString(R.string.widget_avail);
                    views.setViewVisibility(R.id.statusButtonOff, View.GONE);
                    views.setViewVisibility(R.id.statusButtonAvail, View.VISIBLE);
                    views.setViewVisibility(R.id.statusButtonNotAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonCurrent, View.GONE);
                    Intent statusUnavail = new Intent(context, DriverWidgetService.class);
                    // Tapping while available sends service_avail false, which the service stores
                    // as status 20 and reports to the server.
                    statusUnavail.putExtra("service_avail", false);
                    PendingIntent pendingIntentStatusAvail = PendingIntent.getService(context, 2, statusUnavail, 0);
                    views.setOnClickPendingIntent(R.id.statusButtonAvail, pendingIntentStatusAvail);
                    break;
                case 20://Unavailable
                    statusString = context.getResources().getString(R.string.widget_unavail);
                    views.setViewVisibility(R.id.statusButtonOff, View.GONE);
                    views.setViewVisibility(R.id.statusButtonAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonNotAvail, View.VISIBLE);
                    views.setViewVisibility(R.id.statusButtonCurrent, View.GONE);
                    Intent statusAvail2 = new Intent(context, DriverWidgetService.class);
                    // Tapping while unavailable sends service_avail true, which the service stores
                    // as status 10.
                    statusAvail2.putExtra("service_avail", true);
                    PendingIntent pendingIntentStatusNotAvail = PendingIntent.getService(context, 3, statusAvail2, 0);
                    views.setOnClickPendingIntent(R.id.statusButtonNotAvail, pendingIntentStatusNotAvail);
                    break;
                case 40://Driving
                    // Statuses 40, 50, 60 and 70 share statusButtonCurrent, which opens the
                    // current job screen. Only the label differs between them.
                    statusString = context.getResources().getString(R.string.h_status_driving);
                    views.setViewVisibility(R.id.statusButtonOff, View.GONE);
                    views.setViewVisibility(R.id.statusButtonAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonNotAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonCurrent, View.VISIBLE);
                    Intent intentButton7 = new Intent(context, CurrentJobDetailsActivity.class);
                    intentButton7.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntentButton7 = PendingIntent.getActivity(context, 0, intentButton7, 0);
                    views.setOnClickPendingIntent(R.id.statusButtonCurrent, pendingIntentButton7);
                    break;
                case 60://POB
                    statusString = context.getResources().getString(R.string.h_status_pob);
                    views.setViewVisibility(R.id.statusButtonOff, View.GONE);
                    views.setViewVisibility(R.id.statusButtonAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonNotAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonCurrent, View.VISIBLE);
                    Intent intentButton8 = new Intent(context, CurrentJobDetailsActivity.class);
                    intentButton8.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntentButton8 = PendingIntent.getActivity(context, 0, intentButton8, 0);
                    views.setOnClickPendingIntent(R.id.statusButtonCurrent, pendingIntentButton8);
                    break;
                case 50://Pickup
                    statusString = context.getResources().getString(R.string.h_status_pickup);
                    views.setViewVisibility(R.id.statusButtonOff, View.GONE);
                    views.setViewVisibility(R.id.statusButtonAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonNotAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonCurrent, View.VISIBLE);
                    Intent intentButton9 = new Intent(context, CurrentJobDetailsActivity.class);
                    intentButton9.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntentButton9 = PendingIntent.getActivity(context, 0, intentButton9, 0);
                    views.setOnClickPendingIntent(R.id.statusButtonCurrent, pendingIntentButton9);
                    break;
                case 70://Clear
                    statusString = context.getResources().getString(R.string.h_status_clear);
                    views.setViewVisibility(R.id.statusButtonOff, View.GONE);
                    views.setViewVisibility(R.id.statusButtonAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonNotAvail, View.GONE);
                    views.setViewVisibility(R.id.statusButtonCurrent, View.VISIBLE);
                    Intent intentButton10 = new Intent(context, CurrentJobDetailsActivity.class);
                    intentButton10.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntentButton10 = PendingIntent.getActivity(context, 0, intentButton10, 0);
                    views.setOnClickPendingIntent(R.id.statusButtonCurrent, pendingIntentButton10);
                    break;
            }

            // Text goes on all four buttons because only one is visible, and which one depends on
            // the status above. With showError on status 10, for example, the button shows the
            // available label, a space, then the error string.
            if (showError) {
                views.setTextViewText(R.id.statusButtonOff, statusString + " " + context.getResources().getString(R.string.widget_error));
                views.setTextViewText(R.id.statusButtonAvail, statusString + " " + context.getResources().getString(R.string.widget_error));
                views.setTextViewText(R.id.statusButtonNotAvail, statusString + " " + context.getResources().getString(R.string.widget_error));
                views.setTextViewText(R.id.statusButtonCurrent, statusString + " " + context.getResources().getString(R.string.widget_error));
            } else {
                views.setTextViewText(R.id.statusButtonOff, statusString);
                views.setTextViewText(R.id.statusButtonAvail, statusString);
                views.setTextViewText(R.id.statusButtonNotAvail, statusString);
                views.setTextViewText(R.id.statusButtonCurrent, statusString);
            }

            // Runs after the text is set, so it overrides both the label and the visibility the
            // status chose. Only statusButtonOff stays visible, now with the no-location message,
            // and it keeps whatever click action the switch gave it, if any.
            if (locationDisabled) {
                views.setTextViewText(R.id.statusButtonOff, context.getResources().getString(R.string.err_noloc_widget));
                views.setViewVisibility(R.id.statusButtonOff, View.VISIBLE);
                views.setViewVisibility(R.id.statusButtonAvail, View.GONE);
                views.setViewVisibility(R.id.statusButtonNotAvail, View.GONE);
                views.setViewVisibility(R.id.statusButtonCurrent, View.GONE);
            }
        } else {
            // Message view path: no click actions are attached here. Since the whole view is
            // replaced, the buttons have none until the next normal redraw.
            if (showLogin) {
                views.setTextViewText(R.id.statusButtonOff, context.getResources().getString(R.string.widget_login));
                views.setViewVisibility(R.id.statusButtonOff, View.VISIBLE);
                views.setViewVisibility(R.id.statusButtonAvail, View.GONE);
                views.setViewVisibility(R.id.statusButtonNotAvail, View.GONE);
                views.setViewVisibility(R.id.statusButtonCurrent, View.GONE);
            }
            // If showLogin and showLogout are both true, this block runs second and its text wins.
            if (showLogout) {
                views.setTextViewText(R.id.statusButtonOff, context.getResources().getString(R.string.widget_logout));
                views.setViewVisibility(R.id.statusButtonOff, View.VISIBLE);
                views.setViewVisibility(R.id.statusButtonAvail, View.GONE);
                views.setViewVisibility(R.id.statusButtonNotAvail, View.GONE);
                views.setViewVisibility(R.id.statusButtonCurrent, View.GONE);
            }
            // Only the text changes here, not visibility, so the updating label appears on
            // whichever status button the layout shows by default. When combined with showLogin or
            // showLogout, it also overwrites their text on statusButtonOff.
            if (showUpdating) {
                views.setTextViewText(R.id.statusButtonAvail, context.getResources().getString(R.string.widget_updating));
                views.setTextViewText(R.id.statusButtonNotAvail, context.getResources().getString(R.string.widget_updating));
                views.setTextViewText(R.id.statusButtonOff, context.getResources().getString(R.string.widget_updating));
                views.setTextViewText(R.id.statusButtonCurrent, context.getResources().getString(R.string.widget_updating));
            }
        }
        // A full update for this one widget id, which replaces the widget's earlier views rather
        // than merging into them.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
