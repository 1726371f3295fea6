/*
 * Covers ending a resumed job as a no-show. confirmNoShow presses the first button and confirms
 * the recap dialog, and the tests check the stub server's order flags, the saved current job and
 * where the app navigates. The second test repeats the same confirmation three times: first with
 * the order missing on the server, then with the order assigned to another driver, then with the
 * password changed.
 */
package com.mellabex.driverslibrary.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellabex.driverslibrary.CurrentJobDetailsActivity;
import com.mellabex.driverslibrary.HomeActivity;
import com.mellabex.driverslibrary.LoginActivity;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.views.JobRecapDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.DispatchServer;

public class NoShowTest extends JobTest {

    /** At the pickup the first button reads "no show" and opens the recap; confirming it ends the job. */
    static void confirmNoShow(CurrentJobDetailsActivity job) {
        assertEquals(job.getString(R.string.cjd_noshow), text(job, R.id.status1));
        job.findViewById(R.id.status1).performClick();
        JobRecapDialog recap = (JobRecapDialog) ShadowDialog.getLatestDialog();
        assertEquals(job.getString(R.string.cjr_noshow), text(recap, R.id.confirm));
        recap.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void aPassengerWhoDoesNotComeEndsTheJobAsANoShow() throws Exception {
        // Giving order 102 the same date as 101 keeps it due soon enough to appear as the next job
        // on the home screen.
        server.orders.get(102).json.put("date", server.orders.get(101).json.get("date"));
        // A last status of 50 resumes the job at the pickup, where the first button offers no
        // show.
        CurrentJobDetailsActivity job = resumeJob(50);
        confirmNoShow(job);
        HomeActivity back = next(job, HomeActivity.class);
        assertTrue(server.orders.get(101).ended);
        assertTrue(server.orders.get(101).noShow);
        assertTrue(job.isFinishing());
        assertNextJobOpensToStart(back);
    }

    @Test
    public void aFailedEndStaysARefusedOneChecksTheSessionAndLogsOutWhenItIsGone() throws Exception {
        CurrentJobDetailsActivity job = resumeJob(50);
        // With the order removed the end request fails, which the app treats as retryable: a retry
        // toast, and the job screen stays open.
        DispatchServer.Job order = server.orders.remove(101);
        confirmNoShow(job);
        waitFor(() -> job.getString(R.string.error_retry).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(job.isFinishing());

        server.orders.put(101, order);
        // Driver id 8 is not the logged-in driver. The server answers with the general 403
        // message, and the app drops the current job (-1) without it being ended on the server.
        server.orders.get(101).json.put("driver", new JSONObject().put("id", 8));
        confirmNoShow(job);
        assertEquals(job.getString(R.string.err_403general), answer());
        next(job, HomeActivity.class);
        assertEquals(-1, SharedPrefsData.getCurrentJob());
        assertFalse(server.orders.get(101).ended);

        // A changed password invalidates the session, so the same action now shows the session
        // error and returns to login with the flag cleared.
        server.driver("driver1").password = "changed";
        confirmNoShow(job);
        assertEquals(job.getString(R.string.err_session), answer());
        next(job, LoginActivity.class);
        assertFalse(SharedPrefsData.isUserLoggedIn());
    }
}
