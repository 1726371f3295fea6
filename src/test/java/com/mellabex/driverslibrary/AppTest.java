/*
 * Base class for the app's Robolectric tests. Before each test it clears the app's process-wide
 * singletons and the Firebase tree, starts a new DispatchServer and ChatServer, points the app's
 * preferences at them, grants the runtime permissions and binds a home-screen widget. After each
 * test it stops both servers and empties ChatUtils' static socket, discussions and contacts, so
 * nothing carries over to the next test. Tests drive the app through static helpers that run the
 * main looper: waitFor polls a condition, and next, nextService and startedService wait for an
 * intent the app started and then build the component it names. login and loginToHome chain these
 * to reach the home screen as driver1.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.google.firebase.database.FirebaseDatabase;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.location.VehicleLocationListenerV2;
import com.mellabex.driverslibrary.utils.ChatUtils;
import com.mellabex.driverslibrary.widget.DriverAppWidgetProvider;

import stubs.server.ChatServer;
import stubs.server.DispatchServer;

/** Runs the app under Robolectric against the stand-in dispatch and chat servers on loopback ports. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * New for each test; tests read and change its records directly, for example
     * server.driver("driver1").password.
     */
    protected DispatchServer server;
    protected ChatServer chat;

    @Before
    public void startServer() throws Exception {
        // Process-wide singletons of the app, tied to the application of the test before, and
        // the job events left in the (process-wide) database stand-in.
        MyDb.mDB = null;
        VehicleLocationListenerV2.mVehicleLocationListenerV2 = null;
        FirebaseDatabase.getInstance().getReference("/").removeValue();
        server = new DispatchServer().start(0);
        chat = new ChatServer().start();
        forgetChatSocket();
        // The app reads its API, chat and system-report addresses from these preferences; commit()
        // writes them synchronously, so they are in place before any screen is built.
        MyApp.app.getMyPrefs().edit().putString("api_url", server.url()).putString("chat_url", chat.url())
                .putString("system_reports_url", server.url() + "systemReports/").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS);
        // The driver has the app's widget on the home screen (Robolectric fails on updates of an unbound one).
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(DriverAppWidgetProvider.class, R.layout.widget);
        // A sticky broadcast means a later registerReceiver for ACTION_BATTERY_CHANGED returns
        // this intent at once instead of null.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Disconnects and forgets the socket before the chat server stops, and empties the
        // discussions and contacts, because ChatUtils keeps all of them statically for the whole
        // process.
        ChatUtils.disconnect();
        forgetChatSocket();
        ChatUtils.getDiscussions().clear();
        ChatUtils.clearContacts();
        chat.stop();
    }

    /** ChatUtils keeps its socket for the process, built for the address of the run before. */
    private static void forgetChatSocket() throws Exception {
        Field socket = ChatUtils.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        // The field is static, so set(null, null) clears it and the next test cannot reuse this
        // socket.
        socket.set(null, null);
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds of real time. Each pass runs the main looper's pending tasks,
        // checks the condition, fails with "timed out" once past the deadline, and otherwise
        // sleeps 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper through that many seconds of the app's clock. */
    public static void idleFor(int seconds) {
        // Moves the paused looper's clock forward and runs tasks that come due within that time,
        // so delayed posts fire without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static String text(Activity screen, int id) {
        // Throws if the id is missing from the screen (null) or the view is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The running job's three stage buttons. */
    public static String footer(Activity job) {
        // For example "On the way / At pickup / Passenger on board".
        return text(job, R.id.status1) + " / " + text(job, R.id.status2) + " / " + text(job, R.id.status3);
    }

    /** The intent of the next service of that type that the app started. */
    public static Intent nextService(Class<?> type) {
        // The one-element array lets the lambda keep the intent it polled. getNextStartedService
        // removes each intent it returns, so services of other types started earlier are skipped
        // and lost.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && type.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }

    /** The next service of that type that the app started, run as the system runs it. */
    public static <T extends Service> ServiceController<T> startedService(Class<T> type) {
        // Start flags 0 and start id 1, as for a service's first start.
        return Robolectric.buildService(type, nextService(type)).create().startCommand(0, 1);
    }

    /** The next activity that the given one started, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Same polling as nextService, on the activities started by from; setup() creates and
        // resumes the new activity.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && type.getName().equals(started[0].getComponent().getClassName()));
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Logs in on the launcher screen with the given credentials; returns the login screen. */
    public static LoginActivity login(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Only starts the login; callers wait for the next screen to see that it succeeded.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in as the seed's driver1 and takes the first vehicle: the home screen. */
    public HomeActivity loginToHome() {
        VehicleActivity vehicles = next(login("driver1", "secret"), VehicleActivity.class);
        vehicles.findViewById(R.id.btn_next).performClick();
        return next(vehicles, HomeActivity.class);
    }
}
