/*
 * Static helpers that parse push payloads into PushNotification objects and route them. In the
 * background a notification is saved to the local database; in the foreground
 * NotificationsActivity is opened with it. GetOrderToAcknowledgeTask first fetches the booked
 * order, saves it with the notification reference and then routes the notification.
 * SendAcknowledgementToServerTask records an acknowledgement locally and reports it to the server.
 */
package com.mellabex.driverslibrary.notif;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.mellabex.driverslibrary.NotificationsActivity;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.data.JobNotification;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.data.PushNotification;
import com.mellabex.driverslibrary.push.GcmIntentService;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.Foreground;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

public class OCNotificationManager {

	private static NotificationManager mNotificationManager;


	@SuppressLint("NewApi")
	public static void displayNotification(PushNotification push) {

		Context context = push.getContext();
		if (context == null) {
            return;
        }

		if (!Foreground.get().isForeground()) {
			MyDb.getInstance().saveNotification(
					new JobNotification(push.getBookingId(), push.getMessage(), push.getServerPayload(), push.getData(), false));
		} else {
			Intent intent = new Intent(context, NotificationsActivity.class);
			// The message extra carries the whole raw payload, the same value as payload.
			intent.putExtra("message", push.getServerPayload());
			intent.putExtra("payload", push.getServerPayload());
			intent.putExtra("data", push.getData());
			intent.putExtra("play_sound", true);
			// NEW_TASK is required because the context need not be an Activity. SINGLE_TOP lets an
			// activity already on top receive the intent instead of stacking a copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static PushNotification extractNotificationFromPayload(String s) {

		Log.d("newlog", "extractNotificationFromPayload: " + s);
		PushNotification push = new PushNotification();

		if (s == null) {
			return push;
		}

		try {
			// Text before the first '$' is skipped, and each later segment is a tag letter plus
			// its value. A malformed segment stops parsing but keeps the earlier fields.
			String[] spl = s.split("\\$");

			for (int i = 1; i < spl.length; i++) {
				if (spl[i].charAt(0) == 'M') {
					push.setMessage(spl[i].substring(1));
					push.setMessage(push.getMessage().replace("\\n", "\n"));
				}
				if (spl[i].charAt(0) == 'I') {
					push.setMessageType(Integer.parseInt(spl[i].substring(1)));
				}
				if (spl[i].charAt(0) == 'N') {
					push.setNotifRef(spl[i].substring(1));
				}
				if (spl[i].charAt(0) == 'A') {
					push.setRequiresAcknowledgement(Integer.parseInt(spl[i]
							.substring(1)) == 1);
				}
				if (spl[i].charAt(0) == 'D') {
					push.setDisplayTime(Integer.parseInt(spl[i].substring(1)));
				}
				if (spl[i].charAt(0) == 'S') {
					push.setSoundName(spl[i].substring(1));
				}
				if (spl[i].charAt(0) == 'R') {
					push.setSoundRepeat(Integer.parseInt(spl[i].substring(1)));
				}
				if (spl[i].charAt(0) == 'B') {
					push.setBookingId(Integer.parseInt(spl[i].substring(1)
							.trim()));
				}
			}

		} catch (Exception e) {
			AppLogging.logGeneralException(GcmIntentService.class, e);
		}

		push.setServerPayload(s);

		return push;
	}

	public static PushNotification extractNotificationFromBundle(Bundle bundle) {

		try {
			// The parser catches its own errors, so this catch mainly covers a null bundle. In
			// that case null is returned, and callers must check for it.
			PushNotification notification = extractNotificationFromPayload(bundle.getString("payload"));
			notification.setData(bundle.getString("data"));
			return notification;
		} catch (Exception e) {
			AppLogging.logGeneralException(GcmIntentService.class, e);
		}

		return null;
	}

	// Scales the app icon down to 36x36
	private static Bitmap getResizedNotificationIcon(Context c) {

		return Bitmap.createScaledBitmap(((BitmapDrawable) c.getResources().getDrawable(R.drawable.icon))
				.getBitmap(), 36, 36, true);
	}

	/**
	 * Stores the acknowledged notification reference and notifies the server of the acknowledgement.
	 */
	public static class SendAcknowledgementToServerTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... strings) {

			// Recorded before the network call, so the local reference and time are kept even when
			// the server cannot be told.
			SharedPrefsData.setLastNotificationAcknowledgedRef(strings[0]);
			SharedPrefsData.setLastNotificationAcknowledgedTime(System.currentTimeMillis());

			// Expects one argument, the notification reference; calling with none throws
			// ArrayIndexOutOfBoundsException.
			return ServerCommunications.notifyPushNotificationAcknowledged(strings[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

	public static class GetOrderToAcknowledgeTask extends AsyncTask<PushNotification, Integer, Order> {

		private PushNotification mNotif;

		@Override
		protected Order doInBackground(PushNotification... notifications) {

			// Kept in a field because onPostExecute receives only the order.
			mNotif = notifications[0];
			return ServerCommunications.getOrder(notifications[0].getBookingId());
		}

		@Override
		protected void onPostExecute(Order order) {

			Log.d("newlog", "onPostExecute: " + order);
			if (order != null) {
				order.setNotifRef(mNotif.getNotifRef());
				Order.saveNewOrderToPrefs(order);
			}

			// Runs whether or not the order was fetched, so a failed lookup still shows or stores
			// the notification.
			OCNotificationManager.displayNotification(mNotif);
		}
	}
}
