/*
 * Exercises the home-screen widget through Robolectric's app-widget shadow. Buttons are clicked on
 * the rendered widget view, the service each click starts is run by hand, and the tests then check
 * saved preferences, the stub server's driver record and the status button the widget shows. Boot
 * and shutdown are tested the same way, by sending the system intent and idling the main looper.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.widget.DriverService;
import com.mellabex.driverslibrary.widget.DriverWidgetService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget, and the boot and shutdown receivers that drive it. */
public class WidgetTest extends AppTest {

    /**
     * Looks the view up afresh on every call by the widget id saved in preferences, so each check
     * sees the latest widget update.
     */
    private static View widget() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .getViewFor(SharedPrefsData.getWidgetId());
    }

    /** The text of the one status button the widget shows. */
    private static String shown() {
        // One of these four buttons is expected to be visible; the first visible one wins, and
        // null means none was shown.
        for (int id : new int[] {R.id.statusButtonOff, R.id.statusButtonAvail, R.id.statusButtonNotAvail, R.id.statusButtonCurrent}) {
            if (widget().findViewById(id).getVisibility() == View.VISIBLE) {
                return ((TextView) widget().findViewById(id)).getText().toString();
            }
        }
        return null;
    }

    /** Taps a widget button, and runs the service it starts. */
    private static void tap(int id) {
        widget().findViewById(id).performClick();
        // The click only records a service start; startedService is what runs it here.
        startedService(DriverWidgetService.class);
    }

    private static void savedDriver() {
        SharedPrefsData.setUsernameAndPassword("driver1", "secret");
        SharedPrefsData.setVehicleId("3");
    }

    @Test
    public void theWidgetLogsInWithTheSavedDriverChangesTheStatusAndLogsOut() {
        Application app = RuntimeEnvironment.getApplication();
        savedDriver();
        tap(R.id.loginButton);
        waitFor(SharedPrefsData::isUserLoggedIn);
        assertEquals("3", server.driver("driver1").vehicleId);
        // After login DriverService is started; once it has run, an alarm must be scheduled and
        // the widget must read unavailable.
        nextService(DriverService.class);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(app.getString(R.string.widget_unavail), shown());

        // The platform listener that the widget login starts takes the fixes.
        LocationTest.fix(51.6, -0.2, null, 0f);
        assertEquals(51.6, SharedPrefsData.getLatitude(), 1e-4);
        // The fix carries no bearing, so the saved bearing stays at the NO_BEARING marker.
        assertEquals(C.SharedPref.NO_BEARING, SharedPrefsData.getBearing(), 0);

        // Tapping not-available makes the driver available, which the server records as status 10.
        tap(R.id.statusButtonNotAvail);
        waitFor(() -> server.driver("driver1").status == 10 && app.getString(R.string.widget_avail).equals(shown()));

        // When already logged in, the same login button logs out, and the server clears the
        // vehicle on road.
        tap(R.id.loginButton);
        waitFor(() -> !SharedPrefsData.isUserLoggedIn() && server.driver("driver1").vehicleOnRoadId == 0
                && app.getString(R.string.widget_offline).equals(shown()));
    }

    @Test
    public void atBootTheSavedDriverIsLoggedInOnlyOnce() {
        Application app = RuntimeEnvironment.getApplication();
        savedDriver();
        SharedPrefsData.setLoginAtBoot(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Two seconds of idling let the boot receiver's start fire; the later twenty seconds check
        // that no second DriverWidgetService start gets queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        startedService(DriverWidgetService.class);
        waitFor(SharedPrefsData::isUserLoggedIn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Drains every recorded service start; any DriverWidgetService among them would mean a
        // second login.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(DriverWidgetService.class.getName()));
        }
    }

    @Test
    public void atShutdownTheDriverIsMarkedOffline() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefsData.setUserLoggedIn(true);
        SharedPrefsData.setVehicleStatus(10);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SharedPrefsData.isUserLoggedIn());
        assertEquals(0, SharedPrefsData.getVehicleStatus());
        assertEquals(app.getString(R.string.widget_offline), shown());

        // Logging in again after shutdown shows not available, and the server ends at status 20,
        // so the status held before shutdown is not restored.
        HomeActivity home = loginToHome();
        assertEquals(app.getString(R.string.h_status_notavail), text(home, R.id.status));
        waitFor(() -> server.driver("driver1").status == 20);
    }
}
