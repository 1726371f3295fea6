/*
 * Writes tagged messages to the Android Log, where the tag is PREFIX plus a category. Most methods
 * also record the text as an event through MyDb.getInstance().addEvent, and send any failure of
 * that write to logDbException so it is not thrown to the caller. The server-call and exception
 * helpers find the calling method's name in the current thread's stack trace. logDbException and
 * logDialogException write only to Log, so a failing database write does not lead into another
 * database write.
 */
package com.mellabex.driverslibrary.utils;

import android.util.Log;

import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.data.PushNotification;

public class AppLogging {

    /**
     * Joined with a category to form the Log tag, for example "UbiD/Order"; logGeneralActivity
     * uses the prefix alone.
     */
    private static String PREFIX = "UbiD/";

    private static String BOOT = "Boot";
    private static String ORDER = "Order";
    private static String NOTIFICATION = "Notif";
    private static String SERVICE = "Service";
    private static String DB_ERROR = "DbError";
    private static String DIALOG = "DialogException";
    private static String EXCEPTION = "Exception";
    private static String LOCATION = "Location";

    private static String WRONG_LOG_DATA = "WrongLogData";


    private static String SERVER_CALL = "ApiCall";

    public static void logReceivedNotification(PushNotification notification) {

        String text = "Notification Received: ";

        if (notification != null) {
            // Message form: "Notification Received: <ref>, Type: <type>".
            text += notification.getNotifRef() + ", Type: " + notification.getMessageType();
        } else {
            text += "Null Notification";
        }

        Log.v(PREFIX + NOTIFICATION, text);

        try {
            MyDb.getInstance().addEvent(text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logReceivedNotificationSendinStatus(PushNotification notification, boolean recentlyAckedNotificationExists, boolean userVisibleDialogShown) {

        String text = "Notification Received From Status API: ";

        if (notification != null) {
            text += notification.getNotifRef() + ", Type: " + notification.getMessageType();
        } else {
            text += "Null Notification";
        }

        // Examples: neither flag set gives ", To be shown? true". Only the first flag set gives ",
        // To be shown? false A notif was recently aknowledged". With both set, the two phrases
        // follow each other with no separator.
        boolean isShow = !recentlyAckedNotificationExists && !userVisibleDialogShown;

        text += ", To be shown? " + isShow + (isShow ? "" : (" " + ((recentlyAckedNotificationExists) ? "A notif was recently aknowledged" : "") +
                ((userVisibleDialogShown) ? "Another notification is on screen" : "")));

        Log.v(PREFIX + NOTIFICATION, text);

        try {
            MyDb.getInstance().addEvent(text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logReceivedOrderToAcknowedlge(Order order) {

        // Either the order id or "Null order" is appended.
        String text = "Notification Received Via Order to acknowledge API for booking " + ((order != null) ? "" + order.getId() : "Null order");

        Log.v(PREFIX + NOTIFICATION, text);

        try {
            MyDb.getInstance().addEvent(text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logDisplayNotificationOrder(Order order) {

        String text = "Notification Order Displayed: " + ((order != null) ? "" + order.getId() : "Null Order");

        Log.v(PREFIX + ORDER, text);

        try {
            MyDb.getInstance().addEvent(text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logDisplayLiveNotificationOrder(PushNotification notification) {
        String text = "Notification Live Order Displayed: ";

        if (notification != null) {
            text += notification.getNotifRef() + ", Type: " + notification.getMessageType();
        } else {
            text += "Null Notification";
        }

        // These display events are written at error level, unlike the verbose-level receive
        // events.
        Log.e(PREFIX + ORDER, text);

        try {
            MyDb.getInstance().addEvent(text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logDisplayNotification(PushNotification notification) {
        String text = "Notification Other Displayed: ";

        if (notification != null) {
            text += notification.getNotifRef() + ", Type: " + notification.getMessageType();
        } else {
            text += "Null Notification";
        }

        Log.e(PREFIX + ORDER, text);

        try {
            MyDb.getInstance().addEvent(text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logNotificationNotDisplayed(PushNotification notification, String reason) {
        String text = "Notification NOT Displayed: ";

        if (notification != null) {
            text += notification.getNotifRef() + ", Type: " + notification.getMessageType();
        } else {
            text += "Null Notification";
        }

        // reason is appended as given, so a null reason appears as "null".
        text += ", Reason: " + reason;

        Log.e(PREFIX + ORDER, text);

        try {
            MyDb.getInstance().addEvent(text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logHomescreenOrder(Order order) {

        String text = "Home Screen Order Displayed: " + ((order != null) ? "" + order.getId() : "Null Order");

        Log.e(PREFIX + ORDER, text);

        try {
            MyDb.getInstance().addEvent(text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logStartOrder(String text) {

        // The prefix is added before both writes, so the database event also starts with "Start
        // Order: ".
        text = "Start Order: " + text;

        Log.v(PREFIX + ORDER, text);

        try {
            MyDb.getInstance().addEvent(text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logEndOrder(String text) {

        text = "End Order: " + text;

        Log.v(PREFIX + ORDER, text);

        try {
            MyDb.getInstance().addEvent(text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logGeneralActivity(String text) {

        // The database event holds the text unchanged. Boot, location and service events instead
        // prefix it with their category and "/", for example "Boot/<text>".
        Log.v(PREFIX, text);

        try {
            MyDb.getInstance().addEvent(text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logBootActivity(String text) {

        Log.v(PREFIX + BOOT, text);

        try {
            MyDb.getInstance().addEvent(BOOT + "/" + text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logLocationActivity(String text) {

        Log.e(PREFIX + LOCATION, text);

        try {
            MyDb.getInstance().addEvent(LOCATION + "/" + text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logBackgroundService(String text) {

        Log.v(PREFIX + SERVICE, text);

        try {
            MyDb.getInstance().addEvent(SERVICE + "/" + text);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logServerCallStart() {
        // Element 3 is taken as the name of the method that called this helper. Any extra call
        // level in between changes which name is reported, and a trace of four or fewer elements
        // gives an empty name.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        String serverMethodName = (stackTraceElements.length > 3) ? stackTraceElements[3].getMethodName() : "";

        String logText = "calling: " + serverMethodName + "...";

        // Only written to Log; no database event is recorded for a call start.
        Log.v(PREFIX + SERVER_CALL, logText);
    }

    public static void logServerCallResponse(MyHttpResponse response) {

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        String serverMethodName = (stackTraceElements.length > 3) ? stackTraceElements[3].getMethodName() : "";

        String logText = "Called: " + serverMethodName + ", Status: " + ((response != null) ? response.getStatusCode() : "null response");

        Log.v(PREFIX + SERVER_CALL, logText);
        // The full content goes only to the verbose Log. The database event gets the status, plus
        // the content when the status is 300 or higher.
        Log.v(PREFIX + SERVER_CALL, logText + ", Content: " + ((response != null) ? response.getContent() : "null response"));

        try {
            // Example: status 404 with content "Not found" stores "Called: foo, Status: 404Not
            // found", with the content appended directly.
            if (response != null && response.getStatusCode() >= 300) {
                logText += response.getContent();
            }
            MyDb.getInstance().addEvent(logText);
        } catch (Exception e) {
            logDbException(AppLogging.class, e);
        }
    }

    public static void logServerCallException(Exception e) {

        // A null exception is only reported to the Log, and nothing is written to the database.
        if (e == null) {
            Log.e(PREFIX + WRONG_LOG_DATA, "logDbException: null exception");
            return;
        }

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        String serverMethodName = (stackTraceElements.length > 3) ? stackTraceElements[3].getMethodName() : "";

        String logText = "Called: " + serverMethodName + ", Exception: " + e.toString();

        Log.v(PREFIX + SERVER_CALL, logText);

        try {
            MyDb.getInstance().addEvent(logText);
        } catch (Exception err) {
            logDbException(AppLogging.class, err);
        }
    }

    /**
     * Null arguments are reported but do not stop the method; the final error line is written only
     * when both are non-null. There is no database write, so the other methods' database catch
     * blocks can call this without looping.
     */
    public static void logDbException(Class<?> className, Exception e) {


        if (className == null) {
            Log.e(PREFIX + WRONG_LOG_DATA, "logDbException: null className");
        }

        if (e == null) {
            Log.e(PREFIX + WRONG_LOG_DATA, "logDbException: null exception");
        }

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        String methodName = "";
        if (stackTraceElements.length > 3) {
            methodName = stackTraceElements[3].getMethodName();
            methodName += " at line " + stackTraceElements[3].getLineNumber();
        }


        StackTraceElement[] exceptionTraceElements = null;
        String pathToMethod = "";

        if (e != null) {
            exceptionTraceElements = e.getStackTrace();
            for (int i = 0; i < exceptionTraceElements.length; i++) {
                if (methodName.contains(exceptionTraceElements[i].getMethodName())) {
                    pathToMethod = " in " + exceptionTraceElements[i].getMethodName();
                    pathToMethod += " at line " + exceptionTraceElements[i].getLineNumber();
                    break;
                }
            }
        }

        if (className != null && e != null) {
            Log.e(PREFIX + DB_ERROR, "in class:" + className.getName() + ", method: " + methodName + ", exception: " + e.toString() + pathToMethod);
        }
    }

    /**
     * className and e must be non-null: after the warnings, e.getStackTrace() and
     * className.getName() are still called.
     */
    public static void logDialogException(Class<?> className, Exception e) {


        if (className == null) {
            Log.e(PREFIX + WRONG_LOG_DATA, "logDbException: null className");
        }

        if (e == null) {
            Log.e(PREFIX + WRONG_LOG_DATA, "logDbException: null exception");
        }

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        String methodName = "";
        if (stackTraceElements.length > 3) {
            // Unlike the other two exception helpers, only the method name is kept here, without
            // the line number.
            methodName = stackTraceElements[3].getMethodName();
        }

        StackTraceElement[] exceptionTraceElements = null;
        String pathToMethod = "";

        exceptionTraceElements = e.getStackTrace();
        for (int i = 0; i < exceptionTraceElements.length; i++) {
            if (methodName.contains(exceptionTraceElements[i].getMethodName())) {
                pathToMethod = " in " + exceptionTraceElements[i].getMethodName();
                pathToMethod += " at line " + exceptionTraceElements[i].getLineNumber();
                break;
            }
        }

        String errorMessage = "Class:" + className.getName() + ", Method: " + methodName + ", Exception: " + e.toString() + pathToMethod;
        // This only goes to the Log at error level; nothing is recorded in the database.
        Log.e(PREFIX + DIALOG, errorMessage);
    }

    /**
     * Same non-null preconditions as logDialogException. The message is also stored in the
     * database with the prefix "Exception/".
     */
    public static void logGeneralException(Class<?> className, Exception e) {

        if (className == null) {
            Log.e(PREFIX + WRONG_LOG_DATA, "logDbException: null className");
        }

        if (e == null) {
            Log.e(PREFIX + WRONG_LOG_DATA, "logDbException: null exception");
        }

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();


        String methodName = "";
        if (stackTraceElements.length > 3) {
            methodName = stackTraceElements[3].getMethodName();
            methodName += " at line " + stackTraceElements[3].getLineNumber();
        }

        StackTraceElement[] exceptionTraceElements = null;
        String pathToMethod = "";

        exceptionTraceElements = e.getStackTrace();
        for (int i = 0; i < exceptionTraceElements.length; i++) {
            if (methodName.contains(exceptionTraceElements[i].getMethodName())) {
                pathToMethod = " in " + exceptionTraceElements[i].getMethodName();
                pathToMethod += " at line " + exceptionTraceElements[i].getLineNumber();
                break;
            }
        }

        String errorMessage = "Class:" + className.getName() + ", Method: " + methodName + ", Exception: " + e.toString() + pathToMethod;

        // Written at verbose level, while the database copy keeps it with the other events.
        Log.v(PREFIX + EXCEPTION, errorMessage);

        try {
            MyDb.getInstance().addEvent(EXCEPTION + "/" + errorMessage);
        } catch (Exception e2) {
            logDbException(AppLogging.class, e2);
        }
    }
}
