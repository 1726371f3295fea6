/*
 * Handles taps from the widget's buttons, which arrive as start commands whose extras say what to
 * do: service_login true logs in, false logs out, and service_avail switches between available and
 * unavailable. Each action runs as an AsyncTask so the network call happens off the main thread,
 * and it redraws the widget through DriverWidget before and after the call to show progress and
 * result. A widget login is a two-step chain: the login request, then on success sending the
 * vehicle, after which the user is marked logged in and the redraw asks DriverWidget to refresh
 * location. Failure at either step opens LoginActivity.
 */
package com.mellabex.driverslibrary.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.mellabex.driverslibrary.LoginActivity;
import com.mellabex.driverslibrary.data.Vehicle;
import com.mellabex.driverslibrary.location.VehicleLocationListener;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.SystemReport;

import java.util.ArrayList;

public class DriverWidgetService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The two keys are checked independently, so an intent carrying both runs the login or
            // logout first and then the status change.
            if (extras.containsKey("service_login")) {
                if (extras.getBoolean("service_login")) {
                    AppLogging.logBackgroundService("Login via widget");
                    new DriverWidgetService.DoLoginTask().execute();
                } else {
                    AppLogging.logBackgroundService("Logout via widget");
                    new DriverWidgetService.DoLogoutTask().execute();
                }
                stopService(intent);
            }

            if (extras.containsKey("service_avail")) {
                AppLogging.logBackgroundService("Changing status via widget");
                AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(this);
                // Shows the updating label first, then writes the new status and sends it. The
                // redraw after sending uses the stored status.
                DriverWidget.updateAppWidget(appWidgetMgr, SharedPrefsData.getWidgetId(), false, false, false, false, false, true);

                boolean availability = extras.getBoolean("service_avail");
                // true becomes status 10 (available) and false becomes 20 (unavailable), the codes
                // that DriverWidget's switch labels.
                if (availability) {
                    SharedPrefsData.setVehicleStatus(10);
                } else {
                    SharedPrefsData.setVehicleStatus(20);
                }
                try {
                    new DoSendStatusTask().execute();
                } catch (Exception e) {
                    new SystemReport(e, "DriverService", SystemReport.SEVERE);
                    AppLogging.logBackgroundService(e.toString());
                }
                stopService(intent);
            }
        }

        // With START_NOT_STICKY, if the process is killed, the system does not restart the service
        // to redeliver these taps.
        return Service.START_NOT_STICKY;
    }

    private class DoLoginTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            // The logging-in flag is set here on the main thread and cleared in onPostExecute.
            // That runs even on failure, because doInBackground catches its exceptions.
            SharedPrefsData.setCurrentlyLogingIn(true);
            AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(DriverWidgetService.this);
            DriverWidget.updateAppWidget(appWidgetMgr, SharedPrefsData.getWidgetId(), false, false, false, true, false, false);
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            boolean success = false;

            try {
                Context context = getApplicationContext();
                // Uses the stored credentials. Login counts as a success only when the payload is
                // a non-null, non-empty vehicle list. A payload that is not an ArrayList throws on
                // the cast and is caught as a failure.
                MyHttpResponse loginquery = ServerCommunications.login(context, SharedPrefsData.getUsername(), SharedPrefsData.getPassword(), SharedPrefsData.isPasswordSaved());
                ArrayList<Vehicle> vehicles = (ArrayList<Vehicle>) loginquery.payload;
                if (vehicles != null) {
                    if (vehicles.size() > 0) {
                        success = true;
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (Exception e) {
                new SystemReport(e, "DriverWidgetService", SystemReport.SEVERE);
                AppLogging.logBackgroundService(e.toString());
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            SharedPrefsData.setCurrentlyLogingIn(false);
            try {
                if (success) {
                    new DoSendVehicleTask().execute();
                } else {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    // The application context is not an activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
            } catch (Exception e) {
                new SystemReport(e, "DriverWidgetService", SystemReport.SEVERE);
                AppLogging.logBackgroundService(e.toString());
            }
        }
    }

    private class DoSendVehicleTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... param) {
            boolean success;
            try {
                Context context = getApplicationContext();
                success = ServerCommunications.sendVehicle(context);
            } catch (Exception e) {
                new SystemReport(e, "DriverWidgetService", SystemReport.SEVERE);
                AppLogging.logBackgroundService(e.toString());
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                if (success) {
                    // The user is marked logged in only after the vehicle is sent, so the redraw
                    // below takes DriverWidget's logged-in path.
                    SharedPrefsData.setUserLoggedIn(true);
                    VehicleLocationListener locationListener = new VehicleLocationListener(getApplicationContext(), null);
                    boolean locationDisabled = false;
                    if (!locationListener.isProviderEnabled()) {
                        locationDisabled = true;
                    }
                    AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(DriverWidgetService.this);
                    // success is true on this path, so the error flag passed is false.
                    // gettingLocation true makes DriverWidget start DriverService and reschedule
                    // the alarm, unless the location provider is off, in which case it shows the
                    // no-location message.
                    DriverWidget.updateAppWidget(appWidgetMgr, SharedPrefsData.getWidgetId(), !success, true, locationDisabled, false, false, false);
                } else {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
            } catch (Exception e) {
                new SystemReport(e, "DriverWidgetService", SystemReport.SEVERE);
                AppLogging.logBackgroundService(e.toString());
            }
        }
    }

    private class DoSendStatusTask extends AsyncTask<Void, Integer, MyHttpResponse> {
        @Override
        protected MyHttpResponse doInBackground(Void... param) {
            // Sends the status that onStartCommand already wrote to SharedPrefsData.
            return ServerCommunications.sendVehicleStatus(true);
        }

        @Override
        protected void onPostExecute(MyHttpResponse response) {
            AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(DriverWidgetService.this);
            // The error suffix is shown when the server reply is not a success; the label still
            // reflects the locally stored status.
            DriverWidget.updateAppWidget(appWidgetMgr, SharedPrefsData.getWidgetId(), !response.isSuccess(), false, false, false, false, false);
        }
    }

    private class DoLogoutTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(DriverWidgetService.this);
            // Shows the logging-out message while the request runs.
            DriverWidget.updateAppWidget(appWidgetMgr, SharedPrefsData.getWidgetId(), false, false, false, false, true, false);
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            try {
                Context context = getApplicationContext();
                ServerCommunications.logout(context);
            } catch (Exception e) {
                new SystemReport(e, "DriverWidgetService", SystemReport.SEVERE);
                AppLogging.logBackgroundService(e.toString());
            }
            // The result is not used: onPostExecute redraws the same way whatever happened.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(DriverWidgetService.this);
            // A plain redraw with every flag false. It takes the normal path and reads login state
            // and status from SharedPrefsData as they stand after the logout call.
            DriverWidget.updateAppWidget(appWidgetMgr, SharedPrefsData.getWidgetId(), false, false, false, false, false, false);
        }
    }
}
