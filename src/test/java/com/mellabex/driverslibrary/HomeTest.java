/*
 * Tests the home screen reached with loginToHome. It covers the status button, refused sessions
 * leading back to login, the order card's error and retry, the buttons that open other screens and
 * the map, callback requests, logout, the update prompt, the permission requests and the terms
 * screen. Tests make the server refuse or vanish by changing the DispatchServer's driver record or
 * latestAppVersion, or the app's api_url preference, and then check what the app shows. answerYes
 * and started wait on dialogs and started activities.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.widget.DriverService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

    /** Waits for the alert dialog with this message and presses its first button. */
    static void answerYes(String message) {
        // Waits until the latest dialog has this message, so a dialog left open from the step
        // before is not answered. The "" prefix turns a null message into "null" instead of
        // throwing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(
                "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The next activity the screen started. */
    static Intent started(android.app.Activity from) {
        Intent[] intent = new Intent[1];
        // Takes the next started activity of any class; next() in AppTest instead skips until the
        // class matches.
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return intent[0];
    }

    @Test
    public void theStatusButtonMakesTheDriverAvailableOnTheServer() {
        HomeActivity home = loginToHome();
        // Waits for the first status, which home sends by itself, so statuses.get(1) below is the
        // one the click sent.
        waitFor(() -> server.driver("driver1").statuses.size() > 0);
        home.findViewById(R.id.status).performClick();
        waitFor(() -> server.driver("driver1").status == 10);
        assertEquals(home.getString(R.string.h_status_avail), text(home, R.id.status));
        assertTrue(server.driver("driver1").statuses.get(1).optBoolean("driverInitiated"));
    }

    /** 403: the vehicle session was replaced; 401: the credentials no longer hold. */
    @Test
    public void aSessionTheServerRefusesEndsInTheSessionDialogAndTheLoginScreen() {
        // Two passes on fresh logins. For 403 the server's vehicle session id is moved away from
        // the one the app holds; for 401 the password is changed.
        for (int refusal : new int[] {403, 401}) {
            HomeActivity home = loginToHome();
            waitFor(() -> server.driver("driver1").statuses.size() > 0);
            if (refusal == 403) {
                server.driver("driver1").vehicleOnRoadId += 100;
            } else {
                server.driver("driver1").password = "changed";
            }
            home.findViewById(R.id.status).performClick();
            // Waits for a showing dialog that has an errorContent view, so that other dialogs do
            // not match.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.errorContent) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(home.getString(R.string.err_session),
                    ((TextView) dialog.findViewById(R.id.errorContent)).getText().toString());
            dialog.findViewById(R.id.ok).performClick();
            assertEquals(LoginActivity.class.getName(), started(home).getComponent().getClassName());
            assertFalse(SharedPrefsData.isUserLoggedIn());
            assertTrue(home.isFinishing());
            // Restores the password so the next pass can log in again.
            server.driver("driver1").password = "secret";
        }
    }

    @Test
    public void theOrderCardShowsTheErrorWhenTheServerIsGoneAndATapFetchesAgain() {
        HomeActivity home = loginToHome();
        // Waits until the order card shows the first order's pickup address.
        waitFor(() -> text(home, R.id.orderPickupAddress).contains("Euston Road"));
        // Points the API at a loopback port where the test expects no server; commit() makes the
        // click below use it.
        MyApp.app.getMyPrefs().edit().putString("api_url", "http://127.0.0.1:1/").commit();
        home.findViewById(R.id.status).performClick();
        waitFor(() -> text(home, R.id.orderMessage).equals(home.getString(R.string.h_noorders_error)));
        // While the error message shows, the card's order layout is hidden.
        assertFalse(home.findViewById(R.id.orderLL).isShown());

        MyApp.app.getMyPrefs().edit().putString("api_url", server.url()).commit();
        // Tapping the whole card fetches again, now from the restored URL.
        home.findViewById(R.id.orderOverallLL).performClick();
        waitFor(() -> home.findViewById(R.id.orderLL).isShown());
        assertTrue(text(home, R.id.orderPickupAddress).contains("Euston Road"));
    }

    @Test
    public void theButtonsOpenOrdersPrebookedProfileAndTheMap() {
        HomeActivity home = loginToHome();
        // Parallel arrays: buttons[i] must start screens[i].
        Class<?>[] screens = {OrdersActivity.class, PrebookedActivity.class, DriverInfoActivity.class};
        int[] buttons = {R.id.orders, R.id.prebooked, R.id.profile};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(home).getComponent().getClassName());
        }
        home.findViewById(R.id.map).performClick();
        Intent map = started(home);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getData().toString().startsWith("geo:"));
    }

    @Test
    public void aCallbackRequestReachesTheServerAndARefusalIsNotShownAsSuccess() {
        HomeActivity home = loginToHome();
        home.findViewById(R.id.callback).performClick();
        // Two dialogs: the confirmation, then the result; after both, the server has counted one
        // callback.
        answerYes(home.getString(R.string.request_callback));
        answerYes(home.getString(R.string.request_callback_success));
        assertEquals(1, server.driver("driver1").callbacks);

        // With the password changed the server refuses, so the app shows error_retry instead of
        // success and the count stays at 1.
        server.driver("driver1").password = "changed";
        home.findViewById(R.id.callback).performClick();
        answerYes(home.getString(R.string.request_callback));
        answerYes(home.getString(R.string.error_retry));
        assertEquals(1, server.driver("driver1").callbacks);
    }

    @Test
    public void logoutEndsTheSessionSendsTheEventLogAndStopsTheService() {
        HomeActivity home = loginToHome();
        home.findViewById(R.id.logOut).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the screen to finish and for the server to receive the event log.
        waitFor(() -> home.isFinishing() && server.driver("driver1").events.size() > 0);
        assertEquals(0, server.driver("driver1").vehicleOnRoadId);
        assertFalse(SharedPrefsData.isUserLoggedIn());
        // getNextStoppedService removes each intent it returns, so the wait passes once a
        // DriverService stop is among them.
        waitFor(() -> {
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            return stopped != null && stopped.getComponent().getClassName().equals(DriverService.class.getName());
        });
    }

    @Test
    public void aNewerVersionPromptsTheUpdateAndTheNextStartOpensTheStoreScreen() {
        // The server reports version 2, which the test expects to exceed the installed version, so
        // home shows the update prompt.
        server.latestAppVersion = 2;
        HomeActivity home = loginToHome();
        answerYes(home.getString(R.string.h_update));
        assertTrue(started(home).getData().toString().contains("details?id="));

        // A new launch goes from login to home to AppUpdate without typing credentials, because
        // the session from the first login is kept.
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppUpdate update = next(next(start, HomeActivity.class), AppUpdate.class);
        update.findViewById(R.id.btn_install).performClick();
        assertEquals("market://details?id=" + update.getPackageName(),
                started(update).getData().toString());
        assertTrue(update.isFinishing());
    }

    /**
     * On a fresh install the system answers a request made while another is pending with empty arrays: the
     * call permissions go in one request, and location waits for the next resume.
     */
    @Test
    public void aCancelledLocationRequestWaitsForTheNextResumeButADenialAsksAgainUntilRefusedForGood() {
        // Coarse location stays granted from the setup; fine location, contacts and call phone are
        // denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        HomeActivity home = loginToHome();
        // The first started activity is the system permission screen, asking for contacts and call
        // phone in one request.
        Intent shown = started(home);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shown.getAction());
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE},
                shown.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Location was requested separately; getLastRequestedPermission holds the most recent
        // requestPermissions call.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Empty arrays, as for a cancelled request: no new request is made, so the last request is
        // still the same object.
        home.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
        // With a rationale to show, a denial must lead to a new request.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowActivity.PermissionsRequest again = shadowOf(home).getLastRequestedPermission();
        assertNotSame(asked, again);
        // "Don't ask again": the system would refuse each request at once.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        home.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Denied without a rationale, the app does not request again.
        assertSame(again, shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void theTermsAreLeftOnlyByAcceptingThem() {
        // Back is ignored; only the accept button stores acceptance and finishes the screen.
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        terms.onBackPressed();
        assertFalse(terms.isFinishing());
        terms.findViewById(R.id.terms_and_conditionsB).performClick();
        assertTrue(SharedPrefsData.isTermsAndConditionsAccepted());
        assertTrue(terms.isFinishing());
    }
}
