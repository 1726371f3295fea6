/*
 * Tests the payment screen reached when a job arrives. It covers a fixed price shown as is, a
 * metered fare built from the GPS fixes taken with the passenger on board, an added parking
 * charge, the route map, and recovery when the stub server refuses updates. Jobs are resumed at
 * status 60 or 70 through resumeJob, or started on the job screen. rideToArrival feeds three fixes
 * before pressing Arrived. The final asserts read what the server stored for the order.
 */
package com.mellabex.driverslibrary.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mellabex.driverslibrary.CurrentJobDetailsActivity;
import com.mellabex.driverslibrary.DisplayRouteActivity;
import com.mellabex.driverslibrary.HomeActivity;
import com.mellabex.driverslibrary.PaymentSummaryActivity;
import com.mellabex.driverslibrary.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.DispatchServer;

public class PaymentSummaryTest extends JobTest {

    @Test
    public void aFixedJobShowsItsPriceAndEndsBackHome() throws Exception {
        // Same date as 101, so order 102 is the next job that assertNextJobOpensToStart expects.
        server.orders.get(102).json.put("date", server.orders.get(101).json.get("date"));
        // Resuming at status 70 goes straight on to the payment screen.
        PaymentSummaryActivity pay = next(resumeJob(70), PaymentSummaryActivity.class);
        assertEquals("£ 58.50", text(pay, R.id.payment_summary_total_fare_tv));
        assertEquals("(Cash)", text(pay, R.id.payment_summary_payment_type_tv));
        pay.findViewById(R.id.payment_summary_complete_transaction_b).performClick();
        HomeActivity back = next(pay, HomeActivity.class);
        assertTrue(server.orders.get(101).ended);
        assertNextJobOpensToStart(back);
    }

    @Test
    public void aJobStartedOnItsScreenIsPricedFromItsFirstFixOnBoard() throws Exception {
        metered();
        CurrentJobDetailsActivity job = openJob();
        // Start, then status3 (sent as 60), puts the running job on board, so the following fixes
        // count. The distance must match the resumed case in the metered test, 2.58 km.
        job.findViewById(R.id.start).performClick();
        CurrentJobDetailsActivity running = next(job, CurrentJobDetailsActivity.class);
        running.findViewById(R.id.status3).performClick();
        waitFor(() -> server.driver("driver1").status == 60);
        assertEquals("2.58 km", text(rideToArrival(running), R.id.payment_summary_dist_tv));
    }

    /** With the passenger on board, three fixes 2.58 km apart, then Arrived: the payment screen once it has the distance. */
    PaymentSummaryActivity rideToArrival(CurrentJobDetailsActivity job) {
        // Each locate waits until the app has saved the point, so all three fixes are recorded
        // before Arrived is pressed.
        locate(51.5308, -0.1238);
        locate(51.52, -0.13);
        locate(51.51, -0.14);
        job.findViewById(R.id.status3).performClick();
        PaymentSummaryActivity pay = next(job, PaymentSummaryActivity.class);
        // The distance text is filled in after the screen opens, so it is waited for rather than
        // read at once.
        waitFor(() -> text(pay, R.id.payment_summary_dist_tv).length() > 0);
        return pay;
    }

