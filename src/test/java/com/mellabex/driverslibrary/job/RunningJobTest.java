/*
 * Follows a job from its details screen onward. It covers the map routes and the navigation
 * intent, starting the job and its stage buttons, calling the customer, the flight-status page,
 * requesting or handing back a job as the server's driver settings allow, and choosing a
 * destination by search. Most tests open order 101 with openJob or resumeJob, change the stub
 * server's order or driver settings, click a control, then wait for the screen, a toast, an answer
 * dialog or the server record. assertAt and text are small matchers these tests share.
 */
package com.mellabex.driverslibrary.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mellabex.driverslibrary.CurrentJobDetailsActivity;
import com.mellabex.driverslibrary.FlightStatusActivity;
import com.mellabex.driverslibrary.HomeActivity;
import com.mellabex.driverslibrary.PaymentSummaryActivity;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.SetDestinationActivity;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.views.IconFontUtils;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.DispatchServer;

public class RunningJobTest extends JobTest {

    /**
     * Compares both coordinates within 1e-4 degrees, the same tolerance locate uses for saved
     * fixes.
     */
    static void assertAt(double latitude, double longitude, LatLng point) {
        assertEquals(latitude, point.getLatitude(), 1e-4);
        assertEquals(longitude, point.getLongitude(), 1e-4);
    }

    @Test
    public void theJobShowsItsDetailsRoutesOnTheMapAndNavigation() {
        CurrentJobDetailsActivity job = openJob();
        assertEquals(job.getString(R.string.cjd_jobid) + " 101", text(job, R.id.title));
        assertTrue(text(job, R.id.to).contains("Wallis Road"));

        // Switches to the map tab before map() waits for the map view to load.
        job.findViewById(R.id.cjd_maps_screen_rb).performClick();
        MapboxMap map = map(job, R.id.map_fragment);
        // Button 3 draws the whole trip, from the driver's fix through the pickup to the
        // destination, so the line has three points; button 1 later draws only two.
        job.findViewById(R.id.mapButtons3LL).performClick();
        waitFor(() -> map.getPolylines().size() == 1);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(3, route.size());
        assertAt(51.52, -0.10, route.get(0));
        assertAt(51.5308, -0.1238, route.get(1));
        assertAt(51.4723, -0.4880, route.get(2));
        assertEquals(3, map.getMarkers().size());
        CameraPosition camera = map.getCameraPosition();
        // The camera centres on the span of the route. Its latitude is midway between pickup and
        // destination, and its longitude midway between driver and destination: (-0.10 - 0.4880) /
        // 2 = -0.294.
        assertAt((51.5308 + 51.4723) / 2, (-0.10 - 0.4880) / 2, camera.target);
        // A zoom between 7 and 9 fits a span of about 0.39 degrees of longitude.
        assertTrue("zoom " + camera.zoom, camera.zoom > 7 && camera.zoom < 9);

        job.findViewById(R.id.mapButtons1LL).performClick();
        waitFor(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().size() == 2);
        assertEquals(2, map.getMarkers().size());

        job.findViewById(R.id.navigationLL).performClick();
        // The navigation URI carries the destination coordinates; Double formatting prints -0.4880
        // as -0.488.
        assertEquals("google.navigation:q=51.4723,-0.488", shadowOf(job).getNextStartedActivity().getDataString());
    }

    @Test
    public void aMapButtonTappedBeforeTheMapHasLoadedLeavesTheRouteToIt() {
        // A second instance built only through create() has not loaded its map when the button is
        // pressed, so the route request has to wait until the map arrives.
        CurrentJobDetailsActivity job = Robolectric.buildActivity(CurrentJobDetailsActivity.class,
                openJob().getIntent()).create().get();
        job.findViewById(R.id.mapButtons3LL).performClick();
        MapboxMap map = map(job, R.id.map_fragment);
        waitFor(() -> map.getPolylines().size() == 1);
    }

