/*
 * Tests DriverService, the service the app starts after login. serviceOfHome logs in, waits until
 * the server holds a push token and a status for driver1, backdates the last status attempt by a
 * minute, and then runs the started service. Each test then moves the looper's clock with idleFor
 * to drive the service's timed work: sending the status with a new token, stopping and releasing
 * the wake lock on logout, and a notification for a new order while the screen is off. The last
 * test checks that AlarmReceiver restarts the service and reschedules itself only for a logged-in
 * driver.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.widget.AlarmReceiver;
import com.mellabex.driverslibrary.widget.DriverService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class DriverServiceTest extends AppTest {

    private ServiceController<DriverService> serviceOfHome() {
        // Set before login, so the home screen's token check runs against this stored id.
        SharedPrefsData.setNotificationRegistrationId("unknown");
        loginToHome();
        // The home screen's token check registers anew when the server does not know the token.
        waitFor(() -> !server.driver("driver1").notificationToken.isEmpty() && server.driver("driver1").statuses.size() > 0);
        // The home screen's send was over a minute ago (the loop reads the wall clock).
        MyApp.app.getMyPrefs().edit().putLong("last_status_update_attempt", System.currentTimeMillis() - 60000).commit();
        // Started after the prefs write, so the service's first loop reads the backdated time.
        return startedService(DriverService.class);
    }

    @Test
    public void theServiceSendsTheStatusWhenAMinuteHasPassedAndAPushTokenTheServerLacks() {
        ServiceController<DriverService> service = serviceOfHome();
        Notification ongoing = shadowOf((NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1333);
        // The notification with id 1333 must carry FLAG_ONGOING_EVENT.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A new token that is flagged as not yet reported, which the service must send with its
        // next status.
        SharedPrefsData.setNotificationRegistrationId("token-1");
        SharedPrefsData.setServerNotifiedOfRegistrationId(false);
        // Moves the looper's clock 31 seconds so the service's delayed work comes due.
        idleFor(31);
        // The app records the server's answer after the server has stored the token.
        waitFor(() -> server.driver("driver1").statuses.size() > 1 && "token-1".equals(server.driver("driver1").notificationToken)
                && SharedPrefsData.isServerNotifiedOfRegistrationId());
    }

    @Test
    public void onLogoutTheServiceStopsItselfAndLetsGoOfItsWakeLock() {
        ServiceController<DriverService> service = serviceOfHome();
        idleFor(1);
        // getLatestWakeLock returns the last wake lock created in the process; one second of clock
        // lets the service take it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Logged out, so the service's runs within the next two seconds must stop it.
        SharedPrefsData.setUserLoggedIn(false);
        idleFor(2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Runs the service's onDestroy; the asserts after it require the lock released and the
        // service-on flag off.
        service.destroy();
        assertFalse(lock.isHeld());
        assertFalse(SharedPrefsData.isServiceOn());
    }

    @Test
    public void aNewOrderWithTheScreenOffIsANotificationThatOpensIt() {
        ServiceController<DriverService> service = serviceOfHome();
        // With the screen reported off, the test expects the new order as notification id 1, whose
        // content intent opens NotificationsActivity.
        shadowOf((PowerManager) service.get().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        idleFor(31);
        NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getNotification(1) != null);
        Notification alert = shadowOf(manager).getNotification(1);
        assertEquals(service.get().getString(R.string.st_title), shadowOf(alert).getContentTitle());
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theAlarmRestartsTheServiceAndItselfOnlyWhileTheDriverIsLoggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The driver is not logged in at first: no service is started and no alarm is scheduled.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        SharedPrefsData.setUserLoggedIn(true);
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DriverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The next alarm must be ALARM_INTERVAL from now, within a tolerance of 1000 ms.
        assertEquals(System.currentTimeMillis() + AlarmReceiver.ALARM_INTERVAL,
                shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs(), 1000);
    }
}
