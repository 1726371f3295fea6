/*
 * Receives Firebase Cloud Messaging messages and turns the body of a notification payload into a
 * system notification; data-only messages are just logged. The body is a dollar-delimited string
 * parsed by extractNotificationFromPayload, and only a body that yields a message field is shown.
 * Tapping the notification starts GcmIntentService with the raw body under the payload extra.
 */
package com.mellabex.driverslibrary.notif;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.data.PushNotification;
import com.mellabex.driverslibrary.push.GcmIntentService;
import com.mellabex.driverslibrary.utils.AppLogging;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * A fixed id means each new notification replaces the one still showing.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    private static String TAG = MyFirebaseMessagingService.class.getName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param server_payload FCM message body received.
     */
    private void sendNotification(String server_payload) {

        PushNotification notification = extractNotificationFromPayload(server_payload);
        // A body with no M field, a null body, or a parse failure before the M field leaves the
        // message null, and nothing is shown.
        if (notification.getMessage() == null)
            return;

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent contentIntent = new Intent(this, GcmIntentService.class).putExtra("payload", server_payload);
        // With request code 0 and FLAG_UPDATE_CURRENT, the existing pending intent is reused and
        // its payload extra is replaced by the newest body.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String appName = getString(R.string.app_name);
        String content = notification.getMessage();

        Bitmap bitmap = getResizedNotificationIcon(this);

        int icon = R.drawable.icon;

        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/drivernew");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(appName)
                .setTicker(content)
                .setVibrate(new long[]{0, 100, 200, 300})
                .setAutoCancel(true)
                .setContentText(content)
                .setSound(soundUri);

        mBuilder.setContentIntent(pendingIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    // Scales the app icon down to 36x36
    private static Bitmap getResizedNotificationIcon(Context c) {

        Drawable drawable = c.getResources().getDrawable(R.drawable.icon);
        // The cast assumes the icon resource is a bitmap; another drawable type throws
        // ClassCastException.
        Bitmap iconSrc = ((BitmapDrawable) drawable).getBitmap();
        int size = 36;
        return Bitmap.createScaledBitmap(iconSrc, size, size, true);
    }

    public static PushNotification extractNotificationFromPayload(String s) {

        Log.d("newlog", "extractNotificationFromPayload: " + s);
        // A null payload returns this empty object without even setting the server payload.
        PushNotification push = new PushNotification();

        if (s == null) {
            return push;
        }

        try {
            // Text before the first '$' is ignored, and each later segment is a one-letter tag
            // followed by its value. For example, x$MHi\nthere$I3$B 42 (with a literal
            // backslash-n) gives the message Hi and there on two lines, type 3, and booking 42
            // after trimming.
            String[] spl = s.split("\\$");

            for (int i = 1; i < spl.length; i++) {
                // An empty segment, such as between two adjacent '$', makes charAt throw. Like a
                // bad number, this is caught below and ends the loop, keeping fields already read.
                // A repeated tag overwrites the earlier value.
                if (spl[i].charAt(0) == 'M') {
                    push.setMessage(spl[i].substring(1));
                    push.setMessage(push.getMessage().replace("\\n", "\n"));
                }
                if (spl[i].charAt(0) == 'I') {
                    push.setMessageType(Integer.parseInt(spl[i].substring(1)));
                }
                if (spl[i].charAt(0) == 'N') {
                    push.setNotifRef(spl[i].substring(1));
                }
                if (spl[i].charAt(0) == 'A') {
                    // Only the value 1 means acknowledgement is required; any other number gives
                    // false.
                    push.setRequiresAcknowledgement(Integer.parseInt(spl[i].substring(1)) == 1);
                }
                if (spl[i].charAt(0) == 'D') {
                    push.setDisplayTime(Integer.parseInt(spl[i].substring(1)));
                }
                if (spl[i].charAt(0) == 'S') {
                    push.setSoundName(spl[i].substring(1));
                }
                if (spl[i].charAt(0) == 'R') {
                    push.setSoundRepeat(Integer.parseInt(spl[i].substring(1)));
                }
                if (spl[i].charAt(0) == 'B') {
                    push.setBookingId(Integer.parseInt(spl[i].substring(1).trim()));
                }
            }

        } catch (Exception e) {
            AppLogging.logGeneralException(GcmIntentService.class, e);
        }

        // Set even after a parse failure, so the raw text is kept for any non-null input.
        push.setServerPayload(s);

        return push;
    }
}
