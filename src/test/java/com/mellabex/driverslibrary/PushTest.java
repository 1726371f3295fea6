/*
 * Feeds push payloads into the app's messaging services and follows what they do. A push becomes a
 * status-bar notification whose tap leads to the job offer. A push that arrives while the app is
 * away is kept in the local database and shown when the app reopens. The device's push tokens are
 * registered with the server. Each service is built and given one start command directly, and push
 * wraps a payload in an intent under the extra key that service reads.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.notif.MyFirebaseInstanceIDService;
import com.mellabex.driverslibrary.notif.MyFirebaseMessagingService;
import com.mellabex.driverslibrary.push.GcmIntentService;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Pushes: the status-bar notification, a push kept while the app is away, the device's token. */
public class PushTest extends OfferAppTest {

    private static Intent push(Class<?> service, String key, String payload) {
        return new Intent(RuntimeEnvironment.getApplication(), service).putExtra(key, payload);
    }

    @Test
    public void aPushMessageIsAStatusBarNotificationWhoseTapOpensTheOffer() throws Exception {
        HomeActivity home = loginToHome();
        // The Firebase service reads the text under notification.body and posts a notification
        // under its fixed id.
        Robolectric.buildService(MyFirebaseMessagingService.class, push(MyFirebaseMessagingService.class,
                "notification.body", "$MNew job from Baker Street$I2$Nn-4$A1$D20$Sdrivernew$R1$B102")).create().startCommand(0, 1);
        Notification notification = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MyFirebaseMessagingService.NOTIFICATION_ID);
        assertEquals("New job from Baker Street", shadowOf(notification).getContentText().toString());

        // Sending the notification's pending intent starts the push intent service, which opens
        // the notifications screen and then the offer.
        notification.contentIntent.send();
        startedService(GcmIntentService.class);
        OrderNotificationActivity offer = next(next(home, NotificationsActivity.class), OrderNotificationActivity.class);
        assertTrue(text(offer, R.id.to).contains("Great Russell Street"));
    }

    @Test
    public void aPushWhileTheAppIsAwayIsKeptShownWhenItOpensAndAcknowledged() {
        loginToHome();
        // With the app away the push is stored rather than shown; waiting on the database shows
        // that it was kept.
        leaveTheApp();
        Robolectric.buildService(GcmIntentService.class, push(GcmIntentService.class, "payload",
                "$MPlease call the office$I1$Nn-5$A1$D0$B101")).create().startCommand(0, 1);
        waitFor(() -> MyDb.getInstance().getNextNotification() != null);

        next(openApp(), NotificationsActivity.class);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals("Please call the office", message.getText().toString());
        // Answering yes acknowledges the notification by the id the payload carries, n-5, and
        // removes it from the database.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitFor(() -> server.acknowledgedNotifications.contains("n-5"));
        assertNull(MyDb.getInstance().getNextNotification());
    }

    @Test
    public void theDevicesPushTokensAreRegisteredWithTheServer() {
        loginToHome(); // the token check finds none on the server: GCM registration
        waitFor(() -> !server.driver("driver1").notificationToken.isEmpty());
        assertEquals(SharedPrefsData.getNotificationRegistrationId(), server.driver("driver1").notificationToken);

        // A token refresh sends the Firebase token in place of the one registered at login, and
        // then sets the flag saying the server has it.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(server.driver("driver1").notificationToken));
        waitFor(SharedPrefsData::isServerNotifiedOfRegistrationId);
    }

    @Test
    public void aTokenTheServerDoesNotTakeIsTriedAFewTimesThenMarkedUnsent() {
        // The flag starts true, so its turning false shows that the send failed.
        SharedPrefsData.setServerNotifiedOfRegistrationId(true);
        // Points the API at port 1 on this machine, where the test expects nothing to be
        // listening.
        MyApp.app.getMyPrefs().edit().putString("api_url", "http://127.0.0.1:1/").commit();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        waitFor(() -> !SharedPrefsData.isServerNotifiedOfRegistrationId());
    }
}