    @Test
    public void aMeteredFareIsPricedFromTheWayPointsWithParkingAddedAndTheRouteShown() throws Exception {
        metered();
        PaymentSummaryActivity pay = rideToArrival(resumeJob(60));
        assertEquals("2.58 km", text(pay, R.id.payment_summary_dist_tv));
        double fare = server.orders.get(101).fare.getDouble("mainOperatorPrice");
        // The expected figure treats 102's rates as 3.0 plus 1.5 per km: 3.0 + 2.58 × 1.5 = 6.87.
        // The 0.31 tolerance allows the server's figure to differ from that line.
        assertEquals(3.0 + 2.58 * 1.5, fare, 0.31);
        // The base fare on screen must be the server's mainOperatorPrice, formatted to two
        // decimals after the pound sign.
        assertEquals(String.format("£ %.2f", fare), text(pay, R.id.payment_summary_basefare_tv));

        pay.findViewById(R.id.payment_summary_parking_and_tolls_tv).performClick();
        AlertDialog parking = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(parking).getView()).setText("2.5");
        parking.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.format("£ %.2f", fare + 2.5).equals(text(pay, R.id.payment_summary_total_fare_tv)));

        pay.findViewById(R.id.showRoutesB).performClick();
        DisplayRouteActivity route = next(pay, DisplayRouteActivity.class);
        MapboxMap map = map(route, R.id.mapview);
        waitFor(() -> map.getMarkers().size() == 3);
        // The route camera centres on the midpoint of the first and last fix latitudes, (51.5308 +
        // 51.51) / 2 = 51.5204.
        assertEquals((51.5308 + 51.51) / 2, map.getCameraPosition().target.getLatitude(), 1e-4);
        assertTrue("zoom " + map.getCameraPosition().zoom, map.getCameraPosition().zoom > 10);

        pay.findViewById(R.id.payment_summary_complete_transaction_b).performClick();
        next(pay, HomeActivity.class);
        JSONObject prices = server.orders.get(101).prices;
        // The parking charge reaches the server as the string typed, and the base price goes back
        // unchanged from what the server computed.
        assertEquals("2.5", prices.getString("additionalParkingCharge"));
        assertEquals(fare, prices.getDouble("mainOperatorPrice"), 1e-9);
        assertTrue(server.orders.get(101).ended);
    }

    @Test
    public void aMeteredJobWithoutRatesOpensAndAPriceUpdateThatFailsSaysSo() throws Exception {
        server.orders.get(101).json.put("fareType", "metered");
        PaymentSummaryActivity pay = next(resumeJob(70), PaymentSummaryActivity.class);
        // Without meteredPricing the price request fails, and the app shows this toast but keeps
        // the screen open.
        waitFor(() -> "ERROR : computeMeteredPrice failed".equals(ShadowToast.getTextOfLatestToast()));
        server.orders.remove(101);
        pay.findViewById(R.id.payment_summary_complete_transaction_b).performClick();
        waitFor(() -> pay.getString(R.string.error_retry).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed completion the progress bar is hidden again, leaving the button usable
        // for a retry.
        assertEquals(View.GONE, pay.findViewById(R.id.payment_summary_progressPB).getVisibility());
    }

    @Test
    public void whatTheServerRefusesCanBeRetriedAndACardJobTurnsToCash() throws Exception {
        metered();
        // A card payment type is what turns the failed completion below into the card error dialog
        // instead of a plain retry.
        server.orders.get(101).json.put("paymentType", new JSONObject().put("shortDescription", "Card"));
        PaymentSummaryActivity pay = next(resumeJob(70), PaymentSummaryActivity.class);
        View prompt = pay.findViewById(R.id.payment_summary_actual_destination_rl);
        // The actual-destination prompt appears on its own after the screen loads, so the test
        // waits for it.
        waitFor(() -> prompt.getVisibility() == View.VISIBLE);
        assertTrue(text(pay, R.id.payment_summary_actual_destination_address_tv).contains("Great Russell Street"));

        // With the order removed, both the destination save and completion fail; the prompt stays
        // visible after the failed save.
        DispatchServer.Job order = server.orders.remove(101);
        pay.findViewById(R.id.payment_summary_actual_destination_save_destination_b).performClick();
        waitFor(() -> pay.getString(R.string.error_retry).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, prompt.getVisibility());
        pay.findViewById(R.id.payment_summary_complete_transaction_b).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(pay.getString(R.string.card_payment_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        server.orders.put(101, order);
        // With the order back, accepting the dialog switches payment to cash: lowercase "cash" on
        // the server, "(Cash)" on screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "(Cash)".equals(text(pay, R.id.payment_summary_payment_type_tv)));
        assertEquals("cash", order.json.getJSONObject("paymentType").getString("shortDescription"));
        pay.findViewById(R.id.payment_summary_actual_destination_save_destination_b).performClick();
        waitFor(() -> pay.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals("Great Russell Street", order.json.getJSONObject("destination").getString("address"));
        assertTrue(text(pay, R.id.payment_summary_destination_tv).contains("Great Russell Street"));
    }

    /**
     * This file has no static import of Shadows.shadowOf, so this helper gives the
     * ShadowAlertDialog used for getView and getMessage.
     */
    static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
