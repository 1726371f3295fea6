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

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class DriverServiceTest extends AppTest {

    /** The intent of the next service of that type started. */
    static Intent startedIntent(Class<?> type) {
        Intent[] start = new Intent[1];
        waitFor(() -> (start[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && start[0].getComponent().getClassName().equals(type.getName()));
        return start[0];
    }

    /** The next service of that type started, run as the system runs it. */
    static <T extends android.app.Service> ServiceController<T> startedService(Class<T> type) {
        return Robolectric.buildService(type, startedIntent(type)).create().startCommand(0, 1);
    }

    private ServiceController<DriverService> serviceOfHome() {
        SharedPrefsData.setNotificationRegistrationId("unknown");
        loginToHome();
        // The home screen's token check registers anew when the server does not know the token.
        waitFor(() -> !server.driver("driver1").notificationToken.isEmpty() && server.driver("driver1").statuses.size() > 0);
        // The home screen's send was over a minute ago (the loop reads the wall clock).
        MyApp.app.getMyPrefs().edit().putLong("last_status_update_attempt", System.currentTimeMillis() - 60000).commit();
        return startedService(DriverService.class);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theServiceSendsTheStatusWhenAMinuteHasPassedAndAPushTokenTheServerLacks() {
        ServiceController<DriverService> service = serviceOfHome();
        Notification ongoing = shadowOf((NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1333);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        SharedPrefsData.setNotificationRegistrationId("token-1");
        SharedPrefsData.setServerNotifiedOfRegistrationId(false);
        idle(31);
        waitFor(() -> server.driver("driver1").statuses.size() > 1 && "token-1".equals(server.driver("driver1").notificationToken));
        assertTrue(SharedPrefsData.isServerNotifiedOfRegistrationId());
    }

    @Test
    public void onLogoutTheServiceStopsItselfAndLetsGoOfItsWakeLock() {
        ServiceController<DriverService> service = serviceOfHome();
        idle(1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        SharedPrefsData.setUserLoggedIn(false);
        idle(2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(lock.isHeld());
        assertFalse(SharedPrefsData.isServiceOn());
    }

    @Test
    public void theAlarmRestartsTheServiceAndItselfOnlyWhileTheDriverIsLoggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        SharedPrefsData.setUserLoggedIn(true);
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DriverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(System.currentTimeMillis() + AlarmReceiver.ALARM_INTERVAL,
                shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs(), 1000);
    }
}
