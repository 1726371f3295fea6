/*
 * Tests offers that arrive through DriverService's poll rather than the database, then the rules
 * of the offer screens. These cover which stored notification is shown or dropped, how long a live
 * offer sounds and stays open, and how NotificationsActivity behaves when extras or a sound are
 * missing. Most tests reach the offer through home, NotificationsActivity and the offer screen in
 * that order, using the sound players that OfferAppTest records.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.JobNotification;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.widget.DriverService;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The background poll's offer, and the rules the offer screens rest on. */
public class OfferRulesTest extends OfferAppTest {

    @Test
    public void theServicesPollRaisesTheOrderToAcknowledgeWithSound() {
        HomeActivity home = loginToHome();
        // Starting the service with flags 0 and start id 1 begins its poll; 30 s of idling lets it
        // fetch order 102 and raise the offer.
        Robolectric.buildService(DriverService.class).create().startCommand(0, 1);
        idleFor(30);
        OrderNotificationActivity offer = next(next(home, NotificationsActivity.class), OrderNotificationActivity.class);
        assertTrue(text(offer, R.id.from).contains("Baker Street"));
        assertTrue(soundPlaying());
        offer.findViewById(R.id.ack).performClick();
        waitFor(() -> server.orders.get(102).acknowledged);
    }

    @Test
    public void anOfferDuringAJobLeavesThatJobStoredAsTheCurrentOne() {
        HomeActivity home = loginToHome();
        // Order 101 is stored as the current job before the poll, to check that the offer is kept
        // apart from it.
        Order.saveCurrentOrderToPrefs(ServerCommunications.getOrder(101));
        Robolectric.buildService(DriverService.class).create().startCommand(0, 1);
        idleFor(30);
        OrderNotificationActivity offer = next(next(home, NotificationsActivity.class), OrderNotificationActivity.class);
        assertTrue(text(offer, R.id.from).contains("Baker Street"));
        assertEquals(101, Order.createCurrentOrderFromPrefs().getId());
    }

    @Test
    public void aDroppedNotificationLeavesTheStoreAndDoesNotHoldBackTheNext() {
        loginToHome();
        SharedPrefsData.setCurrentJob(104);
        // The notification is for booking 104 while 104 is already the current job, so
        // NotificationsActivity finishes at once and the notification leaves the store.
        MyDb.getInstance().saveNotification(new JobNotification(104, "", "$MLive job$I3$Nn-6$A0$D0$B104", null, false));
        assertTrue(next(openApp(), NotificationsActivity.class).isFinishing());
        assertNull(MyDb.getInstance().getNextNotification());

        // A second, unrelated notification is then shown, proving the dropped one did not hold up
        // the queue.
        MyDb.getInstance().saveNotification(new JobNotification(5, "", "$MCall the office$I1$Nn-7$A0$D0$B5", null, false));
        next(openApp(), NotificationsActivity.class);
        assertEquals("Call the office", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertNull(MyDb.getInstance().getNextNotification());
    }

    /** Order 104 offered live to the driver on the home screen, for that many seconds, under that ref. */
    private LiveOrderNotificationActivity liveOffer(int displayTime, String ref) {
        server.orders.get(104).randomKey = "k104";
        HomeActivity home = loginToHome();
        dispatch(3, 104, "k104", displayTime, ref);
        return next(next(home, NotificationsActivity.class), LiveOrderNotificationActivity.class);
    }

    @Test
    public void aLiveOfferThatLapsesStopsItsSoundWithinHalfAMinuteThenClosesAcknowledged() {
        LiveOrderNotificationActivity live = liveOffer(60, "n-8");
        assertTrue(soundPlaying());
        // With a 60 s display time the sound has stopped after 31 s, but the screen is still open.
        idleFor(31);
        assertFalse(soundPlaying());
        assertFalse(live.isFinishing());
        // Another 30 s passes the 60 s display time, so the screen closes and acknowledges n-8;
        // order 104 gets no driver, so a lapsed offer is not an acceptance.
        idleFor(30);
        waitFor(() -> live.isFinishing() && server.acknowledgedNotifications.contains("n-8"));
        assertFalse(server.orders.get(104).json.has("driver"));
    }

    @Test
    public void aDismissedLiveOfferIsNotDismissedAgainWhenItsTimeRunsOut() {
        liveOffer(30, "n-9").findViewById(R.id.dismiss).performClick();
        waitFor(() -> server.acknowledgedNotifications.contains("n-9"));
        // The time of the dismissal's acknowledgement is kept, to compare once the 30 s display
        // time has run out.
        long dismissed = SharedPrefsData.getLastNotificationAcknowledgedTime();
        idleFor(31);
        // The time is unchanged, so running out after a dismissal sends no second acknowledgement.
        assertEquals(dismissed, SharedPrefsData.getLastNotificationAcknowledgedTime());
    }

    @Test
    public void theNotificationScreenClosesWithoutWhatItNeedsAndShowsAMessageWhoseSoundIsMissing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class);
        // With no extras at all the screen finishes at once.
        assertTrue(Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get().isFinishing());
        intent.putExtra(NotificationsActivity.NEW_ORDER, true); // no order stored
        assertTrue(Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get().isFinishing());

        // An empty order is stored, so this time the screen has an order to work with.
        Order.saveNewOrderToPrefs(new Order());
        // A name that is no raw resource gives id 0, which the platform cannot open.
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/0"), new IOException("no resource 0"));
        Robolectric.buildActivity(NotificationsActivity.class, intent.putExtra(NotificationsActivity.PLAY_SOUND, true)
                .putExtra(NotificationsActivity.PAYLOAD, "$MCall the office$I1$Nn-7$A0$D0$Snosuch$R1$B5")).setup();
        // The message dialog still appears although its sound could not be opened.
        assertEquals("Call the office", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }
}
