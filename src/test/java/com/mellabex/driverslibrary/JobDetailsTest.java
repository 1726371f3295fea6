/*
 * Tests the job details screen, reached by tapping an order in the orders list with OrdersTest's
 * helpers. It covers the order's shown fields, starting a job into the running job screen, orders
 * passed through Parcels, closing on an intent without an order, planned and past jobs without a
 * start button, and the outcomes of a failed start. details taps the list at a position and builds
 * the screen that the tap started. In the server's seed, position 0 is order 101 and position 2 is
 * a planned metered order with a flat in its address.
 */
package com.mellabex.driverslibrary;

import static com.mellabex.driverslibrary.OrdersTest.dialogWith;
import static com.mellabex.driverslibrary.OrdersTest.orders;
import static com.mellabex.driverslibrary.OrdersTest.click;
import static com.mellabex.driverslibrary.OrdersTest.reloaded;
import static com.mellabex.driverslibrary.OrdersTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.DispatchServer;

public class JobDetailsTest extends AppTest {

    JobDetailsActivity details(OrdersActivity orders, int position) {
        tap(orders.findViewById(R.id.listOrders), position);
        return next(orders, JobDetailsActivity.class);
    }

    @Test
    public void theDriverStartsAJobFromItsDetailsAndGetsTheRunningJobScreen() {
        JobDetailsActivity details = details(orders(loginToHome()), 0);
        assertEquals("King's Cross Station  Euston Road, London N1C 4QP", text(details, R.id.from));
        assertEquals("Heathrow Terminal 5  Wallis Road, London TW6 2GA", text(details, R.id.to));
        // The texts are joined with spaces: 2 passengers, 2 large and 1 small luggage, flight
        // BA123, and the price text "Cash £ 58.50".
        assertEquals("2 2 1 BA123 Cash £ 58.50", text(details, R.id.passenger) + " " + text(details, R.id.largeluggage) + " "
                + text(details, R.id.smallluggage) + " " + text(details, R.id.flight) + " " + text(details, R.id.price));
        assertEquals("Meet at the main entrance", text(details, R.id.comments));

        details.findViewById(R.id.start).performClick();
        CurrentJobDetailsActivity job = next(details, CurrentJobDetailsActivity.class);
        // Starting sets the order's statusId on the server to 2 and stores 101 as the current job.
        assertEquals(2, server.orders.get(101).json.optInt("statusId"));
        assertEquals(101, SharedPrefsData.getCurrentJob());
        assertTrue(text(job, R.id.from).contains("King's Cross"));
        assertEquals("On the way / At pickup / Passenger on board", footer(job));
    }

    @Test
    public void anOrdersAddressDetailsSurviveTheParcelOfTheIntentThatHandsItOn() {
        OrdersActivity orders = orders(loginToHome());
        tap(orders.findViewById(R.id.listOrders), 2);
        // Writes the started intent into a Parcel and reads it back, so the order reaches the
        // screen rebuilt from the Parcel, as it would across processes.
        Parcel parcel = Parcel.obtain();
        shadowOf(orders).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent handed = Intent.CREATOR.createFromParcel(parcel);
        // The extras need Order's class loader to unparcel the Order they hold.
        handed.setExtrasClassLoader(Order.class.getClassLoader());
        JobDetailsActivity details = Robolectric.buildActivity(JobDetailsActivity.class, handed).setup().get();
        assertTrue(text(details, R.id.from), text(details, R.id.from).contains("Flat B"));
    }

    @Test
    public void detailsHandedSomethingElseThanAnOrderClose() {
        // The order extra is a Bundle, not an Order, so the screen must finish at once.
        JobDetailsActivity details = Robolectric.buildActivity(JobDetailsActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), JobDetailsActivity.class).putExtra("order", new Bundle())).setup().get();
        assertTrue(details.isFinishing());
    }

    @Test
    public void anOrderWithoutADateGoesThroughAParcelToo() throws Exception {
        // Only the id is set, so the date is null and the Parcel must carry that null through.
        Order order = new Order();
        order.fromJson(new JSONObject("{\"id\": 7}"));
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Order handed = Order.CREATOR.createFromParcel(parcel);
        assertEquals(7, handed.getId());
        assertNull(handed.getDate());
    }

    @Test
    public void plannedAndPastJobsShowNoStartAndAMeteredJobShowsItsRates() {
        OrdersActivity orders = orders(loginToHome());
        JobDetailsActivity planned = details(orders, 2);
        assertEquals(planned.getString(R.string.jd_planned), text(planned, R.id.title));
        assertEquals(View.GONE, planned.findViewById(R.id.start).getVisibility());
        assertEquals(View.VISIBLE, planned.findViewById(R.id.metered_fare_ll).getVisibility());
        // The per-km price and its unit join with no space, for example "£ 1.50" and "/km" give "£
        // 1.50/km".
        assertEquals("£ 3.00 £ 1.50/km £ 0.30 Card", text(planned, R.id.pickupPriceTV) + " " + text(planned, R.id.perKmPriceTV)
                + text(planned, R.id.perDistanceDistanceUnitTV) + " " + text(planned, R.id.perMinPriceTV) + " " + text(planned, R.id.price));

        // After the past tab is loaded, position 0 is a past job.
        reloaded(orders, click(orders, R.id.pastTab));
        JobDetailsActivity past = details(orders, 0);
        assertEquals(past.getString(R.string.jd_past), text(past, R.id.title));
        assertEquals(View.GONE, past.findViewById(R.id.start).getVisibility());
    }

    static void confirm(Activity screen, int message) {
        // The OK button is found through the root of the content view, since the dialog itself is
        // not kept here.
        TextView content = dialogWith(R.id.errorContent).findViewById(R.id.errorContent);
        assertEquals(screen.getString(message), content.getText().toString());
        ((View) content.getParent()).getRootView().findViewById(R.id.ok).performClick();
    }

    @Test
    public void aFailedStartStaysARefusedOneLeadsHomeAndAnEndedSessionToTheLogin() {
        JobDetailsActivity details = details(orders(loginToHome()), 0);
        // With order 101 removed, the start fails with an error_retry toast and the screen stays
        // open.
        DispatchServer.Job order = server.orders.remove(101);
        details.findViewById(R.id.start).performClick();
        waitFor(() -> details.getString(R.string.error_retry).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(details.isFinishing());

        // The order is restored but marked ended. The start is refused with err_403general, the
        // vehicle status returns to 10, the current job is cleared to -1, and home opens.
        server.orders.put(101, order);
        server.orders.get(101).ended = true;
        details.findViewById(R.id.start).performClick();
        confirm(details, R.string.err_403general);
        assertEquals(10, SharedPrefsData.getVehicleStatus());
        assertEquals(-1, SharedPrefsData.getCurrentJob());
        next(details, HomeActivity.class);

        // A changed password ends the session: the app shows err_session and then the login
        // screen.
        server.driver("driver1").password = "changed";
        details.findViewById(R.id.start).performClick();
        confirm(details, R.string.err_session);
        next(details, LoginActivity.class);
    }
}
