/*
 * Runs LoginActivity under Robolectric without the fake server that the other tests use. One test
 * checks that the launcher intent resolves to the login screen and shows the form. The other
 * checks that the form refuses an empty password before anything else happens.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherOpensTheLoginForm() throws Exception {
        // The query is limited to the app's own package, so activities of other packages cannot
        // come first.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        assertTrue(login.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void anEmptyFieldIsRefusedWithoutAServerCall() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("driver1");
        // Only the username is filled in, so the password stays empty.
        login.findViewById(R.id.btn_login).performClick();

        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.login_empty_fields),
                ((TextView) error.findViewById(R.id.errorContent)).getText().toString());
        // No screen is started, so the login went no further than the error dialog.
        assertEquals(null, org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
    }
}
