/*
 * Writes messages to the Android log only when the default shared preference "applicationLogging"
 * is true; that preference defaults to false. Long messages are split into 3000-character pieces.
 * LOG_FORCE_H logs whatever the preference says.
 */
package com.mellabex.driverslibrary.utils;

import android.preference.PreferenceManager;
import android.util.Log;

import com.mellabex.driverslibrary.MyApp;

public class Logger {
	private static final boolean IS_LOG = false;
	
	/**
	 * Splits at fixed offsets into at most four warning entries, and everything past 9000
	 * characters goes into the fourth piece. A 10000-character message logs as 3000, 3000, 3000
	 * and 1000 characters.
	 */
	public static void LOG(String TAG, String msg) {
		if(PreferenceManager.getDefaultSharedPreferences(MyApp.app).getBoolean("applicationLogging", false)) {
			if(msg.length() < 3000) {
				Log.w(TAG, msg);
			} else if(msg.length() < 6000) {
				Log.w(TAG, msg.substring(0, 3000));
				Log.w(TAG, msg.substring(3000, msg.length()));
			} else if(msg.length() < 9000) {
				Log.w(TAG, msg.substring(0, 3000));
				Log.w(TAG, msg.substring(3000, 6000));
				Log.w(TAG, msg.substring(6000, msg.length()));
			} else {
				Log.w(TAG, msg.substring(0, 3000));
				Log.w(TAG, msg.substring(3000, 6000));
				Log.w(TAG, msg.substring(6000, 9000));
				Log.w(TAG, msg.substring(9000, msg.length()));
			}
		}
	}
	
	/**
	 * Error-level variant with at most two pieces: a 7000-character message logs as 3000 and then
	 * 4000 characters.
	 */
	public static void LOG_H(String TAG, String message) {
		if(PreferenceManager.getDefaultSharedPreferences(MyApp.app).getBoolean("applicationLogging", false)) {
			if(message.length() < 3000) {
				Log.e(TAG, message);
			} else {
				Log.e(TAG, message.substring(0, 3000));
				Log.e(TAG, message.substring(3000, message.length()));
			}
		}
	}
	
	public static void LOG_E(String TAG, Exception e) {

		if(PreferenceManager.getDefaultSharedPreferences(MyApp.app).getBoolean("applicationLogging", false)) {
			String trace = android.util.Log.getStackTraceString(e);
            Log.e(TAG,  trace);
		}
	}

	public static void LOG_FORCE_H(String TAG, String message) {
		Log.e(TAG, message);
	}
}
