/*
 * Shared base for tests of a job in progress. It logs in to the home screen, moves the simulated
 * GPS until the app has saved the position, waits for order 101's card and opens the job screen.
 * Before that it can edit the stub server's order so the job is resumed at a stage or priced by
 * the meter. Subclasses use home, which openJob, resumeJob and tapOrderCard set or read, and
 * fixTime, which keeps every simulated fix a minute after the previous one across calls.
 */
package com.mellabex.driverslibrary.job;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mellabex.driverslibrary.AppTest;
import com.mellabex.driverslibrary.CurrentJobDetailsActivity;
import com.mellabex.driverslibrary.HomeActivity;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The running job as the driver reaches it: the home screen's order card (seed order 101). */
abstract class JobTest extends AppTest {

    /**
     * Set by openJob and resumeJob; tapOrderCard and assertions on the card need it set first.
     */
    HomeActivity home;
    /**
     * Grows by one minute per simulated fix and is never reset within a test, so fixes from
     * successive locate calls stay in time order.
     */
    long fixTime;

    /** The phone's GPS reports the driver here, a minute after its last fix, until the app has it. */
    void locate(double latitude, double longitude) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        // Each retry posts a new fix a minute later rather than resending the same one. The loop
        // stops once the saved latitude and longitude are both within 1e-4 degrees of the target,
        // about 11 m in latitude.
        waitFor(() -> {
            fix.setTime(fixTime += 60000);
            // Elapsed realtime is in nanoseconds, so milliseconds are multiplied by 1,000,000; a
            // fixTime of 60000 becomes 60,000,000,000.
            fix.setElapsedRealtimeNanos(fixTime * 1000000);
            shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                    .simulateLocation(fix);
            return Math.abs(SharedPrefsData.getLatitude() - latitude) < 1e-4
                    && Math.abs(SharedPrefsData.getLongitude() - longitude) < 1e-4;
        });
    }

    /** Logs in, the driver near King's Cross, and taps the order card once order 101 shows. */
    CurrentJobDetailsActivity openJob() {
        home = loginToHome();
        locate(51.52, -0.10);
        waitFor(() -> text(home, R.id.orderPickupAddress).contains("Euston Road"));
        return tapOrderCard();
    }

    CurrentJobDetailsActivity tapOrderCard() {
        home.findViewById(R.id.orderOverallLL).performClick();
        return next(home, CurrentJobDetailsActivity.class);
    }

    /** Order 101, started earlier with the vehicle last at the given status, resumed from the card. */
    CurrentJobDetailsActivity resumeJob(int lastStatus) throws Exception {
        // statusId 2 marks the order as started on the server, and lastStatus is the driver status
        // it was left at. The card then opens a prompt whose yes button resumes the job, instead
        // of the plain details.
        server.orders.get(101).json.put("statusId", 2);
        server.orders.get(101).lastStatus = lastStatus;
        home = loginToHome();
        locate(51.52, -0.10);
        // Waits until the app has saved the current order with the same last driver status, so the
        // card click resumes that stage and not an older one.
        waitFor(() -> Order.createCurrentOrderFromPrefs() != null
                && Order.createCurrentOrderFromPrefs().getLastDriverStatusForOrder() == lastStatus);
        home.findViewById(R.id.orderOverallLL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        return next(home, CurrentJobDetailsActivity.class);
    }

    /** Order 101 priced by the meter, at seed order 102's rates. */
    void metered() throws Exception {
        JSONObject order = server.orders.get(101).json;
        // Marks the order metered and copies order 102's meteredPricing object into it, so both
        // orders price by the same rates.
        order.put("fareType", "metered").put("meteredPricing", server.orders.get(102).json.get("meteredPricing"));
    }

    static MapboxMap map(Activity activity, int id) {
        // A one-element array lets the async callback hand the map out of the lambda.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(id)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Back home after a job's end: the driver is available and the next job (102, due within two hours) opens with its Start. */
    static void assertNextJobOpensToStart(HomeActivity back) {
        waitFor(() -> back.getString(R.string.h_status_avail).equals(text(back, R.id.status))
                && text(back, R.id.orderPickupAddress).contains("Baker Street"));
        back.findViewById(R.id.orderOverallLL).performClick();
        assertEquals(View.VISIBLE, next(back, CurrentJobDetailsActivity.class).findViewById(R.id.start).getVisibility());
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The message of the app's answer dialog, once it shows, closed with its OK button. */
    static String answer() {
        // Requires a dialog that is showing and has an errorContent view, so a dialog recorded
        // earlier or a different kind of dialog is not read.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.errorContent) != null);
        String message = text(ShadowDialog.getLatestDialog(), R.id.errorContent);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        return message;
    }
}
