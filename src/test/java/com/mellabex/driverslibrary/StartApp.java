/*
 * Launches whichever activity the manifest marks as launcher and draws the resulting screen to a
 * PNG file. When a login property of the form user:password is given, it first logs in as that
 * driver and takes the first vehicle. It then waits on the home screen until the app has sent a
 * status and fetched the next order, and draws that screen instead.
 */
package com.mellabex.driverslibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/**
 * The app's start here (README): Robolectric launches the manifest's launcher activity against the
 * stand-in dispatch and chat servers and draws the screen to target/start.png. With
 * -Dlogin=user:password it logs in as that driver, takes the first vehicle and draws the home screen
 * instead.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // The activity class is taken from the launch intent, so the test follows whichever
        // activity the manifest names.
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        String login = System.getProperty("login");
        if (login != null && !login.isEmpty()) {
            // Limit 2 splits at the first colon only, so a password may itself contain colons.
            String[] credentials = login.split(":", 2);
            VehicleActivity vehicles = next(login(credentials[0], credentials[1]), VehicleActivity.class);
            vehicles.findViewById(R.id.btn_next).performClick();
            HomeActivity home = next(vehicles, HomeActivity.class);
            // Waits for the first status the app sends once a vehicle has been chosen.
            waitFor(() -> server.driver(credentials[0]).statuses.size() > 0);
            long settled = System.currentTimeMillis() + 3000; // the next order is fetched after the status
            waitFor(() -> System.currentTimeMillis() > settled);
            screen = home;
        }
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels, and the decor view covers the whole
        // window.
        root.draw(new Canvas(picture));
        // The target directory must already exist, and try-with-resources closes the stream even
        // if compressing fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drew " + screen.getClass().getSimpleName() + " to target/start.png");
    }
}
