/*
 * Builds diagnostic reports, stores each one in a queue in the local database, and then starts a
 * background task that posts every queued report as JSON to the system-reports URL. Both reporting
 * constructors queue the report first and then start the task, so the task always sees the new
 * report along with any earlier ones that were not sent. The queue in MyDb is the only state the
 * constructors and the task share. The queue is emptied only after a pass in which every post got
 * a non-empty response. The six-argument constructor only fills in fields; it never queues or
 * sends anything.
 */
package com.mellabex.driverslibrary.utils;

import android.os.AsyncTask;

import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.data.MyDb;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SystemReport {

    /**
     * The levels are ordered so that a larger number is more severe, from SEVERE at 1000 down to
     * FINEST at 300.
     */
    public static final Integer SEVERE = 1000;
    public static final Integer WARNING = 900;
    public static final Integer INFO = 800;
    public static final Integer CONFIG = 700;
    public static final Integer FINE = 500;
    public static final Integer FINER = 400;
    public static final Integer FINEST = 300;

    private String mAppName;
    private Integer mAppVersion;

    private Integer mLevel;
    private String mTitle;
    private String mMessage;
    private String mDetails;
    private Date mCreated;


    /**
     * Work happens only when debug mode is above zero. Otherwise no field is set and nothing is
     * queued or sent.
     */
    public SystemReport(Exception exception, String title, Integer level) {
        if (SharedPrefsData.getDebugMode() > 0) {
            this.mAppName = C.APP_NAME;
            this.mAppVersion = C.APP_CODE_VERSION;
            this.mLevel = level;
            this.mTitle = title;
            this.mMessage = exception.toString();
            this.mCreated = new Date(System.currentTimeMillis());

            // Each stack frame becomes one line ending in a newline. An exception with no frames
            // gives an empty details string.
            StackTraceElement[] stackTrace = exception.getStackTrace();
            String trace = "";
            for (int i = 0; i < stackTrace.length; i++) {
                trace = trace + stackTrace[i].toString() + "\n";
            }
            this.mDetails = trace;

            try {
                // If queuing throws, the exception is logged and execute is skipped because both
                // calls share one try, so no send starts for that report.
                MyDb.getInstance().addReportToQueue(this);
                new DoSendSystemReportsTask().execute();
            } catch (Exception ex) {
                AppLogging.logDbException(this.getClass(), ex);
            }
        }
    }

    /**
     * Unlike the exception constructor, this one always queues and sends, whatever the debug mode.
     */
    public SystemReport(String title, Integer level, String message, String details) {
        this.mAppName = C.APP_NAME;
        this.mAppVersion = C.APP_CODE_VERSION;
        this.mLevel = level;
        this.mTitle = title;
        this.mMessage = message;
        this.mCreated = new Date(System.currentTimeMillis());
        this.mDetails = details;
        try {
            MyDb.getInstance().addReportToQueue(this);
            new DoSendSystemReportsTask().execute();
        } catch (Exception ex) {
            AppLogging.logDbException(this.getClass(), ex);
        }
    }

    /**
     * The caller supplies the app version and the creation time in epoch milliseconds. Only the
     * app name is taken from C.
     */
    public SystemReport(Integer appVersion, Integer level, String title, String message, String details, long created) {

        this.mAppName = C.APP_NAME;
        this.mAppVersion = appVersion;
        this.mLevel = level;
        this.mTitle = title;
        this.mMessage = message;
        this.mDetails = details;
        this.mCreated = new Date(created);
    }

    public String getAppName() {
        return this.mAppName;
    }

    public int getAppVersion() {
        return this.mAppVersion;
    }

    public Integer getLevel() {
        return this.mLevel;
    }

    public String getDetails() {
        return this.mDetails;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public Date getCreated() {
        return this.mCreated;
    }

    public String getMessage() {
        return this.mMessage;
    }

    /**
     * The device id is read from preferences when the JSON is built, not when the report was
     * created. If any put fails, the failure is logged and null is returned.
     */
    public static JSONObject toJSON(SystemReport systemReport) {
        JSONObject json = new JSONObject();
        try {
            json.put("systemReportAppName", systemReport.getAppName());
            json.put("systemReportAppVersion", systemReport.getAppVersion());
            json.put("systemReportLevel", systemReport.getLevel());
            json.put("systemReportTitle", systemReport.getTitle());
            json.put("systemReportMessage", systemReport.getMessage());
            json.put("systemReportDetails", systemReport.getDetails());
            json.put("systemReportCreated", systemReport.getCreated());
            json.put("deviceId", SharedPrefsData.getDeviceId());
            return json;
        } catch (Exception exception) {
            AppLogging.logGeneralException(SystemReport.class, exception);
            return null;
        }
    }

    // The sent reports leave the queue only when every one got a non-empty response
    private static void sendQueuedReportsASync() {
        // success starts as true, so an empty queue leads to emptyReportsQueue(0).
        boolean success = true;
        List<SystemReport> reports = MyDb.getInstance().getReports();
        if (reports.size() > 0) {
            try {
                // A failed post does not stop the loop, and the rest are still posted. One failure
                // keeps the whole batch queued, so reports that were already sent are posted again
                // on the next pass.
                for (int i = 0; i < reports.size(); i++) {
                    MyHttpResponse httpResponse = null;
                    try {
                        AppLogging.logServerCallStart();
                        // If toJSON returns null, toString throws here. The inner catch logs it,
                        // httpResponse stays null, and the report counts as failed.
                        httpResponse = HTTPUtils.doHTTPPostRequest(SharedPrefsData.getSystemReportsUrl(), toJSON(reports.get(i)).toString());
                        try {
                            AppLogging.logServerCallResponse(httpResponse);
                        } catch (Exception ex) {
                            AppLogging.logServerCallException(ex);
                        }
                    } catch (Exception ex) {
                        AppLogging.logServerCallException(ex);
                    }
                    // A null response, null content, or content that is blank after trimming each
                    // counts as a failure.
                    if (httpResponse == null || httpResponse.getContent() == null || httpResponse.getContent().trim().equals("")) {
                        success = false;
                    }
                }
            } catch (Exception e) {
                AppLogging.logServerCallException(e);
                success = false;
            }
        }

        if (success) {
            // This passes the number of reports read at the start of the pass.
            MyDb.getInstance().emptyReportsQueue(reports.size());
        }
    }

    /**
     * The work runs in doInBackground, off the main thread. Any exception is logged there, so
     * nothing escapes the worker.
     */
    private static class DoSendSystemReportsTask extends AsyncTask<Void, Integer, Void> {
        private DoSendSystemReportsTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                SystemReport.sendQueuedReportsASync();
            } catch (Exception exception) {
                AppLogging.logServerCallException(exception);
            }
            return null;
        }
    }
}
