/*
 * Checks how failures leave the app through three routes. System reports are posted to the
 * server's report address, the debug event log is sent at logout, and crash reports are appended
 * to a file on external storage. Reports and the log send run as background tasks. Tests therefore
 * wait with drainBackgroundTasks, which relies on the order of AsyncTask's serial executor, or
 * with waitFor on a marker event. Sends are made to fail by pointing the stored URLs at
 * deadAddress, and the file sender by replacing its file.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;

import com.mellabex.driverslibrary.data.LocalReportSender;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.SystemReport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/** Error reports to the server, the event log sent at logout, and crash reports to a local file. */
public class ReportsTest extends AppTest {

    @Test
    public void anErrorCaughtOnTheHomeScreenIsReportedToTheServer() throws Exception {
        // Reports are made only in debug mode, which here comes from the server's driver settings
        // at login.
        server.driver("driver1").settings.put("debugMode", 1);
        // This device gives no battery status: the home screen's read of it fails, and it reports that.
        ReflectionHelpers.<Map<String, Intent>>getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "stickyIntents").remove(Intent.ACTION_BATTERY_CHANGED);
        loginToHome();
        // The report is posted by a background task queued before this marker, so it has finished
        // by now.
        drainBackgroundTasks();

        assertEquals(1, server.systemReports.size());
        JSONObject report = server.systemReports.get(0);
        assertEquals("HomeActivity", report.getString("systemReportTitle"));
        assertEquals(900, report.getInt("systemReportLevel"));
        assertTrue(report.getString("systemReportMessage").startsWith("java.lang.NullPointerException"));
        assertEquals("dev-7-1", report.getString("deviceId"));
        // Nothing is left in the local queue once the post has succeeded.
        assertTrue(MyDb.getInstance().getReports().isEmpty());
    }

    @Test
    public void reportsAreMadeInDebugModeOnlyAndWhatCannotGoUpGoesWithTheNextOne() throws Exception {
        // Debug mode is off to begin with, so this report is neither sent nor stored.
        new SystemReport(new IllegalStateException("zero"), "Z", SystemReport.SEVERE);
        assertTrue(MyDb.getInstance().getReports().isEmpty());

        SharedPrefsData.setDebugMode(1);
        // With the report address unreachable, the report is kept in the database instead.
        MyApp.app.getMyPrefs().edit().putString("system_reports_url", deadAddress()).commit();
        new SystemReport(new IllegalStateException("first"), "A", SystemReport.SEVERE);
        drainBackgroundTasks();
        assertEquals(1, MyDb.getInstance().getReports().size());

        MyApp.app.getMyPrefs().edit().putString("system_reports_url", server.url() + "systemReports/").commit();
        // The next report carries the stored one along: the server gets the first report before
        // the new one, and the local queue empties.
        new SystemReport(new IllegalStateException("second"), "B", SystemReport.WARNING);
        drainBackgroundTasks();
        assertEquals(2, server.systemReports.size());
        assertEquals("java.lang.IllegalStateException: first", server.systemReports.get(0).getString("systemReportMessage"));
        assertEquals("B", server.systemReports.get(1).getString("systemReportTitle"));
        assertTrue(MyDb.getInstance().getReports().isEmpty());
    }

    @Test
    public void aReportWithCyrillicTextReachesTheServerIntact() throws Exception {
        SharedPrefsData.setDebugMode(1);
        // Non-Latin text must come through the encoding of the report body unchanged.
        new SystemReport(new IllegalStateException("Водитель"), "A", SystemReport.SEVERE);
        drainBackgroundTasks();
        assertEquals("java.lang.IllegalStateException: Водитель", server.systemReports.get(0).getString("systemReportMessage"));
    }

    @Test
    public void theEventLogGoesToTheServerAtLogoutAndIsCleared() {
        // Logout posts the event log; afterwards the login line is gone from the local log, while
        // the marker written after the send remains.
        logOut(loginToHome());

        List<String> sent = new ArrayList<>();
        for (JSONObject event : server.driver("driver1").events) {
            sent.add(event.optString("event"));
        }
        assertTrue(sent.contains("Called: login, Status: 200"));
        assertTrue(sent.contains("HomeActivity resuming: requesting read fine location permission."));
        assertFalse(events().contains("Called: login, Status: 200"));
    }

    @Test
    public void theEventLogStaysWhenTheServerCannotTakeIt() throws Exception {
        HomeActivity home = loginToHome();
        // An unreachable API address makes the send fail, so the server gets nothing and the local
        // log is kept.
        MyApp.app.getMyPrefs().edit().putString("api_url", deadAddress()).commit();
        logOut(home);

        assertTrue(server.driver("driver1").events.isEmpty());
        assertTrue(events().contains("Called: login, Status: 200"));
    }

    @Test
    public void eachCrashIsAppendedToTheLocalReportFileOneFieldALine() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "opencabs_driver_acra_log.txt");
        for (String crash : new String[] {"first crash", "second crash"}) {
            // An uncaught exception on a new thread goes to the crash reporting, which appends a
            // report to the file.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(crash);
            });
            thread.start();
            thread.join();
            // Waiting for each crash to appear before the next one keeps the two reports from
            // being written at the same time.
            waitFor(() -> read(file).contains(crash));
        }

        String text = read(file);
        assertTrue(text.contains("\n[STACK_TRACE]=java.lang.IllegalStateException: first crash\n"));
        assertTrue(text.contains("\n[STACK_TRACE]=java.lang.IllegalStateException: second crash\n"));
        // Split with limit -1 keeps trailing empty parts, so the number of parts minus one is the
        // number of package-name lines: exactly 2, one per report.
        assertEquals(2, text.split("\\[PACKAGE_NAME]=com.mellabex.driverslibrary\n", -1).length - 1);
    }

    @Test
    public void aCrashReportThatCannotBeStoredFailsItsSend() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "opencabs_driver_acra_log.txt");
        // A full disk: the file opens, but the report cannot be written to it.
        Files.delete(file.toPath());
        // Opening /dev/full succeeds, but every write to it fails for lack of space.
        Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
        LocalReportSender full = new LocalReportSender(MyApp.app);
        assertThrows(ReportSenderException.class, () -> full.send(new CrashReportData()));

        // Storage where the file cannot be opened at all.
        Files.delete(file.toPath());
        // A directory at the file's path cannot be opened for writing at all.
        assertTrue(file.mkdir());
        LocalReportSender unopened = new LocalReportSender(MyApp.app);
        assertThrows(ReportSenderException.class, () -> unopened.send(new CrashReportData()));
    }

    /** Logs out from the home screen and waits until the event log has been handled. */
    private static void logOut(HomeActivity home) {
        home.findViewById(R.id.logOut).performClick();
        getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The send task writes this marker in onPostExecute whether or not the server took the
        // log, so both logout tests can wait on it.
        waitFor(() -> events().contains("HomeActivity.DoSendLogsTask.onPostExecute"));
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        try (Cursor cursor = MyDb.getInstance().getAllDebugEvents()) {
            while (cursor.moveToNext()) {
                // Column index 2 holds the event text that the tests match against.
                events.add(cursor.getString(2));
            }
        }
        return events;
    }

    /** An address on this machine where nothing listens. */
    private static String deadAddress() throws IOException {
        // Port 0 asks the system for a free port; the socket closes when the block ends, leaving
        // nothing listening on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private static String read(File file) {
        try {
            // A missing file reads as empty, so waitFor can poll before the first crash creates
            // it; an IOException is rethrown unchecked so the method can be used inside lambdas.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** AsyncTasks run one after another: once this marker has run, those before it are done. */
    private static void drainBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this one runs only after every task queued
        // before it; the 15-second limit fails the test instead of letting it hang.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }
}
