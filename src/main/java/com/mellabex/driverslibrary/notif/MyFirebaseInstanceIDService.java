package com.mellabex.driverslibrary.notif;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

/**
 * On token refresh, stores the new token with the current versionCode, then sends it to the
 * server.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        storeRegistrationId(this, refreshedToken);

        sendRegistrationIdToBackend();
    }

    private void storeRegistrationId(Context context, String regId) {
        SharedPrefsData.setAppVersion(getAppVersion());
        SharedPrefsData.setNotificationRegistrationId(regId);
    }

    private static int getAppVersion() {
        try {
            PackageInfo packageInfo = MyApp.app.getPackageManager().getPackageInfo(MyApp.app.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sends the notification token to the server and records whether the server was notified.
     */
    public static void sendRegistrationIdToBackend() {
        boolean success = ServerCommunications.sendNotificationToken();
        if (success) {
            SharedPrefsData.setServerNotifiedOfRegistrationId(true);
        } else {
            // A failure retries at once by recursion, and only while a stored id is non-empty.
            // Each frame writes false as it unwinds, after any deeper call has returned.
            if (!SharedPrefsData.getNotificationRegistrationId().equals("")) {
                // Keep retrying until we manage to send the Id to the server.
                sendRegistrationIdToBackend();
            }
            SharedPrefsData.setServerNotifiedOfRegistrationId(false);
        }
    }
}
