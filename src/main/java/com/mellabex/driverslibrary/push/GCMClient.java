/*
 * Obtains a push-messaging registration ID for this device and keeps it in SharedPrefsData. init
 * reads the stored ID through getRegistrationId, which reports it as absent when it is empty or
 * was saved under a different app versionCode, and only then starts background registration. The
 * background task registers with SENDER_ID, stores the new ID together with the current
 * versionCode, then sends it to the server and records whether that call succeeded. The fields gcm
 * and regid are written both by init on the calling thread and by the background task.
 */
package com.mellabex.driverslibrary.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GCMClient {
    /**
     * Read from a string resource when the instance is created, so MyApp.app must already be set
     * before a GCMClient is constructed.
     */
    String SENDER_ID = MyApp.app.getString(R.string.gcm_notifications_sender_id);

    static final String TAG = "GCMClient";

    public static final String EXTRA_MESSAGE = "message";

    AtomicInteger msgId = new AtomicInteger();
    Context context ;

    String regid;

    GoogleCloudMessaging gcm;
    SharedPreferences prefs;

    /**
     * An empty result from getRegistrationId means there is no usable stored ID, so a new
     * registration starts; otherwise the stored ID is only logged.
     */
    public void init(){
        gcm = GoogleCloudMessaging.getInstance(MyApp.app);
        regid = getRegistrationId();
        if (regid == null || regid.equals("")) {
            registerInBackground();
        } else {
            AppLogging.logGeneralActivity("Registration Id is " + regid);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // gcm.register is a blocking network call, so registration runs on the AsyncTask worker
        // thread and init returns at once.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    AppLogging.logGeneralActivity("GCM registration request");
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    AppLogging.logGeneralActivity("Registration Id is " + regid);
                    // The ID is stored before the server is told about it, so a failed server call
                    // still leaves a stored ID; the next init then skips registration, and the
                    // server-notified flag holds false.
                    storeRegistrationId(context, regid);
                    sendRegistrationIdToBackend();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    AppLogging.logGeneralActivity("GCM registration " + msg);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(null, null, null);
    }

    /**
     * The current versionCode is saved next to the ID so that getRegistrationId can discard the ID
     * after the app version changes.
     */
    private void storeRegistrationId(Context context, String regId) {
        SharedPrefsData.setAppVersion(getAppVersion());
        SharedPrefsData.setNotificationRegistrationId(regId);
    }

    /**
     * Sends the registration ID to the server through ServerCommunications.sendNotificationToken()
     * and records whether the server was notified.
     */
    private void sendRegistrationIdToBackend() {
        // The stored flag is set to exactly the boolean returned by sendNotificationToken.
        if (ServerCommunications.sendNotificationToken()) {
            SharedPrefsData.setServerNotifiedOfRegistrationId(true);
        } else {
            SharedPrefsData.setServerNotifiedOfRegistrationId(false);
        }
    }

    /**
     * Example: an ID stored while versionCode was 5 is returned as "" once the app reports
     * versionCode 6, which makes init register again.
     */
    private String getRegistrationId() {
        String registrationId = SharedPrefsData.getNotificationRegistrationId();
        if ( registrationId == null || registrationId.equals("")) {
            return "";
        }

        if(SharedPrefsData.getAppVersion()!= getAppVersion()){
            return "";
        }

        return registrationId;
    }

    /**
     * Reads the versionCode of this app's own package; a NameNotFoundException reaches the caller
     * wrapped in a RuntimeException.
     */
    private static int getAppVersion() {
        try {
            PackageInfo packageInfo = MyApp.app.getPackageManager().getPackageInfo(MyApp.app.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
