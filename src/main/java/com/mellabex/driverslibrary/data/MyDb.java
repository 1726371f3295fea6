/*
 * Keeps the app's local SQLite store behind one shared instance. It stores debug events tagged
 * with the vehicle session, a queue of system reports waiting to be sent, GPS points recorded for
 * the current order, and job notifications. getInstance builds the instance once from the
 * application context, and every method reads or writes through the open handle in mDb. Most write
 * and delete methods do nothing when that handle is closed. Location points come in through
 * addLocationToDb, are thinned by distance, and come back out as numbered waypoint JSON through
 * getWayPointsJSON.
 */
package com.mellabex.driverslibrary.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.utils.CommonUtils;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.SystemReport;

import java.util.ArrayList;

public class MyDb {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older database
     * file is opened.
     */
    private static final int DATABASE_VERSION = 15;
    private static final String DATABASE_NAME = C.APP_NAME + "_db";

    private static final String TABLE_DEBUG_EVENTS = "table_debug_activities";
    public static final String DE_VEHICLE_SESSION_ID = "de_vehicle_session_id";
    public static final String DE_TIME = "de_time";
    public static final String DE_EVENT = "de_event";

    private static final String TABLE_LOCATIONS_FOR_BOOKING = "ubi_locations_for_booking";
    public static final String LFB_ID = "id";
    public static final String LFB_ACCURACY = "accuracy";
    public static final String LFB_BEARING = "bearing";
    public static final String LFB_LATITUTDE = "latitude";
    public static final String LFB_LONGITUDE = "longitude";
    public static final String LFB_SPEED = "speed";
    public static final String LFB_ORDER_ID = "order_id";
    public static final String LFB_TIME_MS = "time_in_ms";

    private static final String TABLE_REPORTS_QUEUE = "ubi_report";

    public static final String REPORT_ID = "id";
    public static final String REPORT_VERSION = "version";
    public static final String REPORT_LEVEL = "level";
    public static final String REPORT_TITLE = "title";
    public static final String REPORT_MESSAGE = "message";
    public static final String REPORT_DETAILS = "details";
    public static final String REPORT_CREATED = "created";

    public static final String TABLE_NOTIFICATION = "notification";
    public static final String NOTIFICATION_ID = "id";
    public static final String NOTIFICATION_MESSAGE = "message";
    public static final String NOTIFICATION_PAYLOAD = "payload";
    public static final String NOTIFICATION_DATA = "data";
    public static final String NOTIFICATION_PLAYSOUND = "play_sound";

    private SQLiteDatabase mDb;
    private SQLiteOpenHelper mDbHelper;

    /**
     * The lazily built shared instance. It is public and static, so any code can read it directly,
     * but only getInstance creates it.
     */
    public static MyDb mDB;
    private static Object lockObject = new Object();

    /**
     * The outer null test skips the lock once the instance exists. The inner test stops two
     * threads that both passed the outer test from each building an instance.
     */
    public static MyDb getInstance() {
        if (mDB == null) {
            synchronized (lockObject) {
                if (mDB == null) {
                    mDB = new MyDb(MyApp.app);
                    // openDb is guarded by isOpen, so repeating it after the constructor's own
                    // call has no effect while the handle is still open.
                    mDB.openDb();
                }
            }
        }
        return mDB;
    }

    private MyDb(final Context context) {
        mDbHelper = new DatabaseHelper(context);
        openDb();
    }

    /**
     * On first use getWritableDatabase creates or upgrades the file through DatabaseHelper. The
     * guard avoids asking again while the current handle is open.
     */
    private void openDb() {
        if (mDb == null || !mDb.isOpen()) {
            mDb = mDbHelper.getWritableDatabase();
        }
    }

    private void closeDb() {
        if (mDb != null && mDb.isOpen()) {
            mDb.close();
        }
    }

    /**
     * Returns null instead of a cursor when the handle is closed. The caller owns the returned
     * cursor and must close it.
     */
    public Cursor getAllDebugEvents() {
        if (mDb.isOpen()) {
            return mDb.query(TABLE_DEBUG_EVENTS, new String[]{DE_VEHICLE_SESSION_ID, DE_TIME, DE_EVENT}, null, null, null, null, null);
        }
        return null;
    }

