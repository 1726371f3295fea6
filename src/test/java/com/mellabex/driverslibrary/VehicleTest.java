/*
 * Drives the vehicle-choice screen that follows login. Each test logs in as driver1, then either
 * picks a vehicle or logs out, and checks what the stub server recorded and whether the saved
 * login flag was set. pickSecondVehicle is the shared setup; one test changes the server before
 * the same Next click so that it is refused.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellabex.driverslibrary.utils.SharedPrefsData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class VehicleTest extends AppTest {

    /**
     * Selects spinner position 1 and idles the main looper so the selection listener runs before
     * any button is pressed; the tests expect position 1 to be vehicle id "4".
     */
    private VehicleActivity pickSecondVehicle() {
        VehicleActivity vehicles = next(login("driver1", "secret"), VehicleActivity.class);
        ((Spinner) vehicles.findViewById(R.id.spinner1)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        return vehicles;
    }

    @Test
    public void theChosenVehicleIsSentAndTheHomeScreenFollows() {
        VehicleActivity vehicles = pickSecondVehicle();
        vehicles.findViewById(R.id.btn_next).performClick();
        next(vehicles, HomeActivity.class);
        assertEquals("4", server.driver("driver1").vehicleId);
        assertTrue(SharedPrefsData.isUserLoggedIn());
    }

    @Test
    public void aVehicleTheServerRefusesShowsTheErrorAndKeepsTheChoice() {
        VehicleActivity vehicles = pickSecondVehicle();
        // Removing "4" from the driver's vehicles after it was chosen makes the send fail while
        // the screen still holds the choice.
        server.driver("driver1").vehicles.remove("4");
        vehicles.findViewById(R.id.btn_next).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.errorContent) != null);
        assertEquals(vehicles.getString(R.string.err_sendvehicle),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.errorContent)).getText().toString());
        assertFalse(SharedPrefsData.isUserLoggedIn());
        assertFalse(vehicles.isFinishing());
    }

    @Test
    public void logoutFromTheVehicleScreenLogsOutAndGoesBack() {
        VehicleActivity vehicles = next(login("driver1", "secret"), VehicleActivity.class);
        vehicles.findViewById(R.id.logOut).performClick();
        // Confirms the logout prompt through its positive button; without this click the activity
        // would not finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(vehicles::isFinishing);
        assertFalse(SharedPrefsData.isUserLoggedIn());
    }
}
