// Stand-in for Firebase Cloud Messaging's RemoteMessage, built from a Bundle: "from" is the sender,
// "notification.body" (if present) the notification body, every other string is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        notification = bundle.containsKey("notification.body") ? new Notification(bundle.getString("notification.body")) : null;
        for (String key : bundle.keySet()) {
            if (!key.equals("from") && !key.equals("notification.body")) {
                // Every other extra becomes data here, even keys Firebase keeps out, such as those
                // starting with google. or gcm.
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