    public void addEvent(String event) {
        if (mDb.isOpen()) {
            ContentValues values = new ContentValues();
            // Each event is stamped with the current vehicle session id and wall-clock
            // milliseconds, so rows from different sessions can be told apart.
            values.put(DE_VEHICLE_SESSION_ID, SharedPrefsData.getVehicleSessionId());
            values.put(DE_TIME, System.currentTimeMillis());
            values.put(DE_EVENT, event);

            mDb.insert(TABLE_DEBUG_EVENTS, null, values);
        }
    }

    public void deleteAllEvents() {
        if (mDb.isOpen()) {
            mDb.delete(TABLE_DEBUG_EVENTS, null, null);
        }
    }

    public ArrayList<SystemReport> getReports() {
        ArrayList<SystemReport> reports = new ArrayList<SystemReport>();
        if (mDb.isOpen()) {
            // There is no ORDER BY, so rows come back in the table's scan order.
            Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_REPORTS_QUEUE, null);
            if (cursor != null && cursor.getCount() > 0) {

                int versionIndex = cursor.getColumnIndex(REPORT_VERSION);
                int levelIndex = cursor.getColumnIndex(REPORT_LEVEL);
                int titleIndex = cursor.getColumnIndex(REPORT_TITLE);
                int messageIndex = cursor.getColumnIndex(REPORT_MESSAGE);
                int detailsIndex = cursor.getColumnIndex(REPORT_DETAILS);
                int createdIndex = cursor.getColumnIndex(REPORT_CREATED);

                // Column positions were looked up once above, and each row is reached by moving to
                // position i. The id column is not carried into SystemReport.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    reports.add(
                            new SystemReport(cursor.getInt(versionIndex), cursor.getInt(levelIndex),
                                    cursor.getString(titleIndex), cursor.getString(messageIndex),
                                    cursor.getString(detailsIndex), cursor.getLong(createdIndex))
                    );
                }
            }

            // Runs for empty and non-empty results alike, so every cursor opened here is closed.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return reports;
    }

    public void addReportToQueue(SystemReport report) {
        if (mDb.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(REPORT_VERSION, report.getAppVersion());
            values.put(REPORT_LEVEL, report.getLevel());
            values.put(REPORT_TITLE, report.getTitle());
            values.put(REPORT_MESSAGE, report.getMessage());
            values.put(REPORT_DETAILS, report.getDetails());
            // The creation time is stored as epoch milliseconds and read back with getLong.
            values.put(REPORT_CREATED, report.getCreated().getTime());

            mDb.insert(TABLE_REPORTS_QUEUE, null, values);
        }
    }

    /**
     * Deletes the count oldest reports, those that getReports returned first, so a report queued
     * since then stays.
     */
    public void emptyReportsQueue(int count) {
        if (mDb.isOpen()) {
            // The limit sits in a subquery of ids sorted ascending, and count is bound as a text
            // parameter. For example, with ids 1, 2, 5 and 7 and count 3, rows 1, 2 and 5 go and
            // only 7 stays.
            mDb.delete(TABLE_REPORTS_QUEUE, REPORT_ID + " IN (SELECT " + REPORT_ID + " FROM " + TABLE_REPORTS_QUEUE
                    + " ORDER BY " + REPORT_ID + " LIMIT ?)", new String[]{count + ""});
        }
    }

    public void addLocationToDb(Location location) {
        if (mDb.isOpen()) {
            // The newest stored point of the current order is the reference. With no stored point,
            // the first one is kept whenever the order checks below pass.
            Location lastLocation = getLastLocation();
            if (lastLocation != null) {
                float distance = location.distanceTo(lastLocation);
                int minimumDistance = 100;
                // A point closer than 100 metres to the last stored one is dropped, so a standing
                // vehicle adds no rows. For example, 80 m returns here and 120 m goes on.
                if (distance < minimumDistance) {
                    return;
                }
            }

            // Locations are stored only for the current order once the vehicle status is 60 or higher
            Order curOrder = Order.createCurrentOrderFromPrefs();
            if (curOrder != null && curOrder.isCurrent() && SharedPrefsData.getVehicleStatus() >= 60) {
                ContentValues values = new ContentValues();
                values.put(LFB_ACCURACY, location.getAccuracy());
                values.put(LFB_BEARING, location.getBearing());
                values.put(LFB_LATITUTDE, location.getLatitude());
                values.put(LFB_LONGITUDE, location.getLongitude());
                // Rows are keyed by order id, and getLastLocation and getWayPointsJSON filter on
                // this column.
                values.put(LFB_ORDER_ID, curOrder.getId());
                values.put(LFB_SPEED, location.getSpeed());
                values.put(LFB_TIME_MS, location.getTime());

                mDb.insert(TABLE_LOCATIONS_FOR_BOOKING, null, values);
            }
        }
    }

    /**
     * Reads the current order's points sorted by id and rebuilds only latitude and longitude from
     * the last row, under the provider name "LAST". It does not check that the order is current,
     * and it returns null when there is no order or no point.
     */
    public Location getLastLocation() {
        Order curOrder = Order.createCurrentOrderFromPrefs();
        if (curOrder == null) {
            return null;
        }

        String[] selection = new String[]{curOrder.getId() + ""};
        Cursor cursor = mDb.query(TABLE_LOCATIONS_FOR_BOOKING, null, LFB_ORDER_ID + " = ?", selection, null, null, LFB_ID);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();

            double lat = cursor.getDouble(cursor.getColumnIndex(LFB_LATITUTDE));
            double lon = cursor.getDouble(cursor.getColumnIndex(LFB_LONGITUDE));

            cursor.close();

            Location location = new Location("LAST");
            location.setLongitude(lon);
            location.setLatitude(lat);

            return location;
        }

        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Clears the points of every order, not only the current one.
     */
    public void deleteLocationsForOrder() {
        mDb.delete(TABLE_LOCATIONS_FOR_BOOKING, null, null);
    }

    /**
     * Returns "" when the order has no points. Otherwise it numbers the points 1, 2, 3 and so on
     * in id order, which is insertion order, and hands the set to CommonUtils.waypointsToJson.
     */
    public String getWayPointsJSON(String orderId) {
        String[] selection = new String[]{orderId};
        Cursor cursor = mDb.query(TABLE_LOCATIONS_FOR_BOOKING, null, LFB_ORDER_ID + " = ?", selection, null, null, LFB_ID);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return "";
        }

        cursor.moveToFirst();

        WayPoints wayPoints = new WayPoints();

        int seq = 1;
        // A do-while because moveToFirst has already placed the cursor on the first row, which
        // must be read before moving on.
        do {
            double lat = cursor.getDouble(cursor.getColumnIndex(LFB_LATITUTDE));
            double lon = cursor.getDouble(cursor.getColumnIndex(LFB_LONGITUDE));
            wayPoints.getWaypoints().add(new WayPoint(seq, lat, lon));
            seq++;
        } while (cursor.moveToNext());
        cursor.close();

        return CommonUtils.waypointsToJson(wayPoints);
    }

    /**
     * The id is the table's primary key, so any row with that id is deleted first. Otherwise
     * insert would reject the duplicate and the old content would stay.
     */
    public void saveNotification(JobNotification notification) {
        if (mDb.isOpen()) {
            JobNotification n = getNotification(notification.getId());
            if (n != null) {
                deleteNotification(notification.getId());
            }

            ContentValues values = new ContentValues();
            values.put(NOTIFICATION_ID, notification.getId());
            values.put(NOTIFICATION_DATA, notification.getData());
            values.put(NOTIFICATION_MESSAGE, notification.getMessage());
            values.put(NOTIFICATION_PAYLOAD, notification.getPayload());
            // The flag is stored as 1 or 0 and read back as true only when it equals 1.
            values.put(NOTIFICATION_PLAYSOUND, notification.getPlaySound() ? 1 : 0);

            mDb.insert(TABLE_NOTIFICATION, null, values);
        }
    }

    public void deleteAllNotifications() {
        if (mDb.isOpen()) {
            mDb.delete(TABLE_NOTIFICATION, null, null);
        }
    }

    public void deleteNotification(Integer id) {
        if (mDb.isOpen()) {
            String[] selection = new String[]{id + ""};
            mDb.delete(TABLE_NOTIFICATION, NOTIFICATION_ID + " = ?", selection);
        }
    }

    public JobNotification getNotification(Integer id) {
        String[] selection = new String[]{id + ""};
        // The id is the primary key, so at most one row matches, and moveToLast lands on that row.
        Cursor cursor = mDb.query(TABLE_NOTIFICATION, null, NOTIFICATION_ID + " = ?", selection, null, null, NOTIFICATION_ID);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();

            String data = cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA));
            String message = cursor.getString(cursor.getColumnIndex(NOTIFICATION_MESSAGE));
            String payload = cursor.getString(cursor.getColumnIndex(NOTIFICATION_PAYLOAD));
            boolean playSound = cursor.getInt(cursor.getColumnIndex(NOTIFICATION_PLAYSOUND)) == 1;
            cursor.close();

            return new JobNotification(id, message, payload, data, playSound);
        }

        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Sorts by id ascending and moves to the last row, so this returns the notification with the
     * highest id without removing it. It returns null when the table is empty.
     */
    public JobNotification getNextNotification() {
        Cursor cursor = mDb.query(TABLE_NOTIFICATION, null, null, null, null, null, NOTIFICATION_ID);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();

            Integer id = cursor.getInt(cursor.getColumnIndex(NOTIFICATION_ID));
            String data = cursor.getString(cursor.getColumnIndex(NOTIFICATION_DATA));
            String message = cursor.getString(cursor.getColumnIndex(NOTIFICATION_MESSAGE));
            String payload = cursor.getString(cursor.getColumnIndex(NOTIFICATION_PAYLOAD));
            boolean playSound = cursor.getInt(cursor.getColumnIndex(NOTIFICATION_PLAYSOUND)) == 1;
            cursor.close();

            return new JobNotification(id, message, payload, data, playSound);
        }

        if (cursor != null) {
            cursor.close();
        }
        return null;
    }


    /**
     * Owns the schema. onCreate runs once for a new database file, and onUpgrade runs when
     * DATABASE_VERSION is higher than the version stored in the file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * The integer primary key id is SQLite's rowid, so each insert without an id gets a higher
         * number. emptyReportsQueue relies on this for its oldest-first order.
         */
        private static final String TABLE_REPORTS_QUEUE_CREATE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_REPORTS_QUEUE
                        + " (id integer primary key,"
                        + " version integer,"
                        + " level integer,"
                        + " title string,"
                        + " message string,"
                        + " details string,"
                        + " created long);";


        private static final String TABLE_DEBUG_EVENTS_CREATE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_DEBUG_EVENTS + " (" + DE_VEHICLE_SESSION_ID + " integer, " + DE_TIME + " long, " + DE_EVENT
                        + " string);";

        /**
         * IF NOT EXISTS lets the same statement run in both onCreate and onUpgrade without failing
         * on a table that already exists.
         */
        private static final String TABLE_LFB_CREATE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_LOCATIONS_FOR_BOOKING + " (" + LFB_ID + " integer primary key, " + LFB_ACCURACY + " double, "
                        + LFB_BEARING + " double, " + LFB_LATITUTDE + " double, " + LFB_LONGITUDE + " double, " + LFB_SPEED + " double, "
                        + LFB_ORDER_ID + " int, " + LFB_TIME_MS + " long);";


        private static final String TABLE_NOTIFICATIONS_CREATE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATION + " (" + NOTIFICATION_ID + " integer primary key, " + NOTIFICATION_MESSAGE + " string, "
                        + NOTIFICATION_PAYLOAD + " string, " + NOTIFICATION_DATA + " string, " + NOTIFICATION_PLAYSOUND + " integer default 0);";


        private static final String TABLE_NOTIFICATIONS_DROP =
                "DROP TABLE " + TABLE_NOTIFICATION + ";";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_DEBUG_EVENTS_CREATE);
            db.execSQL(TABLE_REPORTS_QUEUE_CREATE);
            db.execSQL(TABLE_LFB_CREATE);
            db.execSQL(TABLE_NOTIFICATIONS_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Creates only the tables that are missing. Tables that exist keep their rows and
            // their old columns.
            db.execSQL(TABLE_DEBUG_EVENTS_CREATE);
            db.execSQL(TABLE_LFB_CREATE);
            db.execSQL(TABLE_NOTIFICATIONS_CREATE);
        }


    }
}
