/*
 * Logs the seeded driver1 in through the login and vehicle screens against the fake server and
 * checks both sides: what the home screen shows and what the server recorded.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.mellabex.driverslibrary.utils.SharedPrefsData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginToHomeTest extends AppTest {

    @Test
    public void theSeedDriverLogsInChoosesAVehicleAndSeesHisStatusAndNextOrder() {
        VehicleActivity vehicles = next(login("driver1", "secret"), VehicleActivity.class);
        // Two vehicles are offered and the preselected one is taken by just pressing next; the
        // server then records vehicle 3.
        assertEquals(2, ((Spinner) vehicles.findViewById(R.id.spinner1)).getCount());
        vehicles.findViewById(R.id.btn_next).performClick();
        HomeActivity home = next(vehicles, HomeActivity.class);

        assertTrue(SharedPrefsData.isUserLoggedIn());
        assertEquals("3", server.driver("driver1").vehicleId);
        assertEquals(home.getString(R.string.h_status_notavail),
                ((TextView) home.findViewById(R.id.status)).getText().toString());
        waitFor(() -> ((TextView) home.findViewById(R.id.orderPickupAddress)).getText().toString()
                .contains("Euston Road"));
        // The status is read only after at least one status report has reached the server; its
        // value is then 20.
        waitFor(() -> server.driver("driver1").statuses.size() > 0);
        assertEquals(20, server.driver("driver1").status);
    }

    @Test
    public void aPasswordWithAnAccentLogsInToo() {
        // The server's password is changed too, so the accented text must pass unchanged from the
        // form to the server.
        server.driver("driver1").password = "sécret";
        next(login("driver1", "sécret"), VehicleActivity.class);
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersText() {
        login("driver1", "wrong");
        // The dialog is awaited until it holds the error view, as the latest dialog may at first
        // be another one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.errorContent) != null);
        assertEquals("Wrong username or password", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.errorContent)).getText().toString());
        assertFalse(SharedPrefsData.isUserLoggedIn());
    }
}
