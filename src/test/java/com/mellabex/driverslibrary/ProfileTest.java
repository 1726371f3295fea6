/*
 * Drives the driver's profile screen through the app against the test server: each test logs in,
 * opens the profile from the home screen, and checks what is shown or sent. The helpers build on
 * one another. openProfile logs in once per test and reuses that home screen, and loadedProfile
 * waits for the portrait. takePhoto and then crop play the two outside screens a photo change
 * starts, in that order. Failures are provoked by editing the server's driver record, mostly its
 * password or portrait. They are read back through errorDialog, which also closes each dialog so
 * the next one can be awaited.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.JobNotification;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.DispatchServer;

/** The driver's profile screen, opened by the home screen's Profile button. */
public class ProfileTest extends AppTest {

    /**
     * Null until the first login in a test; kept so later openProfile calls click Profile on the
     * same home screen instead of logging in again.
     */
    private HomeActivity home;

    /**
     * The server's record for the logged-in driver; tests change its fields to make the server
     * answer differently.
     */
    private DispatchServer.Driver driver() {
        return server.drivers.get(7);
    }

    private DriverInfoActivity openProfile() {
        if (home == null) {
            home = loginToHome();
        }
        home.findViewById(R.id.profile).performClick();
        return next(home, DriverInfoActivity.class);
    }

    /** The profile screen with the profile and the portrait shown. */
    private DriverInfoActivity loadedProfile() {
        DriverInfoActivity profile = openProfile();
        // The portrait arrives after the details, so a drawable in the image view means both
        // requests have been answered.
        waitFor(() -> ((ImageView) profile.findViewById(R.id.driverImage)).getDrawable() != null);
        return profile;
    }

