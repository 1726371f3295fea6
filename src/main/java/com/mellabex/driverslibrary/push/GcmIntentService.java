/*
 * Turns an incoming push intent into a PushNotification and routes it by message type.
 * IntentService runs onHandleIntent on its worker thread, one intent at a time.
 */
package com.mellabex.driverslibrary.push;

import android.app.IntentService;
import android.content.Intent;

import com.mellabex.driverslibrary.data.PushNotification;
import com.mellabex.driverslibrary.notif.OCNotificationManager;
import com.mellabex.driverslibrary.utils.AppLogging;

/**
 * Handles a received push, whose extras "payload" and "data" hold the server's message. A new
 * order (type 2) is fetched and saved before it is shown; any other push is shown at once.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PushNotification push = OCNotificationManager.extractNotificationFromBundle(intent.getExtras());
        // Extras that yield no notification are dropped without logging.
        if (push == null) {
            return;
        }
        // The application context is kept rather than the service's, because the service stops
        // once it has no more intents to handle.
        push.setContext(getApplicationContext());
        AppLogging.logReceivedNotification(push);

        if (push.getMessageType() == 2) {
            new OCNotificationManager.GetOrderToAcknowledgeTask().execute(push);
        } else {
            OCNotificationManager.displayNotification(push);
        }
    }
}
