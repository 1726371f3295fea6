/*
 * Checks the prebooked jobs screen, whose category filter, date picker and place search reload the
 * list through the OrdersTest helpers, and checks that a tapped job can be requested. prebooked
 * first gives the location listener a fix near Paddington, because the list is ordered by distance
 * from the driver's place. The last two tests exercise DialogUtils' date and time picker and
 * UbiTimePicker directly.
 */
package com.mellabex.driverslibrary;

import static com.mellabex.driverslibrary.OrdersTest.opened;
import static com.mellabex.driverslibrary.OrdersTest.reloaded;
import static com.mellabex.driverslibrary.OrdersTest.rows;
import static com.mellabex.driverslibrary.OrdersTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.DialogResponseHandlerInterface;
import com.mellabex.driverslibrary.location.VehicleLocationListenerV2;
import com.mellabex.driverslibrary.utils.DialogUtils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PrebookedTest extends AppTest {

    /** The driver near Paddington, on the prebooked jobs screen once its first list is shown. */
    PrebookedActivity prebooked() {
        HomeActivity home = loginToHome();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5160);
        fix.setLongitude(-0.1760);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The screen is opened only once the fused listener holds the fix, so its first search has
        // a place.
        waitFor(() -> VehicleLocationListenerV2.getInstance(home, null).getLastKnownLocation() != null);
        home.findViewById(R.id.prebooked).performClick();
        PrebookedActivity prebooked = next(home, PrebookedActivity.class);
        // The first list loads asynchronously, and the rows stay empty until it arrives.
        waitFor(() -> !rows(prebooked.findViewById(R.id.listOrders)).isEmpty());
        return prebooked;
    }

    @Test
    public void theDriverTakesAPrebookedJobInHisVehiclesCategory() {
        PrebookedActivity prebooked = prebooked();
        GridView categories = prebooked.findViewById(R.id.b_newbooking_vehicleSelector_twv);
        assertEquals(2, categories.getAdapter().getCount());
        assertEquals("Saloon", ((TextView) categories.getAdapter().getView(0, null, categories)
                .findViewById(R.id.vehicle_selector_category_name_tv)).getText());
        ListView list = prebooked.findViewById(R.id.listOrders);
        // Only order 104 is listed, for tomorrow, with an empty badge.
        assertTrue(rows(list), rows(list).matches("Tomorrow, \\d\\d:\\d\\d \\| Tower of London  Tower Hill EC3N 4AB"
                + " \\| Gatwick North Terminal  Perimeter Road North RH6 0PJ \\| £ 85.00 \\| \n"));

        tap(list, 0);
        CurrentJobDetailsActivity job = next(prebooked, CurrentJobDetailsActivity.class);
        job.findViewById(R.id.request).performClick();
        // Requesting sets a driver on order 104 on the server: the logged-in driver, id 7.
        waitFor(() -> server.orders.get(104).json.has("driver"));
        assertEquals(7, server.orders.get(104).json.optJSONObject("driver").optInt("id"));
    }

    @Test
    public void theCategoryAndTheDatePickedFilterTheList() {
        PrebookedActivity prebooked = prebooked();
        GridView categories = prebooked.findViewById(R.id.b_newbooking_vehicleSelector_twv);
        Runnable saloon = () -> categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        // The first click on Saloon leaves no jobs, and a second click on the same category brings
        // Tower of London back, so clicking the chosen category undoes the filter.
        assertEquals(prebooked.getString(R.string.o_future_none), reloaded(prebooked, saloon));
        assertTrue(reloaded(prebooked, saloon).contains("Tower of London"));

        prebooked.findViewById(R.id.dateLL).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((UbiDatePicker) picker.findViewById(R.id.b_timerpicker_datepicker)).setValue(2);
        UbiTimePicker time = picker.findViewById(R.id.b_timerpicker_timerpicker);
        time.setCurrentHour(0);
        time.setCurrentMinute(0);
        assertEquals(prebooked.getString(R.string.o_future_none),
                reloaded(prebooked, () -> picker.findViewById(R.id.yes).performClick()));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 2);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        // The date label shows the picked day at midnight, which the h:mm a pattern writes as
        // 12:00 AM.
        assertEquals(new SimpleDateFormat("dd MMM yyyy h:mm a").format(day.getTime()), text(prebooked, R.id.dateTV));
    }

    @Test
    public void aFailedReloadLeavesTheShownJobsToBeOpened() {
        PrebookedActivity prebooked = prebooked();
        GridView categories = prebooked.findViewById(R.id.b_newbooking_vehicleSelector_twv);
        server.driver("driver1").password = "changed";
        // The reload fails because of the changed server password, but it must still close its
        // progress dialog for reloaded to return.
        reloaded(prebooked, () -> categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1));
        tap(prebooked.findViewById(R.id.listOrders), 0);
        // The rows shown before the failure still open order 104.
        assertEquals(104, opened(prebooked, CurrentJobDetailsActivity.class).getId());
    }

    @Test
    public void thePlacePickedForTheSearchPutsTheNearestJobsFirst() {
        // With no driver and no vehicle, order 103 from Paddington appears among the prebooked
        // jobs.
        server.orders.get(103).json.remove("driver");
        server.orders.get(103).vehicleId = null;
        PrebookedActivity prebooked = prebooked();
        String[] near = rows(prebooked.findViewById(R.id.listOrders)).split("\n");
        assertTrue(near[0], near[0].contains("Paddington Station"));
        assertTrue(near[1], near[1].contains("Tower of London"));

        prebooked.findViewById(R.id.locationLL).performClick();
        // The request is peeked rather than taken, so next can still find the search screen and
        // the result can later be delivered against this intent.
        Intent pick = shadowOf(prebooked).peekNextStartedActivityForResult().intent;
        SetDestinationActivity search = next(prebooked, SetDestinationActivity.class);
        ((EditText) search.findViewById(R.id.searchInputET)).setText("Tower");
        // A second of looper time lets the search started by the typed text run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView places = search.findViewById(R.id.toAddressLV);
        waitFor(() -> places.getAdapter().getCount() > 0);
        tap(places, 0);
        // Handing the search screen's result back to the prebooked screen sets the place and
        // reloads the list, now ordered from the Tower.
        String[] picked = reloaded(prebooked, () -> shadowOf(prebooked).receiveResult(pick, Activity.RESULT_OK,
                shadowOf(search).getResultIntent())).split("\n");
        assertTrue(text(prebooked, R.id.locationTV), text(prebooked, R.id.locationTV).contains("Tower of London"));
        assertTrue(picked[0], picked[0].contains("Tower of London"));
        assertTrue(picked[1], picked[1].contains("Paddington Station"));
    }

    @Test
    public void thePickerOpensOnTheLocalDayOfTheTimeGivenAndConfirmsThatDay() {
        TimeZone zone = TimeZone.getDefault();
        // At GMT+13 the local day often differs from the UTC day, so the picker must work on the
        // local day.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+13:00"));
        try {
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            Calendar[] picked = new Calendar[1];
            // 2 and 1430 minutes give 00:02 and 23:50 tomorrow, the two ends of the local day.
            for (int minutes : new int[] {2, 23 * 60 + 50}) {
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                tomorrow.set(Calendar.HOUR_OF_DAY, 0);
                tomorrow.set(Calendar.MINUTE, minutes);
                DialogUtils.showDateTimerPicker(tomorrow.getTime(), 0, true, screen, new DialogResponseHandlerInterface() {
                    public void onConfirmationSelection(Object item) {
                        picked[0] = (Calendar) item;
                    }

                    public void onCancellationSelection() {
                    }
                });
                Dialog picker = ShadowDialog.getLatestDialog();
                // The picker opens on index 1, tomorrow's date.
                assertEquals(1, ((UbiDatePicker) picker.findViewById(R.id.b_timerpicker_datepicker)).getValue());
                picker.findViewById(R.id.yes).performClick();
                assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), picked[0].get(Calendar.DAY_OF_YEAR));
                // The time rounds down to five minutes and adds five: 2 gives 5 (00:05) and 1430
                // gives 1435 (23:55), both still tomorrow.
                assertEquals(minutes / 5 * 5 + 5, picked[0].get(Calendar.HOUR_OF_DAY) * 60 + picked[0].get(Calendar.MINUTE));
            }
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            DialogUtils.showDateTimerPicker(yesterday.getTime(), 0, true, screen, null);
            // A time already past opens the picker on index 0.
            assertEquals(0, ((UbiDatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.b_timerpicker_datepicker)).getValue());
        } finally {
            // The default time zone is global, so it is put back even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aTimePickerWithoutFiveMinuteStepsKeepsTheMinuteItIsGiven() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        UbiTimePicker clock = new UbiTimePicker(screen,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.timePickerMode, "clock").build());
        Calendar time = Calendar.getInstance();
        time.set(Calendar.MINUTE, 17);
        clock.setTime(time.getTime());
        assertEquals(17, clock.getCurrentSelectedMinute());
    }
}
