/*
 * Handles a refreshed Firebase messaging token by storing it with the app's version code in shared
 * preferences. It then sends the token to the server and records whether the server accepted it.
 */
package com.mellabex.driverslibrary.notif;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final int MAX_RETRIES = 3;

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Storing first matters because the retry loop reads the stored id and stops when it is
        // empty.
        storeRegistrationId(this, refreshedToken);

        sendRegistrationIdToBackend();
    }

    private void storeRegistrationId(Context context, String regId) {
        SharedPrefsData.setAppVersion(getAppVersion());
        SharedPrefsData.setNotificationRegistrationId(regId);
    }

    private static int getAppVersion() {
        try {
            // Reads the versionCode of this app's own installed package, so the lookup by its own
            // name is expected to succeed.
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
        // A failure retries at once, a few times, and only while a stored id is non-empty.
        for (int retry = 0; !success && retry < MAX_RETRIES && !SharedPrefsData.getNotificationRegistrationId().equals(""); retry++) {
            success = ServerCommunications.sendNotificationToken();
        }
        // Stored as false when every attempt fails; at most four calls are made, the first plus
        // three retries.
        SharedPrefsData.setServerNotifiedOfRegistrationId(success);
    }
}
