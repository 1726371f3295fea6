/*
 * Shows a full-screen offer of a live job taken from a push payload, with a looping alert sound, a
 * one-second countdown and a timed auto-dismiss, and lets the driver accept or dismiss it.
 * onCreate parses the payload into mNotif, then starts the sound and countdown and listens for
 * job-cancellation broadcasts. onResume holds a screen wake lock and calls displayOrder, which
 * fills the views from the message text and wires both buttons. Accept, dismiss and auto-dismiss
 * each send an acknowledgement when the notification has a non-empty reference, and delete the
 * stored notification. Accepting runs DoAcceptJobTask, which sends the booking id to the server
 * and finishes the screen when the reply arrives.
 */
package com.mellabex.driverslibrary;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.MeteredPricing;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.data.PushNotification;
import com.mellabex.driverslibrary.notif.OCNotificationManager;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.SystemReport;

import org.apache.commons.lang3.StringUtils;

public class LiveOrderNotificationActivity extends Activity {
	private ProgressDialog mDialog;
	private MediaPlayer mMP;
	private PushNotification mNotif;
	/**
	 * Seconds shown on the countdown; starts at the notification's display time, or 20 when that
	 * is 0.
	 */
	private int mSecondsLeft;
	/**
	 * Extra key for the sound flag; when extras exist but lack this key, getBoolean yields false
	 * and no sound plays.
	 */
	public static final String PLAY_SOUND = "play_sound";
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	/** Runs the auto-dismiss; cleared when the driver accepts or dismisses, and at destroy. */
	private final Handler mAutoDismissHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("newlogpush", "LiveOrderNotificationActivity: ");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_order_notification);
		
		// initialize the PowerManager and the WakeLock
		mPowerManager = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// Screen-bright lock keeps the display on; it is acquired in onResume and released in
		// onPause.
		mWakeLock = this.mPowerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass()
						.getName());
		
		findViewById(R.id.title).setBackgroundDrawable(
				AppCssColors.selectorBackgroundColor(
						this, 
						AppCssColors.getColor("button_alert_color", this), 
						AppCssColors.getColor("button_alert_pressed_color", this)
						)
		);
		
		// Clear any pending notifications
		NotificationManager notif_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notif_manager.cancelAll();
		
		// playSound, setUpCountdown and displayOrder read mNotif without a null check, so the
		// launching intent must carry extras with a "message" payload.
		Bundle b = getIntent().getExtras();
		boolean playSound = true;
		if (b != null) {
			playSound = b.getBoolean(PLAY_SOUND);
			mNotif = OCNotificationManager.extractNotificationFromPayload(b.getString("message"));
		}

		AppLogging.logDisplayLiveNotificationOrder(mNotif);

		if(playSound)
			playSound();
		
		setUpCountdown();
		
		/**
		 * Finish when a job cancellation is broadcast.
		 */
		registerReceiver(mJobCancelledBroadcastsReceiver, new IntentFilter(HomeActivity.JOB_IS_CANCELLED));
	}
	
	private BroadcastReceiver mJobCancelledBroadcastsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Records that the cancellation arrived while this screen, not HomeActivity, was in
			// front.
			SharedPrefsData.setJobCancelledOutsideOfHomeActivity(true);
			LiveOrderNotificationActivity.this.finish();
		}
	};
	
	
	
	
	private void playSound() {
		try {
			// Releasing the earlier player first means a repeat call leaves only one player alive.
			if (mMP != null)
				mMP.release();

			mMP = MediaPlayer.create(LiveOrderNotificationActivity.this, R.raw.notification);
			mMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mMP.setVolume(0.5f, 0.5f);
			mMP.setLooping(true);
			mMP.start();
		} catch (IllegalStateException e) {
			new SystemReport(e, "LiveOrderNotificationActivity", SystemReport.WARNING);
			AppLogging.logGeneralException(this.getClass(), e);
		}

		// schedule force stopping the ringtone after time is elapsed
		final Handler handler = new Handler();
		final Runnable r = new Runnable() {

			public void run() {
				try {
					if(mMP != null)
						mMP.stop();
				} catch (Exception e) {
					AppLogging.logDialogException(LiveOrderNotificationActivity.this.getClass(), e);
				}

			}
		};

		// The sound stops after the display time, capped at 29770 ms, with 0 meaning 20 s: a 45 s
		// display time gives 45000 > 29770, so it stops at 29770 ms, and 10 s gives 10000 ms.
		if (mNotif.getDisplayTime() * 1000 > 29770) {
			handler.postDelayed(r, 29770);
		} else if (mNotif.getDisplayTime() == 0) {
			handler.postDelayed(r, 20 * 1000);
		} else {
			handler.postDelayed(r, mNotif.getDisplayTime() * 1000);
		}
	}
	
	private void setUpCountdown() {
		mSecondsLeft = mNotif.getDisplayTime();
		if(mSecondsLeft == 0)
			mSecondsLeft = 20;

		final TextView countdown  = (TextView) findViewById(R.id.countdown);
		countdown.setText(Integer.toString(mSecondsLeft));
		countdown.setBackgroundColor(AppCssColors.getColor("countdown_color", this));
		countdown.setTextColor(AppCssColors.getColor("countdown_text_color", this));
		
		 // create our event object
		final Handler handler = new Handler();

		// define our task objects that we will run
		handler.postDelayed(new Runnable () {

			// The Handler was created on the main thread, so runOnUiThread runs the decrement at
			// once and the check below sees the new value: starting at 3 the display shows 2, 1, 0
			// and the loop then stops.
			public void run() {
				Runnable r  = new Runnable() {
					public void run() {
						mSecondsLeft--;
						countdown.setText(Integer.toString(mSecondsLeft));
					}
				};

				LiveOrderNotificationActivity.this.runOnUiThread(r);

				if(mSecondsLeft > 0)
					handler.postDelayed(this, 1000 * 1);
			}

		}, 1000 * 1);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		this.mWakeLock.acquire();
		
		// Runs on every resume, so each resume posts another auto-dismiss timed from that resume.
		displayOrder();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	    
		
		
		// Clears the shown flag whenever the screen leaves the foreground, not only when it
		// finishes.
		SharedPrefsData.setOrderNotificationShown(false);
		if(this.mWakeLock.isHeld())
			try {
				this.mWakeLock.release();
			}  catch (Exception e) {
				AppLogging.logGeneralException(getClass(), e);
			}
		
	}

	private void displayOrder() {
		// Auto-dismiss path: acknowledges, deletes the stored notification by booking id, stamps
		// the acknowledgement time and closes.
		final Runnable r = new Runnable() {
			public void run() {
				// acknowledge its view using notification key 
				if(mNotif != null && mNotif.getNotifRef() != null && !mNotif.getNotifRef().equals("")) {
					new OCNotificationManager.SendAcknowledgementToServerTask().execute(mNotif.getNotifRef());
				}
				
				MyDb.getInstance().deleteNotification(mNotif.getBookingId());
				SharedPrefsData.setLastNotificationAcknowledgedTime(System.currentTimeMillis());
				LiveOrderNotificationActivity.this.finish();
			}
		};

		// A display time of zero or below falls back to 20 seconds, matching the countdown and
		// sound defaults.
		if (mNotif.getDisplayTime() > 0)
			mAutoDismissHandler.postDelayed(r, mNotif.getDisplayTime() * 1000);
		else
			mAutoDismissHandler.postDelayed(r, 20 * 1000);

		TextView from = (TextView) findViewById(R.id.from);
		TextView to = (TextView) findViewById(R.id.to);
		TextView passenger = (TextView) findViewById(R.id.passenger);
		TextView price = (TextView) findViewById(R.id.price);
		ImageView arrow = (ImageView) findViewById(R.id.arrow);
		arrow.setVisibility(View.GONE);

		// The order held in prefs is used only to pick the price text and the id to delete.
		final Order order = Order.createNewOrderFromPrefs();

		String message = mNotif.getMessage();
Log.d("newlog", "displayOrder: " + message);
		// Fields are cut from the plain message by markers; for "FROM: A TO: B PASS: 2 SMALL: 0
		// PRICE: 12 ." from is "A " with its trailing space, and a missing marker makes
		// substringBetween return null.
		String fromStr = StringUtils.substringBetween(message, "FROM: ", "TO: ");
		String toStr = StringUtils.substringBetween(message, "TO: ", "PASS: ");
		String passengerStr = StringUtils.substringBetween(message, "PASS: ", "SMALL: ");
		String priceStr = StringUtils.substringBetween(message, "PRICE: ", " .");

		from.setText(fromStr);
		to.setText(toStr);
		passenger.setText(passengerStr);

		if (order != null) {			
			MeteredPricing meteredPricing = order.getMeteredPricing();
			// An order on an external meter shows a fixed label instead of the price from the
			// message.
			if (meteredPricing != null && meteredPricing.isFromExternalMeter())
				price.setText(R.string.external_metered_pricing);
			else
				price.setText(priceStr);

		} else {
			price.setText(priceStr);
		}

		final Button accept = (Button) findViewById(R.id.accept);
		accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (mMP != null)
						mMP.stop();
				} catch (Exception e) {
					AppLogging.logDialogException(LiveOrderNotificationActivity.this.getClass(), e);
				}
				// Cancels the pending auto-dismiss so it cannot close the screen while the accept
				// request is running.
				mAutoDismissHandler.removeCallbacksAndMessages(null);
				
				if(mNotif != null && mNotif.getNotifRef() != null && !mNotif.getNotifRef().equals("")) {
					new OCNotificationManager.SendAcknowledgementToServerTask().execute(mNotif.getNotifRef());
				}

				// The task, not this click, finishes the activity once the server replies.
				new DoAcceptJobTask().execute();

				// Deletes by the prefs order's id, so nothing is deleted here when no order is
				// stored.
				if (order != null)
					MyDb.getInstance().deleteNotification(order.getId());
			}
		});
		

		final Button later = (Button) findViewById(R.id.dismiss);
		later.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (mMP != null)
						mMP.stop();
				} catch (Exception e) {
					AppLogging.logDialogException(LiveOrderNotificationActivity.this.getClass(), e);
				}
				mAutoDismissHandler.removeCallbacksAndMessages(null);

				if(mNotif != null && mNotif.getNotifRef() != null && !mNotif.getNotifRef().equals("")) {
					new OCNotificationManager.SendAcknowledgementToServerTask().execute(mNotif.getNotifRef());
				}
				
				// Dismissing stamps the acknowledgement time at once, while accepting stamps it
				// only after a successful server reply.
				SharedPrefsData.setLastNotificationAcknowledgedTime(System.currentTimeMillis());
				
				if (order != null)
					MyDb.getInstance().deleteNotification(order.getId());

				finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		
		// Drops the auto-dismiss so it cannot run after the activity is gone, then frees the
		// player.
		mAutoDismissHandler.removeCallbacksAndMessages(null);
		if (mMP != null) {
			mMP.release();
			mMP = null;
		}
		try{
			SharedPrefsData.setOrderNotificationShown(false);
			// unregisterReceiver throws when the receiver is not registered; the catch lets
			// onDestroy still reach super.
			unregisterReceiver(mJobCancelledBroadcastsReceiver);
		} catch (Exception e) {
			
		}
		
		super.onDestroy();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consuming Back keeps the driver on this screen until they accept, dismiss, or the timer
		// or a cancellation closes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// nowhere it can go
			return true;
		}
		return false;
	}
	
	/**
	 * Sends the accept request off the main thread behind a progress dialog, then routes on the
	 * HTTP status.
	 */
	private class DoAcceptJobTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(LiveOrderNotificationActivity.this);
			mDialog.setMessage(getResources().getString(R.string.lon_accept_progress));
			mDialog.setIndeterminate(true);
			// The dialog can be cancelled by the user, but the request keeps running and
			// onPostExecute still fires.
			mDialog.setCancelable(true);
			try {
				mDialog.show();	
			} catch (Exception e) {
				AppLogging.logDialogException(LiveOrderNotificationActivity.this.getClass(), e);
			}
		}

		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			// Uses the booking id from the push payload, not the order stored in prefs.
			return ServerCommunications.acceptLiveJob(LiveOrderNotificationActivity.this, mNotif.getBookingId());
		}

		@Override
		protected void onPostExecute(MyHttpResponse result) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				AppLogging.logDialogException(LiveOrderNotificationActivity.this.getClass(), e);
			}

			// Any status other than 200 closes the screen without opening job details or deleting
			// the notification.
			if(result.getStatusCode() != 200) {
				LiveOrderNotificationActivity.this.finish();
			} else {
				Order order = ServerCommunications.convertServerResponseToSingleOrder(result.getContent());
				
				// Job details open only when the stored vehicle status equals 10; in every other
				// case the screen just closes after cleanup.
				if(SharedPrefsData.getVehicleStatus() == 10) {
					// Show the CurrentJobDetailsActivity
					Intent i = new Intent(LiveOrderNotificationActivity.this, CurrentJobDetailsActivity.class);
					i.putExtra("order", order);
					LiveOrderNotificationActivity.this.startActivity(i);
				}
				
				// Clear the notification from the database
				SharedPrefsData.setLastNotificationAcknowledgedTime(System.currentTimeMillis());
				// Deletes using the id of the order parsed from the server reply.
				MyDb.getInstance().deleteNotification(order.getId());
				
				
				LiveOrderNotificationActivity.this.finish();
			}
		}
		
	}
	
}
