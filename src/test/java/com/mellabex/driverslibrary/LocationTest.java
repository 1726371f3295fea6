/*
 * Feeds GPS fixes through Robolectric's LocationManager shadow and checks what the home screen's
 * footer shows and which waypoints are stored for an order, then tests the platform listener
 * VehicleLocationListener on its own. fix simulates a location and advances the main looper, so
 * each call is one complete update. home waits until the location text has left its progress
 * state, so the listener is running before any fix is sent. The last test watches StrictMode for
 * SQLite objects that the waypoint store leaves unclosed.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;

import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.location.VehicleLocationListener;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The fused listener (VehicleLocationListenerV2) as the home screen starts it, and the platform one. */
public class LocationTest extends AppTest {

    /** A GPS fix 5 m accurate, a bearing only when given; then the fused interval passes. */
    static void fix(double latitude, double longitude, Float bearing, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setSpeed(speed);
        if (bearing != null) {
            location.setBearing(bearing);
        }
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes to the platform location manager, from which the listener under test
        // receives it.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        // Advancing the looper 20 s lets the delayed location callbacks run before the caller
        // reads the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    private HomeActivity home() {
        HomeActivity home = loginToHome();
        waitFor(() -> !text(home, R.id.location).equals(home.getString(R.string.h_status_progress)));
        return home;
    }

    @Test
    public void aFixFillsTheFooterWithSpeedInKmPerHour() {
        HomeActivity home = home();
        fix(51.5074, -0.1278, 90f, 10f);
        assertEquals("5 m", text(home, R.id.accuracy));
        // Latitude and longitude are rounded to three decimals: 51.5074 gives 51.507 and -0.1278
        // gives -0.128.
        assertTrue(text(home, R.id.location).startsWith("51.507, -0.128("));
        assertEquals("90 °", text(home, R.id.bearing));
        // Speed is given in m/s and shown in km/h: 10 m/s × 3.6 = 36.
        assertEquals("36 kmp", text(home, R.id.speed));
    }

    @Test
    public void withoutABearingTheTrackGivesItWestOfGreenwichToo() {
        HomeActivity home = home();
        fix(51.5074, -0.1278, 90f, 0f);
        // The move is 0.001° north and 0.001° west; at latitude 51.5 a degree of longitude is
        // about cos 51.5 ≈ 0.62 of a degree of latitude, so the heading is atan2(-0.62, 1) ≈ -32°,
        // shown as 328.
        fix(51.5084, -0.1288, null, 0f);
        assertEquals("328 °", text(home, R.id.bearing));
    }

    @Test
    public void duringAStartedJobPointsAtLeast100mApartAreStoredForIt() throws Exception {
        home();
        // Points stored for the order earlier are removed first, so the string checked holds only
        // this test's points.
        MyDb.getInstance().deleteLocationsForOrder();
        // Order 101 gets statusId 2 on the server and the vehicle status is set to 60 locally;
        // under these the listener stores waypoints for the current job.
        server.orders.get(101).json.put("statusId", 2);
        Order.saveCurrentOrderToPrefs(ServerCommunications.getOrder(101));
        SharedPrefsData.setVehicleStatus(60);
        fix(51.5, -0.1, null, 0f);
        // One degree of latitude is about 111 km, so 51.5003 lies about 33 m from 51.5 and is
        // dropped, while 51.502 lies about 222 m away and is kept.
        fix(51.5003, -0.1, null, 0f);
        fix(51.502, -0.1, null, 0f);
        String points = MyDb.getInstance().getWayPointsJSON("101");
        assertTrue(points, points.contains("51.5,") && points.contains("51.502"));
        assertFalse(points, points.contains("51.5003"));
    }

    @Test
    public void thePlatformListenerTakesGpsWhenItIsTurnedOnAfterStartingWithNone() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            // With every provider off, the listener starts with none enabled.
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        VehicleLocationListener listener = new VehicleLocationListener(RuntimeEnvironment.getApplication(), null);
        assertFalse(listener.isProviderEnabled());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // updateBestProvider must be called again for the listener to notice the provider that was
        // turned on.
        listener.updateBestProvider();
        assertTrue(listener.isProviderEnabled());
        assertEquals(LocationManager.GPS_PROVIDER, listener.getBestProvider());
    }

    @Test
    public void thePlatformListenerGivesGpsAFullMinuteWhenItTriesItAgain() {
        VehicleLocationListener listener = new VehicleLocationListener(RuntimeEnvironment.getApplication(), null);
        assertEquals(LocationManager.GPS_PROVIDER, listener.getBestProvider());
        // No fix for over a minute, then over ten minutes on network.
        ReflectionHelpers.setField(listener, "mLastLocationUpdate", System.currentTimeMillis() - 61000);
        listener.getLocation();
        assertEquals(LocationManager.NETWORK_PROVIDER, listener.getBestProvider());
        ReflectionHelpers.setField(listener, "mTimeGPSDowngraded", System.currentTimeMillis() - 601000);
        listener.getLocation();
        // The second call shows that GPS is not dropped again at once, although the last fix stamp
        // is still 61 s old.
        listener.getLocation();
        assertEquals(LocationManager.GPS_PROVIDER, listener.getBestProvider());
    }

    @Test
    public void theFixesOfAJobLeaveNoDatabaseCursorOpen() throws Exception {
        List<String> leaks = new CopyOnWriteArrayList<>();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .penaltyListener(Runnable::run, leak -> leaks.add(leak.getMessage())).build());
        try {
            home();
            Order.saveCurrentOrderToPrefs(ServerCommunications.getOrder(101));
            fix(51.5, -0.1, null, 0f);
            fix(51.502, -0.1, null, 0f);
            // Leaked cursors are reported from finalizers, so garbage collection and finalization
            // run before the list is read.
            System.gc();
            System.runFinalization();
            // Only leaks naming the ubi_locations_for_booking table count; leaks from the rest of
            // the app are ignored.
            leaks.removeIf(leak -> !leak.contains("ubi_locations_for_booking"));
            assertEquals("[]", leaks.toString());
        } finally {
            // The VM policy is global, so it is reset to LAX even when an assertion fails, and
            // later tests do not inherit it.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }
}
