/*
 * Drives the orders list screen from login and home against the fake server, covering the upcoming
 * and past tabs, failed reloads, and resuming or ending an unfinished job. The static helpers read
 * list rows, wait for started screens and dialogs, and run a change that reloads the list;
 * PrebookedTest uses them too. A reload is always judged after its progress dialog has closed.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.utils.CommonUtils;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class OrdersTest extends AppTest {

    /** The rows' texts as shown, one "date | pickup | destination | price | badge" line each. */
    static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // A null adapter yields no rows, and each row is built fresh with no view to reuse.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[] {R.id.date, R.id.fromAddress, R.id.toAddress, R.id.price, R.id.status}) {
                // The status badge ends the line; an empty badge leaves the line ending in "| "
                // before the newline, which the patterns below expect.
                rows.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.status ? "\n" : " | ");
            }
        }
        return rows.toString();
    }

    static void tap(ListView list, int position) {
        // The row view, position and id are passed as the list would pass them on a real tap, with
        // the id equal to the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The order handed to the next started screen of that type. */
    static Order opened(Activity from, Class<?> type) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes each intent off the queue, so screens of other types
        // started meanwhile are passed over and lost.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(type.getName()));
        return started[0].getParcelableExtra("order");
    }

    static Dialog dialogWith(int textId) {
        // The wait lasts until the latest dialog is showing and holds the given view, since
        // another dialog may be on top at first.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(textId) != null);
        return ShadowDialog.getLatestDialog();
    }

    static OrdersActivity orders(HomeActivity home) {
        home.findViewById(R.id.orders).performClick();
        OrdersActivity orders = next(home, OrdersActivity.class);
        // A null adapter means the first load has not finished yet.
        waitFor(() -> ((ListView) orders.findViewById(R.id.listOrders)).getAdapter() != null);
        return orders;
    }

    /** The list's rows, or the no-orders text, once the reload that the change starts is over. */
    static String reloaded(Activity screen, Runnable change) {
        change.run();
        // The change must open a progress dialog, because the latest dialog taken here is the one
        // awaited.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        ListView list = screen.findViewById(R.id.listOrders);
        // A hidden list means the screen shows its no-orders text instead.
        return list.getVisibility() == View.VISIBLE ? rows(list) : text(screen, R.id.noOrders);
    }

    static Runnable click(Activity screen, int id) {
        return () -> screen.findViewById(id).performClick();
    }

    /** Order 101 started from its details screen and the pickup reached, in a session before; back on the upcoming list, reloaded. */
    OrdersActivity withJob101Started() {
        OrdersActivity orders = orders(loginToHome());
        tap(orders.findViewById(R.id.listOrders), 0);
        next(orders, JobDetailsActivity.class).findViewById(R.id.start).performClick();
        assertEquals(101, opened(orders, CurrentJobDetailsActivity.class).getId());
        // On the server order 101 now has last status 50 while the vehicle status is set to 20, so
        // the app sees a started job left unfinished.
        server.orders.get(101).lastStatus = 50;
        SharedPrefsData.setVehicleStatus(20);
        // Reloading the upcoming tab makes the list reflect the changed server state.
        reloaded(orders, click(orders, R.id.futureTab));
        return orders;
    }

    @Test
    public void theDriverSeesHisUpcomingAndPastOrdersAndOpensOneInTheJobDetails() {
        OrdersActivity orders = orders(loginToHome());
        ListView list = orders.findViewById(R.id.listOrders);
        String[] upcoming = rows(list).split("\n");
        // Three upcoming orders are listed: King's Cross, then Paddington, then Baker Street, each
        // with an empty badge.
        assertEquals(3, upcoming.length);
        assertTrue(upcoming[0], upcoming[0].matches("Today, \\d\\d:\\d\\d \\| King's Cross Station  Euston Road, London N1C 4QP"
                + " \\| Heathrow Terminal 5  Wallis Road, London TW6 2GA \\| £ 58.50 \\| "));
        assertTrue(upcoming[1], upcoming[1].contains("Paddington Station"));
        assertTrue(upcoming[2], upcoming[2].contains("221 Baker Street"));

        tap(list, 2);
        assertEquals(102, opened(orders, JobDetailsActivity.class).getId());

        String past = reloaded(orders, click(orders, R.id.pastTab));
        // The past tab holds one order, whose badge reads Completed.
        assertTrue(past, past.matches(".+ \\| British Museum  Great Russell Street.* \\| £ 9.50 \\| Completed\n"));
        assertEquals(orders.getString(R.string.o_past_title), text(orders, R.id.title));
    }

    @Test
    public void aServerFailureShowsTheOrdersErrorAndAnEmptyPastShowsTheNoneText() {
        OrdersActivity orders = orders(loginToHome());
        // With order 100 no longer ended the past tab is empty, so the no-orders text is returned.
        server.orders.get(100).ended = false;
        assertEquals(orders.getString(R.string.o_past_none), reloaded(orders, click(orders, R.id.pastTab)));

        // The changed server password makes the app's next request fail, which brings up the
        // orders error.
        server.driver("driver1").password = "changed";
        orders.findViewById(R.id.futureTab).performClick();
        assertEquals(orders.getString(R.string.err_orders),
                ((TextView) dialogWith(R.id.errorContent).findViewById(R.id.errorContent)).getText());
    }

    @Test
    public void aFailedReloadLeavesTheShownOrdersToBeOpened() {
        OrdersActivity orders = orders(loginToHome());
        server.driver("driver1").password = "changed";
        orders.findViewById(R.id.futureTab).performClick();
        dialogWith(R.id.errorContent).findViewById(R.id.ok).performClick();
        // After the error is dismissed, the rows loaded before still open their order.
        tap(orders.findViewById(R.id.listOrders), 2);
        assertEquals(102, opened(orders, JobDetailsActivity.class).getId());
    }

    @Test
    public void anUnfinishedJobIsResumedWithItsLastVehicleStatus() {
        OrdersActivity orders = withJob101Started();
        tap(orders.findViewById(R.id.listOrders), 0);
        Dialog resume = dialogWith(R.id.yes);
        // Last status 50 is offered as 'At pickup' in the resume message.
        assertEquals(orders.getString(R.string.h_resume_message) + " 'At pickup'.",
                ((TextView) resume.findViewById(R.id.message)).getText().toString());
        resume.findViewById(R.id.yes).performClick();
        // Resuming restores status 50 and makes 101 the current job.
        assertEquals(50, SharedPrefsData.getVehicleStatus());
        assertEquals(101, SharedPrefsData.getCurrentJob());
        CurrentJobDetailsActivity job = next(orders, CurrentJobDetailsActivity.class);
        assertTrue(((TextView) job.findViewById(R.id.from)).getText().toString().contains("King's Cross"));
    }

    @Test
    public void tappingAnotherOrderWarnsAndResumesTheUnfinishedJobOrEndsIt() {
        OrdersActivity orders = withJob101Started();
        ListView list = orders.findViewById(R.id.listOrders);
        tap(list, 1);
        // option1 resumes order 101 with its status instead of opening the tapped order.
        dialogWith(R.id.option1).findViewById(R.id.option1).performClick();
        assertEquals(50, SharedPrefsData.getVehicleStatus());
        assertEquals(101, opened(orders, CurrentJobDetailsActivity.class).getId());

        // Status 20 is set again to restore the state before the first tap, so the warning appears
        // once more.
        SharedPrefsData.setVehicleStatus(20);
        tap(list, 1);
        // option2 ends 101 on the server and opens the tapped order, 103.
        dialogWith(R.id.option2).findViewById(R.id.option2).performClick();
        assertEquals(103, opened(orders, CurrentJobDetailsActivity.class).getId());
        assertTrue(server.orders.get(101).ended);
    }

    @Test
    public void theSameDayOrTheNextInAnotherYearIsNeitherTodayNorTomorrow() {
        Calendar date = Calendar.getInstance();
        int today = date.get(Calendar.DAY_OF_YEAR);
        // A year ahead, the same day of year and the next must show the full date rather than
        // Today or Tomorrow, so a check on the day of year alone would fail here.
        date.add(Calendar.YEAR, 1);
        for (int day : new int[] {today, today + 1}) {
            date.set(Calendar.DAY_OF_YEAR, day);
            String shown = CommonUtils.formatDate(date.getTime(), RuntimeEnvironment.getApplication());
            assertTrue(shown, shown.matches("\\w+ " + date.get(Calendar.DAY_OF_MONTH) + " \\w+, \\d\\d:\\d\\d"));
        }
    }
}