    @Test
    public void startingTheJobLetsTheDriverCallTheCustomerAndSendItsStages() {
        CurrentJobDetailsActivity job = openJob();
        // With order 101 removed, Start fails with a retry toast and the screen stays open;
        // putting the order back lets the second Start go through.
        DispatchServer.Job order = server.orders.remove(101);
        job.findViewById(R.id.start).performClick();
        waitFor(() -> job.getString(R.string.error_retry).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(job.isFinishing());
        server.orders.put(101, order);
        job.findViewById(R.id.start).performClick();
        CurrentJobDetailsActivity running = next(job, CurrentJobDetailsActivity.class);
        // A successful Start sets statusId 2 on the server.
        assertEquals(2, server.orders.get(101).json.optInt("statusId"));
        assertEquals("Ann Lee", text(running, R.id.name));
        assertEquals("On the way / At pickup / Passenger on board", footer(running));
        // A fresh home screen shows the driving status, and tapping that status leads back to the
        // running job.
        HomeActivity back = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(back.getString(R.string.h_status_driving), text(back, R.id.status));
        back.findViewById(R.id.status).performClick();
        next(back, CurrentJobDetailsActivity.class);

        running.findViewById(R.id.callCust).performClick();
        // The call starts after a delay, so three seconds are idled before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent call = shadowOf(running).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+447700900100", call.getDataString());

        running.findViewById(R.id.status3).performClick();
        // The first status3 press sends 60 and relabels the button Arrived; the second sends 70
        // and opens payment.
        waitFor(() -> server.driver("driver1").status == 60 && "Arrived".equals(text(running, R.id.status3)));
        running.findViewById(R.id.status3).performClick();
        next(running, PaymentSummaryActivity.class);
        assertEquals(70, server.driver("driver1").status);
        assertEquals(70, server.orders.get(101).lastStatus);
    }

    @Test
    public void theFlightButtonShowsTheServersFlightPageOrSaysThereIsNone() throws Exception {
        CurrentJobDetailsActivity job = openJob();
        job.findViewById(R.id.btnFlightNumber).performClick();
        FlightStatusActivity flight = next(job, FlightStatusActivity.class);
        assertEquals("https://flights.example/status/BA123",
                shadowOf((WebView) flight.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("BA123", ((TextView) flight.getSupportActionBar().getCustomView()
                .findViewById(R.id.tvFlightNumber)).getText().toString());

        // With an empty flight number, the next press gives a toast and leaves the button enabled.
        server.orders.get(101).json.put("flightNumber", "");
        job.findViewById(R.id.btnFlightNumber).performClick();
        waitFor(() -> "Flight status not available".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(job.findViewById(R.id.btnFlightNumber).isEnabled());
    }

    @Test
    public void aFreeJobIsRequestedOnceTheServerAllowsIt() throws Exception {
        server.orders.get(101).json.remove("driver");
        CurrentJobDetailsActivity job = openJob();
        // With self-allocation off, the server's refusal text comes back in the answer dialog and
        // the job screen closes.
        server.driver("driver1").settings.put("driverSelfAllocationEnabled", false);
        job.findViewById(R.id.request).performClick();
        assertEquals("You can't take jobs yourself", answer());
        assertTrue(job.isFinishing());

        server.driver("driver1").settings.put("driverSelfAllocationEnabled", true);
        CurrentJobDetailsActivity again = tapOrderCard();
        again.findViewById(R.id.request).performClick();
        assertEquals(job.getString(R.string.request_booking_success), answer());
        next(again, HomeActivity.class);
        // Id 7 is the logged-in driver, now set on the order by the successful request.
        assertEquals(7, server.orders.get(101).json.getJSONObject("driver").getInt("id"));
    }

    @Test
    public void aJobIsHandedBackOnceTheServerAllowsIt() throws Exception {
        CurrentJobDetailsActivity job = openJob();
        server.driver("driver1").settings.put("driverHandBackEnabled", false);
        job.findViewById(R.id.handback).performClick();
        // android.R.id.button1 is the positive button of the confirmation prompt.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("This job can't be handed back now", answer());
        assertTrue(job.isFinishing());

        server.driver("driver1").settings.put("driverHandBackEnabled", true);
        CurrentJobDetailsActivity again = tapOrderCard();
        again.findViewById(R.id.handback).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(job.getString(R.string.request_handback_success), answer());
        next(again, HomeActivity.class);
        // A successful handback removes the driver from the order, clears the saved current job to
        // -1 and sets vehicle status 10.
        assertFalse(server.orders.get(101).json.has("driver"));
        assertEquals(10, SharedPrefsData.getVehicleStatus());
        assertEquals(-1, SharedPrefsData.getCurrentJob());
    }

    @Test
    public void aJobWithoutDestinationGetsTheOnePickedInTheSearch() throws Exception {
        // Without either destination field the route ends at the pickup, which is checked as the
        // second point of the line.
        server.orders.get(101).json.remove("destination");
        server.orders.get(101).json.remove("destinationPOI");
        CurrentJobDetailsActivity job = resumeJob(60);
        MapboxMap map = map(job, R.id.map_fragment);
        waitFor(() -> map.getPolylines().size() == 1);
        assertAt(51.5308, -0.1238, map.getPolylines().get(0).getPoints().get(1));

        job.findViewById(R.id.status2).performClick();
        SetDestinationActivity search = next(job, SetDestinationActivity.class);
        ((EditText) search.findViewById(R.id.searchInputET)).setText("Heathrow");
        // One second of idling lets the delayed search run on the typed text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView results = search.findViewById(R.id.toAddressLV);
        waitFor(() -> results.getAdapter().getCount() == 1);
        View row = results.getAdapter().getView(0, null, results);
        assertEquals(IconFontUtils.getSearchAirport(), text(row, R.id.icon));
        assertTrue(text(row, R.id.title).contains("Heathrow Terminal 5"));
        results.performItemClick(row, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // The search's result is handed to the job screen by hand; the test passes it between the
        // two activities itself.
        shadowOf(job).receiveResult(new Intent(job, SetDestinationActivity.class), Activity.RESULT_OK,
                shadowOf(search).getResultIntent());
        assertTrue(text(job, R.id.to).contains("Heathrow Terminal 5"));
        waitFor(() -> server.orders.get(101).json.has("destination"));
        JSONObject to = server.orders.get(101).json.getJSONObject("destination");
        // The test checks the address stored on the server, which is expected to differ from the
        // title shown in the list.
        assertEquals("Wallis Road", to.getString("address"));
        // Distance and time are saved with the destination: about 26.2 km within 0.5, and 52
        // minutes within 1.
        assertEquals(26.2, server.orders.get(101).json.getDouble("journeyDistance"), 0.5);
        assertEquals(52, server.orders.get(101).json.getInt("journeyTimeMinutes"), 1);
    }

    /**
     * Works on any view, including list rows built outside an activity.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
