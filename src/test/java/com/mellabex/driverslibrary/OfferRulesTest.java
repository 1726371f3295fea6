package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mellabex.driverslibrary.data.JobNotification;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.widget.DriverService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The background poll's offer, and the rules the offer screens rest on. */
public class OfferRulesTest extends OfferAppTest {

    @Test
    public void theServicesPollRaisesTheOrderToAcknowledgeWithSound() {
        HomeActivity home = loginToHome();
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
        MyDb.getInstance().saveNotification(new JobNotification(104, "", "$MLive job$I3$Nn-6$A0$D0$B104", null, false));
        assertTrue(next(openApp(), NotificationsActivity.class).isFinishing());
        assertNull(MyDb.getInstance().getNextNotification());

        MyDb.getInstance().saveNotification(new JobNotification(5, "", "$MCall the office$I1$Nn-7$A0$D0$B5", null, false));
        next(openApp(), NotificationsActivity.class);
        assertEquals("Call the office", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertNull(MyDb.getInstance().getNextNotification());
    }

    @Test
    public void aLiveOfferThatLapsesStopsItsSoundWithinHalfAMinuteThenClosesAcknowledged() {
        server.orders.get(104).randomKey = "k104";
        HomeActivity home = loginToHome();
        dispatch(3, 104, "k104", 60, "n-8");
        LiveOrderNotificationActivity live = next(next(home, NotificationsActivity.class), LiveOrderNotificationActivity.class);
        assertTrue(soundPlaying());
        idleFor(31);
        assertFalse(soundPlaying());
        assertFalse(live.isFinishing());
        idleFor(30);
        waitFor(() -> live.isFinishing() && server.acknowledgedNotifications.contains("n-8"));
        assertFalse(server.orders.get(104).json.has("driver"));
    }
}