    /**
     * Width of the bitmap in the portrait view; tests expect 16 for the server's first portrait
     * and 32 once a cropped photo has been uploaded.
     */
    private static int shownWidth(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.driverImage)).getDrawable()).getBitmap().getWidth();
    }

    /** The text of the next error dialog, which is then closed with its OK button. */
    private static String errorDialog() {
        // Waits for a dialog that is showing and holds the error text view, so that some other
        // dialog that happens to be latest is not taken.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.errorContent) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.errorContent)).getText().toString();
        // Closing it lets the next call wait for a fresh dialog instead of finding this one still
        // showing.
        dialog.findViewById(R.id.ok).performClick();
        return text;
    }

    /** Plays the camera: writes the photo into the row it was given and returns OK. */
    private static void takePhoto(DriverInfoActivity profile) {
        profile.findViewById(R.id.driverChange).performClick();
        // The change button must start an image-capture intent whose output extra names the row
        // the photo is to be written to.
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri row = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 64 x 48 JPEG, unlike the 32 x 32 crop result, so the shown width tells which image
        // ended up on screen.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        ShadowContentResolver media = shadowOf(profile.getContentResolver());
        // The resolver returns these bytes for the row, and the cursor below answers a query for
        // that row's file path.
        media.registerInputStream(row, new ByteArrayInputStream(photo.toByteArray()));
        RoboCursor path = new RoboCursor();
        path.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        path.setResults(new Object[][] {{"/sdcard/DCIM/photo.jpg"}});
        media.setCursor(row, path);
        // Delivers OK as if the camera had returned; the app then starts the crop screen, which
        // crop picks up next.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Plays the crop screen: returns a 32 x 32 bitmap in the "data" extra. */
    private static void crop(DriverInfoActivity profile) {
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop must work on the app's own copy of the photo, whose file name ends as shown.
        assertTrue(crop.getData().getPath().endsWith("DriverImage86.jpg"));
        // The cropped bitmap comes back inline in the data extra; the app uploads it and then
        // shows it.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theProfileShowsTheDriversDetailsAndPortrait() {
        // Each field is compared with the server's driver record, and the portrait is the server's
        // 16-pixel-wide image.
        DriverInfoActivity profile = loadedProfile();
        assertEquals("Sam Carter", text(profile, R.id.name));
        assertEquals("+44-7700900001", text(profile, R.id.phone));
        assertEquals("City Cabs", text(profile, R.id.company));
        assertEquals("PCO-40771", text(profile, R.id.license));
        assertEquals("Toyota", text(profile, R.id.make));
        assertEquals("Prius", text(profile, R.id.model));
        assertEquals("AB12 CDE", text(profile, R.id.plate));
        assertEquals(16, shownWidth(profile));
    }

    @Test
    public void noPortraitOrNoProfileEachShowTheirDialog() {
        // With no portrait on the server the details still load; only the picture request reports
        // that it is empty.
        driver().portrait = null;
        DriverInfoActivity profile = openProfile();
        assertEquals(profile.getString(R.string.di_get_picture_empty), errorDialog());
        assertEquals("Sam Carter", text(profile, R.id.name));

        // A changed password makes the server refuse this driver's requests, so a freshly opened
        // profile shows the driver error and leaves its fields empty.
        driver().password = "changed";
        profile = openProfile();
        assertEquals(profile.getString(R.string.err_driver), errorDialog());
        assertEquals("", text(profile, R.id.name));
    }

    @Test
    public void aSaveWithNoProfileLoadedShowsTheEditError() {
        // Logs in before the password changes, so that only the profile request meets the changed
        // password.
        home = loginToHome();
        driver().password = "changed";
        DriverInfoActivity profile = openProfile();
        assertEquals(profile.getString(R.string.err_driver), errorDialog());
        // Saving when no profile was ever loaded ends in the editing error.
        profile.findViewById(R.id.editProfile).performClick();
        profile.findViewById(R.id.saveProfile).performClick();
        assertEquals(profile.getString(R.string.di_editing_error), errorDialog());
    }

    @Test
    public void anEditedNameAndPhoneAreSavedTheUsernameFollowsAndTheProfileReloads() {
        DriverInfoActivity profile = loadedProfile();
        profile.findViewById(R.id.editProfile).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.editView).getVisibility());
        ((EditText) profile.findViewById(R.id.nameFirstEdit)).setText(" Samuel ");
        ((EditText) profile.findViewById(R.id.phoneEdit)).setText("07700900123");
        // The phone 07700900123 is expected back as +44-7700900123 on screen and as 447700900123
        // for the username: the leading 0 gives way to 44. The first name is trimmed of its
        // spaces.
        profile.findViewById(R.id.saveProfile).performClick();

        waitFor(() -> text(profile, R.id.name).equals("Samuel Carter"));
        assertEquals("+44-7700900123", text(profile, R.id.phone));
        // The username follows the new phone number both in local storage and on the server.
        assertEquals("447700900123", SharedPrefsData.getUsername());
        assertEquals("447700900123", driver().username);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.normalView).getVisibility());
    }

    @Test
    public void anEditTheServerRefusesShowsItsReasonAndKeepsTheProfile() {
        DriverInfoActivity profile = loadedProfile();
        profile.findViewById(R.id.editProfile).performClick();
        ((EditText) profile.findViewById(R.id.nameFirstEdit)).setText("  ");
        profile.findViewById(R.id.saveProfile).performClick();

        // The dialog joins the editing error, its reason label and the server's message, each
        // separated by a single space.
        assertEquals(profile.getString(R.string.di_editing_error) + " " + profile.getString(R.string.di_editing_error_reason)
                + " Please give a first name, a last name and a phone number", errorDialog());
        // Neither the server's record nor the stored username changes, and the screen returns to
        // its read-only view.
        assertEquals("Sam", driver().profile.optString("driverFirstName"));
        assertEquals("driver1", SharedPrefsData.getUsername());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.normalView).getVisibility());
    }

    @Test
    public void aNewPhotoIsCroppedUploadedAndShown() {
        DriverInfoActivity profile = loadedProfile();
        takePhoto(profile);
        crop(profile);

        // The upload raises the server's portrait version from 1 to 2; the new image then shows 32
        // pixels wide, and the stored image decodes to the same width.
        waitFor(() -> driver().portraitVersionId == 2);
        waitFor(() -> shownWidth(profile) == 32);
        assertEquals(32, BitmapFactory.decodeByteArray(driver().portrait, 0, driver().portrait.length).getWidth());
    }

    @Test
    public void aCancelledPhotoOrARefusedUploadShowsItsDialog() {
        DriverInfoActivity profile = loadedProfile();
        profile.findViewById(R.id.driverChange).performClick();
        // Cancelling the camera gives the change error without the crop screen being started.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(profile.getString(R.string.di_change_error), errorDialog());

        // With the password changed the upload is refused: the version stays 1 and the 16-pixel
        // portrait stays on screen.
        driver().password = "changed";
        takePhoto(profile);
        crop(profile);
        assertEquals(profile.getString(R.string.di_send_picture_error), errorDialog());
        assertEquals(1, driver().portraitVersionId);
        assertEquals(16, shownWidth(profile));
    }

    @Test
    public void aPendingJobNotificationOpensNotificationsFirstAndTheProfileLoadsOnReturn() {
        home = loginToHome();
        // A saved, unhandled job notification makes the profile screen open the notifications
        // screen first, passing it the stored payload and message.
        MyDb.getInstance().saveNotification(new JobNotification(102, "New job", "$MNew job", "{}", false));
        ActivityController<DriverInfoActivity> screen = Robolectric.buildActivity(DriverInfoActivity.class).setup();
        DriverInfoActivity profile = screen.get();
        Intent shown = shadowOf(profile).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("$MNew job", shown.getStringExtra("payload"));
        assertEquals("New job", shown.getStringExtra("message"));
        // Once the latest dialog has closed, the profile has still not loaded: the name stays
        // empty while a notification is pending.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(profile, R.id.name));

        // With the notification gone, pausing and resuming the screen makes it load the profile.
        MyDb.getInstance().deleteNotification(102);
        screen.pause().resume();
        waitFor(() -> text(profile, R.id.name).equals("Sam Carter"));
    }
}
