/*
 * Keeps the driver app's settings and state as key-value pairs in the preferences returned by
 * MyApp.app.getMyPrefs(), through static getter and setter pairs that each fetch that store
 * afresh. Each key getter supplies its own fallback for an absent key, and each setter writes one
 * key, or two for username and password, then calls commit() before returning. A getter and its
 * setter must use the same key string and value type, because stored values are found only by that
 * key. getToken combines the stored username and password into an encrypted credential.
 */
package com.mellabex.driverslibrary.utils;

import android.content.SharedPreferences;

import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.data.C;

/**
 * Has only static members and no fields, so every value lives in preferences and all callers read
 * the same keys.
 */
public final class SharedPrefsData
{
	/**
	 * Exposes the underlying preferences for operations not wrapped here; every accessor below
	 * makes this same MyApp.app.getMyPrefs() call, so MyApp.app must be set before any of them
	 * runs.
	 */
	public static SharedPreferences getSharedPreference()
	{
		return MyApp.app.getMyPrefs();
	}
	
	//The current application version
	public static void setAppVersion(int version)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("app_version", version);
		// commit() writes to storage synchronously on the calling thread and returns a success
		// flag; that flag is not checked here or in any setter below.
		editor.commit();
	}
	public static int getAppVersion()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// A version that was never stored reads as 1.
		return sp.getInt("app_version", 1);
	}
	
	//The application id
	public static int getAppId()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// An id that was never stored reads as 0.
		return sp.getInt("app_id", 0);
	}
	public static void setAppId(int id)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("app_id", id);
		editor.commit();
	}
	
	//Debug mode level
	public static int getDebugMode()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// With nothing stored the level reads as 0.
		return sp.getInt("debug_mode", 0);
	}
	public static void setDebugMode(int level)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("debug_mode", level);
		editor.commit();
	}
	
	//id of the vehicle associated with this account
	public static String getVehicleId()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// The key is spelled vehicelId; reads and writes must keep this exact spelling, since a
		// changed key would not find ids already stored and would return the empty default.
		return sp.getString("vehicelId", "");
	}
	public static void setVehicleId(String id)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		// Android documents putString with null as removing the key, after which getVehicleId
		// returns the empty string.
		editor.putString("vehicelId", id);
		editor.commit();
	}
	//id of the vehicle's current on road session
	public static String getVehicleSessionId()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Uses the same vehicel spelling as the vehicle id key; an absent session reads as the
		// empty string.
		return sp.getString("vehicelOnRoadId", "");
	}
	public static void setVehicleSessionId(String id)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("vehicelOnRoadId", id);
		editor.commit();
	}
	//current status of the vehicle
	public static int getVehicleStatus()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// With no stored status this returns 20, while ShutdownReceiver writes 0 at power-off, so
		// a fresh install and a phone that was shut down read different values.
		return sp.getInt("vehicle_status", 20);
	}
	public static void setVehicleStatus(int status)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("vehicle_status", status);
		editor.commit();
	}
	
	//whether a job was cancelled outside of the home activity
	public static Boolean getJobCancelledOutsideOfHomeActivity()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// getBoolean returns a primitive that is boxed into the Boolean result, so this getter
		// never returns null.
		return sp.getBoolean("job_cancelled_outside_of_home_activity", false);
	}
	public static void setJobCancelledOutsideOfHomeActivity(Boolean b)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		// The Boolean parameter is unboxed for putBoolean, so passing null throws
		// NullPointerException before anything is written; the same holds for every setter here
		// that takes a Boolean.
		editor.putBoolean("job_cancelled_outside_of_home_activity", b);
		editor.commit();
	}
	
	
	//User authentication detail
	//username
	public static String getUsername()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Username and password are separate keys read independently; each defaults to the empty
		// string.
		return sp.getString("username", "");
	}
	//password
	public static String getPassword()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getString("password", "");
	}
	//Setter for user authentication detail
	public static void setUsernameAndPassword(String username, String password)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", username);
		// Both keys go into one editor and are written by a single commit rather than two.
		editor.putString("password", password);
		editor.commit();
	}
	/**
	 * Changes only the username and leaves any stored password as it is.
	 */
	public static void setUsername(String username)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", username);
		editor.commit();
	}
	
	//Whther user is currently logged in
	public static boolean isUserLoggedIn()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getBoolean("userLoggedIn", false);
	}
	public static void setUserLoggedIn(Boolean loggedIn) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("userLoggedIn", loggedIn);
		editor.commit();
	}
	
	//Whether service is on or not
	public static boolean isServiceOn()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getBoolean("service_on", false);
	}
	public static void setServiceOn(Boolean serviceOn) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("service_on", serviceOn);
		editor.commit();
	}
	
	//Whther user has saved password
	public static boolean isPasswordSaved()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Unlike most flags here this one defaults to true, so a user who never made a choice
		// reads as having saved the password.
		return sp.getBoolean("savedPassword", true);
	}
	public static void setPasswordSave(Boolean savedPass) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("savedPassword", savedPass);
		editor.commit();
	}
	
	//whether a login is in progress
	public static boolean isCurrentlyLogingIn()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Being stored rather than held in memory, this flag outlives the process and stays true
		// until false is written.
		return sp.getBoolean("currently_login_in", false);
	}
	public static void setCurrentlyLogingIn(Boolean login) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("currently_login_in", login);
		editor.commit();
	}
	
	public static String getToken()
	{
		// A new MessageCipher is built on each call; nothing is kept between calls.
		MessageCipher cypher = new MessageCipher();
		try {
			// The plaintext is the stored username, a semicolon, then the stored password:
			// username a and password b give a;b, and with neither stored it is a lone semicolon.
			return cypher.encrypt(
						SharedPrefsData.getUsername() + ";" +
						SharedPrefsData.getPassword(),
						"REPLACE_WITH_KEY"
					);
		} catch (Exception e) {
			// Any exception from encryption is reported as SEVERE and logged, and the method
			// returns null, so callers must check for null before using the token.
			new SystemReport(e, "CommonUtils.getToken()", SystemReport.SEVERE);
			AppLogging.logGeneralException(SharedPrefsData.class, e);
			return null;
		}
	}
	
	public static int getLastLoginStatus()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Like most int and long keys below, an absent value falls back to C.DefVal.INT, which
		// callers can compare against to tell an unset value.
		return sp.getInt("last_login_attempt_status", C.DefVal.INT);
	}
	public static void setLastLoginStatus(int status) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("last_login_attempt_status", status);
		editor.commit();
	}

	public static long getLastStatusUpdateTime() 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// The int default is widened to long; the key is written with putLong and must be read
		// with getLong, since SharedPreferences throws ClassCastException when the stored type
		// differs.
		return sp.getLong("last_status_update_attempt", C.DefVal.INT);
	}
	public static void setStatusUpdateAttempt() 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		// Takes the current wall-clock time in milliseconds itself instead of a caller's value, so
		// each call stamps the moment of the attempt.
		editor.putLong("last_status_update_attempt", System.currentTimeMillis());
		editor.commit();
	}
	
	public static int getWidgetId()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getInt("widget_id", C.DefVal.INT);
	}
	public static void setWidgetId(int id) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("widget_id", id);
		editor.commit();
	}
	
	public static String getDeviceId()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// A device id that was never stored reads as the empty string.
		return sp.getString("device_id", "");
	}
	public static void setDeviceId(String id) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("device_id", id);
		editor.commit();
	}
	
	public static double getLatitude() 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Latitude is stored as a float, so this widens it back to double with only float
		// precision; the int default is widened to float.
		return sp.getFloat("latitude", C.DefVal.INT);
	}
	public static void setLatitude(double lat) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		// The cast keeps about seven significant digits, so a latitude given with more decimals
		// comes back rounded.
		editor.putFloat("latitude", (float) lat);
		editor.commit();
	}
	public static float getBearing() 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Bearing, speed and accuracy are stored as floats directly, with no conversion on either
		// side.
		return sp.getFloat("bearing", C.DefVal.INT);
	}
	public static void setBearing(float bearing) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("bearing", bearing);
		editor.commit();
	}
	public static float getSpeed() 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getFloat("speed", C.DefVal.INT);
	}
	public static void setSpeed(float speed) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("speed", speed);
		editor.commit();
	}
	public static double getLongitude() 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Longitude makes the same float round trip as latitude.
		return sp.getFloat("longitude", C.DefVal.INT);
	}
	public static void setLongitude(double lng) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("longitude", (float) lng);
		editor.commit();
	}
	public static float getAccuracy() 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getFloat("accuracy", C.DefVal.INT);
	}
	public static void setAccuracy(float accuracy) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("accuracy", accuracy);
		editor.commit();
	}
	public static long getLocationTime()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// The fix time is kept as a long, read and written with the long accessors.
		return sp.getLong("location_time", C.DefVal.INT);
	}
	public static void setLocationTime(long time) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("location_time", time);
		editor.commit();
	}
	
	
	//last location update data
	public static long getServerLocationUpdatedTime()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getLong("server_location_updated_time", C.DefVal.INT);
	}
	public static void setServerLocationUpdatedTime(long time) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("server_location_updated_time", time);
		editor.commit();
	}
	public static boolean isLocationUpdatedOnServer()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Defaults to true, so before any update attempt the location reads as already delivered.
		return sp.getBoolean("server_location_update_success", true);
	}
	public static void setLocationUpdatedOnServer(Boolean updated) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("server_location_update_success", updated);
		editor.commit();
	}
	public static boolean isLocationProviderGPS()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Defaults to true, so with nothing stored the GPS provider is assumed.
		return sp.getBoolean("location_gps_provider", true);
	}
	public static void setLocationProviderGPS(Boolean isGPS) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("location_gps_provider", isGPS);
		editor.commit();
	}
	
	public static int getCurrentJob()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// currentJob and homeJob are separate keys; setting one leaves the other unchanged.
		return sp.getInt("currentJob", C.DefVal.INT);
	}
	public static void setCurrentJob(int orderId) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("currentJob", orderId);
		editor.commit();
	}
	public static int getHomeJob()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getInt("homeJob", C.DefVal.INT);
	}
	public static void setHomeJob(int orderId) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("homeJob", orderId);
		editor.commit();
	}
	
	
	//whether the server has been notified that the current job has started
	public static boolean isServerNotifiedJobStarted()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Defaults to true, so with no job history the start reads as already notified.
		return sp.getBoolean("server_notified_started", true);
	}
	public static void setServerNotifiedJobStarted(Boolean started) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("server_notified_started", started);
		editor.commit();
	}
	
	//whether the server has been notified that the current job has ended
	public static boolean isServerNotifiedJobEnded()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Defaults to true for the same reason as the start flag.
		return sp.getBoolean("server_notified_ended", true);
	}
	public static void setServerNotifiedJobEnded(Boolean ended) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("server_notified_ended", ended);
		editor.commit();
	}
	
	//the job id of the last job after it is complete
	public static int getPreviousCurrentJob()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// The key is job_id_ended, not a name matching the method; both accessors must keep it.
		return sp.getInt("job_id_ended", C.DefVal.INT);
	}
	public static void setPreviousCurrentJob(int job_id) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("job_id_ended", job_id);
		editor.commit();
	}
	
	//the rate of refreshing new orders summary
	public static int getNewOrderRefreshRate()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// An absent rate reads as 120; the setter's parameter names the unit as seconds.
		return sp.getInt("new_order_fresh_refresh", 120);
	}
	public static void setNewOrderRefreshRate(int seconds) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("new_order_fresh_refresh", seconds);
		editor.commit();
	}
	
	//the order id that has to be acknowledged
	public static int getOrderToAcknowledgeId()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getInt("new_order_ack_id", C.DefVal.INT);
	}
	public static void setOrderToAcknowledgeId(int id) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("new_order_ack_id", id);
		editor.commit();
	}
	
	//whether the order notification is showing
	public static boolean isOrderNotificationShown()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Defaults to false, so with nothing stored no order notification counts as showing.
		return sp.getBoolean("new_order_ack_showing", false);
	}
	public static void setOrderNotificationShown(Boolean showing) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("new_order_ack_showing", showing);
		editor.commit();
	}
	
	//reference of the last type 2 notification shown
	public static String getLastNotifType2ShownRef()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getString("last_notif_type2_shown", "");
	}
	public static void setLastNotifType2ShownRef(String reference) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("last_notif_type2_shown", reference);
		editor.commit();
	}
	
	//last order NO SHOW status
	public static boolean isLastJobNoShow()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Defaults to true when nothing has been stored.
		return sp.getBoolean("last_job_no_show", true);
	}
	public static void setLastJobNoShow(Boolean noShow) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("last_job_no_show", noShow);
		editor.commit();
	}
	
	//last time the app was checked for newer versions
	public static long getLastAppVersionCheckDone()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getLong("version_check_done_date", C.DefVal.INT);
	}
	public static void setLastAppVersionCheckDone(long date) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("version_check_done_date", date);
		editor.commit();
	}
	
	//whether to force the screen to stay on
	public static boolean forceScreenOn()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Defaults to true, so the screen is kept on unless false has been written.
		return sp.getBoolean("force_screen_on", true);
	}
	public static void setForceScreenOn(Boolean on) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("force_screen_on", on);
		editor.commit();
	}
	
	
	//whether to log in at boot
	public static boolean loginAtBoot()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Defaults to false, so logging in at boot is off until turned on.
		return sp.getBoolean("login_at_boot", false);
	}
	public static void setLoginAtBoot(Boolean login) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("login_at_boot", login);
		editor.commit();
	}
	
	//the last time the home screen orders were refreshed
	public static long getOrderRefreshHomeDone()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getLong("order_refresh_time", C.DefVal.INT);
	}
	public static void setOrderRefreshHomeDone(long time) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("order_refresh_time", time);
		editor.commit();
	}

	//the phone's notification registration id
	public static String getNotificationRegistrationId()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// An id that was never stored reads as the empty string.
		return sp.getString("notif_reg_id", "");
	}
	public static void setNotificationRegistrationId(String id) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("notif_reg_id", id);
		editor.commit();
	}
	
	//Whether the server has been notified of the new registration id
	public static boolean isServerNotifiedOfRegistrationId()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Defaults to false; storing a new registration id does not reset this flag, so callers
		// must write false themselves when the id changes.
		return sp.getBoolean("notif_reg_id_server", false);
	}
	/**
	 * Takes a primitive boolean, so unlike the Boolean setters it cannot receive null.
	 */
	public static void setServerNotifiedOfRegistrationId(boolean notified)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("notif_reg_id_server", notified);
		editor.commit();
	}
	
	//the last time a notification was acknowledged
	public static long getLastNotificationAcknowledgedTime()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getLong("notif_ack_time", C.DefVal.INT);
	}
	public static void setLastNotificationAcknowledgedTime(long time) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("notif_ack_time", time);
		editor.commit();
	}
	
	//the reference of the last acknowledged notification
	public static String getLastNotificationAcknowledgedRef()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getString("notif_ack_ref", "");
	}
	public static void setLastNotificationAcknowledgedRef(String ref) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("notif_ack_ref", ref);
		editor.commit();
	}

	//the last session attempt time
	public static long getLastSessionTry()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// The key contains a space, session_last try, and both accessors must keep it exactly so.
		return sp.getLong("session_last try", C.DefVal.INT);
	}
	public static void setLastSessionTry(long time) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("session_last try", time);
		editor.commit();
	}

	//the total number of tries
	public static int getSessionTotalTrials()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// The trial count is separate from the last try time; updating one leaves the other as it
		// was.
		return sp.getInt("session_total_trials", C.DefVal.INT);
	}
	public static void setSessionTotalTrials(int trials) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("session_total_trials", trials);
		editor.commit();
	}

	//driver id
	public static int getDriverId()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getInt("driverId", C.DefVal.INT);
	}
	public static void setDriverId(int driverId)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("driverId", driverId);
		editor.commit();
	}

	//firebase token
	public static String getFirebaseToken()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getString("firebaseToken", "");
	}
	public static void setFirebaseToken(String firebaseToken)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("firebaseToken", firebaseToken);
		editor.commit();
	}

	//user id
	public static String getUserId()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getString("userId", "");
	}
	public static void setUserId(String userId)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("userId", userId);
		editor.commit();

	}

	//user distance unit
	public static String getDistanceUnit()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// A unit that was never stored reads as km.
		return sp.getString("distanceUnit", "km");
	}
	public static void setDistanceUnit(String distanceUnit)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("distanceUnit", distanceUnit);
		editor.commit();
	}

	//whether driver self allocation is enabled.
	public static Boolean getDriverSelfAllocationEnabled()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Returns a boxed Boolean that is never null, defaulting to false.
		return sp.getBoolean("driverSelfAllocationEnabled", false);
	}
	public static void setDriverSelfAllocationEnabled(Boolean enabled)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("driverSelfAllocationEnabled", enabled);
		editor.commit();
	}

	//Whether driver hand back is enabled.
	public static Boolean getDriverHandBackEnabled()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getBoolean("driverHandBackEnabled", false);
	}
	public static void setDriverHandBackEnabled(Boolean enabled)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("driverHandBackEnabled", enabled);
		editor.commit();
	}

	// Terms and conditions accepted
	public static boolean isTermsAndConditionsAccepted()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Defaults to false, so terms count as not accepted until true is written.
		return sp.getBoolean("terms_and_conditions_accepted", false);
	}
	public static void setTermsAndConditionsAccepted(Boolean accepted)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("terms_and_conditions_accepted", accepted);
		editor.commit();
	}

	public static float getLastKnownBearing() 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// last_bearing, last_latitude and last_longitude are separate keys from bearing, latitude
		// and longitude, so writing the current location leaves these untouched.
		return sp.getFloat("last_bearing", C.DefVal.INT);
	}
	public static void setLastKnownBearing(float bearing) 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("last_bearing", bearing);
		editor.commit();
	}

	public static double getLastKnownLatitude() 
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getFloat("last_latitude", C.DefVal.INT);
	}
	public static void setLastKnownLatitude(double lat)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		// The cast stores the coordinate as a float, keeping about seven significant digits.
		editor.putFloat("last_latitude", (float) lat);
		editor.commit();
	}

	public static double getLastKnownLongitude()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		return sp.getFloat("last_longitude", C.DefVal.INT);
	}
	public static void setLastKnownLongitude(double lng)
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("last_longitude", (float) lng);
		editor.commit();
	}

	//server addresses; runs and tests point them elsewhere by writing the keys
	//base of the dispatch server API, ending in '/'
	public static String getApiUrl()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// Returns a stored api_url when present, otherwise the built-in default; this class has no
		// setter for it, so writing it takes an editor from getSharedPreference().
		return sp.getString("api_url", "https://api.taxiservice.example/");
	}
	public static String getSystemReportsUrl()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// The reports address has its own key and default, independent of the API base.
		return sp.getString("system_reports_url", "http://api.ridehail.example/systemReports/");
	}
	public static String getChatUrl()
	{
		SharedPreferences sp = MyApp.app.getMyPrefs();
		// chat_url defaults to the same address as the API base, but the two keys are stored and
		// changed independently.
		return sp.getString("chat_url", "https://api.taxiservice.example/");
	}
}
