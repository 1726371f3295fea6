/*
 * Drives whole flows from dispatcher to driver. Each test logs in to the home screen, writes a job
 * event with dispatch, then follows the screens the app opens and checks both the views and the
 * fake server's records. The offer tests step through NotificationsActivity to the offer screen
 * with nested next calls, so the notification screen must come first. The server's orders, the
 * prefs behind SharedPrefsData and the list of sound players are shared with the base classes.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mellabex.driverslibrary.utils.SharedPrefsData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Job events that the dispatcher writes into the Firebase database, heard on the home screen. */
public class JobEventsTest extends OfferAppTest {

    @Test
    public void aNewOfferIsShownWithItsOrderAndSoundAndTheDriverAcknowledgesIt() {
        HomeActivity home = loginToHome();
        dispatch(2, 102, "k102", 20, "n-1");
        // The event reaches the home screen, which opens NotificationsActivity, which opens the
        // offer; next walks that chain one screen at a time.
        OrderNotificationActivity offer = next(next(home, NotificationsActivity.class), OrderNotificationActivity.class);
        assertTrue(text(offer, R.id.from).contains("Baker Street"));
        assertTrue(text(offer, R.id.price).endsWith("3.00 + 1.5/km + 0.3/min"));
        assertEquals("1", text(offer, R.id.passenger));
        // The newest player is the offer's sound, as the list keeps the order the players were
        // made in.
        assertTrue(players.get(players.size() - 1).isPlaying());
        offer.findViewById(R.id.ack).performClick();
        // The acknowledgement must reach the server twice: the order is marked and the
        // notification ref n-1 is recorded.
        waitFor(() -> server.orders.get(102).acknowledged && server.acknowledgedNotifications.contains("n-1"));
        waitFor(offer::isFinishing);
    }

    @Test
    public void aLiveOfferShowsItsPriceAndAcceptingItGivesTheDriverTheJob() throws Exception {
        // The server must know the order under the same key the event carries, or the app's lookup
        // by that key finds nothing.
        server.orders.get(104).randomKey = "k104";
        HomeActivity home = loginToHome();
        home.findViewById(R.id.status).performClick(); // available
        dispatch(3, 104, "k104", 30, "n-2");
        LiveOrderNotificationActivity live = next(next(home, NotificationsActivity.class), LiveOrderNotificationActivity.class);
        assertTrue(text(live, R.id.from).contains("Tower Hill"));
        assertTrue(text(live, R.id.price), text(live, R.id.price).endsWith("85.00"));
        live.findViewById(R.id.accept).performClick();
        // A one-slot array lets the waiting lambda keep the started intent, since a lambda cannot
        // assign a local.
        Intent[] job = new Intent[1];
        waitFor(() -> (job[0] = shadowOf(live).getNextStartedActivity()) != null);
        assertEquals(CurrentJobDetailsActivity.class.getName(), job[0].getComponent().getClassName());
        assertEquals(7, server.orders.get(104).json.getJSONObject("driver").optInt("id"));
    }

    @Test
    public void aCancelledJobIsToldOnTheHomeScreenAndTheDriverIsAvailableAgain() {
        HomeActivity home = loginToHome();
        SharedPrefsData.setCurrentJob(101);
        dispatch(7, 101, "k101", 0, "n-3");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("JOB CANCELLED"));
        assertEquals(-1, SharedPrefsData.getCurrentJob());
        assertEquals(10, SharedPrefsData.getVehicleStatus());
    }

    @Test
    public void anOfferWhoseOrderCouldNotBeFetchedIsShownWhenTheAppIsOpenedAgain() {
        server.orders.get(104).randomKey = "k104";
        loginToHome();
        // Port 1 on the loopback address refuses connections, so the order fetch that the event
        // starts fails; commit writes the pref at once so that fetch already sees it.
        MyApp.app.getMyPrefs().edit().putString("api_url", "http://127.0.0.1:1/").commit(); // no network
        dispatch(3, 104, "k104", 30, "n-2");
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Called: getOrderWithRandomKey, Exception")));
        // With the real address back, reopening the app shows the offer the failed fetch left
        // behind.
        MyApp.app.getMyPrefs().edit().putString("api_url", server.url()).commit();
        LiveOrderNotificationActivity live = next(next(openApp(), NotificationsActivity.class), LiveOrderNotificationActivity.class);
        assertTrue(text(live, R.id.from).contains("Tower Hill"));
    }
}
