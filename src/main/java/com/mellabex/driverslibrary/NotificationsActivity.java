/*
 * Routes an incoming push notification to one of three outcomes: it is dropped, handed to a
 * dedicated order or live-update screen, or shown here as a simple message dialog. onCreate reads
 * the notification, the sound flag and the new-order flag from the launch extras, and loads the
 * order saved in prefs. onResume then does all of the routing. A shared prefs flag is raised
 * before an offer screen starts and is checked at the top of onCreate, so a second offer cannot
 * stack on one already showing. A job-cancelled broadcast closes this screen at any point.
 */
package com.mellabex.driverslibrary;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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

public class NotificationsActivity extends Activity {
	public static final String PLAY_SOUND = "play_sound";
	public static final String MESSAGE = "message";
	public static final String DATA = "data";
	public static final String PAYLOAD = "payload";
	public static final String NEW_ORDER = "new_order";
	
	private Dialog mMessageDialog;
	private boolean mPlaySound, mNewOrder;
	private ProgressDialog mDialog;
	private MediaPlayer mMP;
	/**
	 * Parsed from the launch extras. It stays null when there are none, and onResume treats that
	 * as the new-order-only path.
	 */
	private PushNotification mNotif;
	/**
	 * The order saved in prefs, which is not necessarily the one this notification is about. It
	 * can be null, and each use in onResume checks that first.
	 */
	private Order mOrder;
	
	/**
	 * Records in prefs that a job was cancelled away from the home screen, then closes this screen
	 * whatever it is showing.
	 */
	private BroadcastReceiver mJobCancelledBroadcastsReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPrefsData.setJobCancelledOutsideOfHomeActivity(true);
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("newlogpush", "NotificationsActivity: "  );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications);
		
		// Check if an order notification was already shown
		if (SharedPrefsData.isOrderNotificationShown()) {
			// The flag, set below when an offer screen is started, is cleared by that screen when it
			// pauses or is destroyed. Until then every new instance exits here.
			finish();
			return;
		}
		
		mPlaySound = true;
		// Without extras, mPlaySound stays true and mNewOrder stays false. With extras, a missing
		// key reads as false, so sound is then off unless PLAY_SOUND is sent as true.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mNotif = OCNotificationManager.extractNotificationFromBundle(bundle);
			mPlaySound = bundle.getBoolean(NotificationsActivity.PLAY_SOUND);
			mNewOrder = bundle.getBoolean(NotificationsActivity.NEW_ORDER);
		}
		
		// Read here so that onResume can compare the stored order with the current, previous and
		// home jobs.
		mOrder = Order.createNewOrderFromPrefs();
		
		// Reached only after the early return above, so a screen that exits there has nothing
		// registered.
		registerReceiver(mJobCancelledBroadcastsReceiver, new IntentFilter(HomeActivity.JOB_IS_CANCELLED));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored copy of this notification is done with, whether it is shown or dropped.
		if (mNotif != null)
			MyDb.getInstance().deleteNotification(mNotif.getBookingId());
		
		// With no notification (no extras) or no message text, only a new-order flag with an order
		// stored leads anywhere. The popup then gets a fixed display time of 20 seconds.
		if (mNotif == null || mNotif.getMessage() == null) {
			if (mNewOrder && mOrder != null) {
				// With no notification there is no booking id, so the stored copy is deleted by
				// the order id instead.
				MyDb.getInstance().deleteNotification(mOrder.getId());
				SharedPrefsData.setOrderNotificationShown(true);
				Intent intent = new Intent(this, OrderNotificationActivity.class);
				intent.putExtra(OrderNotificationActivity.PLAY_SOUND, mPlaySound);
				intent.putExtra(OrderNotificationActivity.NOTIF_REF, mOrder.getNotifRef());
				intent.putExtra(OrderNotificationActivity.NOTIF_DISPLAY_TIME, 20);
				startActivity(intent);
				finish();
				
			} else {
				AppLogging.logNotificationNotDisplayed(null, "Null notification but mNewOrder is false or no order is stored");
				finish();
			}
			
		} else {
			String refNotif = mNotif.getNotifRef();
			// The drop checks come before the launch branches, so a repeat for the current or
			// previous job never reopens an offer. Type 2 is matched here by the stored order's
			// id, not by the notification's booking id.
			if (mNotif.getMessageType() == 2 && mOrder != null && mOrder.getId() == SharedPrefsData.getCurrentJob()) {
				AppLogging.logNotificationNotDisplayed(mNotif, "Type 2 + same order id as current job " + mOrder.getId());
				finish();
				
			} else if (mNotif.getMessageType() == 2 && mOrder != null && mOrder.getId() == SharedPrefsData.getPreviousCurrentJob()) {
				AppLogging.logNotificationNotDisplayed(mNotif, "Type 2 + same order id as previous current job " + mOrder.getId());
				finish();
				
			} else if (mNotif.getMessageType() == 3 && mNotif.getBookingId() == SharedPrefsData.getCurrentJob()) {
				AppLogging.logNotificationNotDisplayed(mNotif, "Type 3 + same order id as current job " + mNotif.getBookingId());
				finish();
				
			} else if (mNotif.getMessageType() == 3 && mNotif.getBookingId() == SharedPrefsData.getPreviousCurrentJob()) {
				AppLogging.logNotificationNotDisplayed(mNotif, "Type 3 + same order id as previous current job " + mNotif.getBookingId());
				finish();
				
			} else if (mNotif.getMessageType() == 2 && refNotif.trim().equals(SharedPrefsData.getLastNotifType2ShownRef().trim())) {
				AppLogging.logNotificationNotDisplayed(mNotif, "Type 2 + same notif ref as last type 2 notif shown " + refNotif);
				finish();
				
			} else if (mNotif.getMessageType() == 3 && mNotif.getBookingId() == SharedPrefsData.getHomeJob()) {
				AppLogging.logNotificationNotDisplayed(mNotif, "Type 3 + same order id as home job " + mNotif.getBookingId());
				finish();
				
			// New order
			} else if (mNotif.getMessageType() == 2 && mOrder != null) {
				// Raised before the start, so a notification arriving in the meantime is turned
				// away in onCreate.
				SharedPrefsData.setOrderNotificationShown(true);
				Intent intent = new Intent(this, OrderNotificationActivity.class);
				intent.putExtra(OrderNotificationActivity.PLAY_SOUND, mPlaySound);
				intent.putExtra(OrderNotificationActivity.NOTIF_REF, mNotif.getNotifRef());
				intent.putExtra(OrderNotificationActivity.NOTIF_DISPLAY_TIME, mNotif.getDisplayTime());
				startActivity(intent);
				finish();
				
			// Live order update
			} else if (mNotif.getMessageType() == 3) {
				SharedPrefsData.setOrderNotificationShown(true);
				Intent intent = new Intent(this, LiveOrderNotificationActivity.class);
				// Passes the raw server payload, not the message text.
				intent.putExtra("message", mNotif.getServerPayload());
				intent.putExtra("play_sound", mPlaySound);
				startActivity(intent);
				finish();
				
			// Any other notification
			} else {
				AppLogging.logDisplayNotification(mNotif);
				
				initUI();
				
				// Sound plays only when a stored order exists whose id differs from the
				// notification's booking id, sound is enabled, a sound name is set and the repeat
				// count is positive. With no stored order, nothing plays.
				if (mOrder != null
						&& mNotif.getBookingId() != mOrder.getId()
						&& mPlaySound
						&& mNotif.getSoundName() != null
						&& !mNotif.getSoundName().equals("")
						&& mNotif.getSoundRepeat() > 0) {
					
					playSound();
				}
			}
		}
	}
	
	/**
	 * Called only from onResume's last branch, where the message is non-null, so the dialog is
	 * always shown there. The auto-close time is in seconds: a display time of 15 posts
	 * closeScreen after 15000 ms, while zero or less leaves the dialog open until the user acts.
	 */
	private void initUI() {
		if (mNotif != null && mNotif.getMessage() != null) {
			showDialog(mNotif.getMessage());
		} else {
			closeScreen();
		}
		
		if (mNotif.getDisplayTime() > 0) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					closeScreen();
				}
			}, mNotif.getDisplayTime() * 1000);
		}
	}
	
	/**
	 * Back closes through closeScreen, so the stored notification is deleted as well. Every other
	 * key is reported as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeScreen();
			return true;
		}
		return false;
	}
	
	private void showDialog(String message) {
		mMessageDialog = new Dialog(this);
		mMessageDialog.setTitle(getResources().getString(R.string.notif_title)); 
		mMessageDialog.setContentView(R.layout.error_one_button);
		((TextView) mMessageDialog.findViewById(R.id.message)).setText(message);
		Button yes = (Button) mMessageDialog.findViewById(R.id.yes);
		
		yes.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this, AppCssColors.getColor("button_lightblue", this), AppCssColors.getColor("button_mediumblue", this)));
		
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Stops the sound from playSound, if a player was created.
					if (mMP != null){
						mMP.stop();
					}
				} catch (Exception e) {
					AppLogging.logDialogException(NotificationsActivity.this.getClass(), e);
				}
				
				// Check if message requires manual ack
				if (mNotif.requiresAcknowldegement()) {
					new OCNotificationManager.SendAcknowledgementToServerTask().execute(mNotif.getNotifRef());
				}
				
				// Type 2 also acknowledges the job and finishes only when that request returns.
				// Other types close at once.
				if (mNotif.getMessageType() == 2) {
					new DoAcknowledgeJobTask().execute();
				} else {
					closeScreen();
				}
			}
		});
		
		// While the dialog is showing, it receives key events instead of the activity, so back
		// needs its own handler here.
		mMessageDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK){
					closeScreen();
					return true;
				}
				return false;
			}
		});
		
		mMessageDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		try {
			// Throws when onCreate returned before registering. The empty catch keeps that from
			// interrupting destruction.
			unregisterReceiver(mJobCancelledBroadcastsReceiver);
		} catch (Exception e) {
			
		}
		super.onDestroy();
	}
	
	/**
	 * Requires mNotif to be non-null. The stored copy is deleted first, and dismiss and finish are
	 * guarded separately, so a failed dismiss still lets finish run.
	 */
	private void closeScreen() {
		MyDb.getInstance().deleteNotification(mNotif.getBookingId());
		
		if (mMessageDialog != null) {
			try {
				mMessageDialog.dismiss();
			} catch (Exception e) {
				AppLogging.logDialogException(getClass(), e);
			}
		}
		
		try {
			finish();
		} catch (Exception e) {
			AppLogging.logDialogException(getClass(), e);
		}
	}
	
	/**
	 * The clip loops and is stopped after duration × repeat ms. For example, a 3000 ms clip with
	 * repeat 2 stops at 6000 ms. If setup throws, as it does for a sound name that is not a raw
	 * resource, the duration stays 0 and the stop is posted without delay.
	 */
	private void playSound() {
		long duration = 0;
		try {
			// Looks up the name as a raw resource of this app. An unknown name gives id 0.
			int soundID = getResources().getIdentifier(mNotif.getSoundName(), "raw", getPackageName());
			// Releases a player from an earlier call before the reference is replaced.
			if (mMP != null){
				mMP.release();
			}

			mMP = MediaPlayer.create(NotificationsActivity.this, soundID);

			mMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});

			mMP.setVolume(0.5f, 0.5f);
			// Looping keeps the clip playing until the delayed stop below, and that delay decides
			// how many times it is heard.
			mMP.setLooping(true);
			mMP.start();
			
			// Read after start; this is one pass of the clip in ms.
			duration = mMP.getDuration();
			
		} catch (Exception e) {
			new SystemReport(e, "NotificationsActivity", SystemReport.WARNING);
			AppLogging.logGeneralException(getClass(), e);
		}
		
		// Stop the looping sound after it has played the requested number of times
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Acts on whichever player mMP holds when the delay ends.
					if (mMP != null){
						mMP.stop();
					}
				} catch (Exception e) {
					AppLogging.logDialogException(NotificationsActivity.this.getClass(), e);
				}
			}
		}, duration*mNotif.getSoundRepeat());
	}
	
	/**
	 * Sends the same request as DoAcknowledgeJobTask but without a progress dialog. The result is
	 * ignored and the screen stays open.
	 */
	public class AcknowledgeOrderTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		
		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			// acknowledgeNewJob receives only a context, so the booking id is handed over through
			// prefs and must be written first.
			SharedPrefsData.setOrderToAcknowledgeId(mNotif.getBookingId());
			return ServerCommunications.acknowledgeNewJob(NotificationsActivity.this);
		}
		
		@Override
		protected void onPostExecute(MyHttpResponse response) {
			
		}
	}
	
	/**
	 * Runs the acknowledgement behind a progress dialog and closes the screen when the request
	 * returns, whatever the response.
	 */
	private class DoAcknowledgeJobTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(NotificationsActivity.this);
			mDialog.setMessage(getResources().getString(R.string.on_ack_progress));
			mDialog.setIndeterminate(true);
			// Being cancelable lets the user dismiss the spinner, but the request and the final
			// finish still run.
			mDialog.setCancelable(true);
			
			try {
				// show can throw if the window is gone. That is logged, and the request goes
				// ahead.
				mDialog.show();
			} catch (Exception e) {
				AppLogging.logDialogException(NotificationsActivity.this.getClass(), e);
			}
		}
		
		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			SharedPrefsData.setOrderToAcknowledgeId(mNotif.getBookingId());
			return ServerCommunications.acknowledgeNewJob(NotificationsActivity.this);
		}
		
		/**
		 * This is called by the UI thread so access to the UI is allowed
		 */
		@Override
		protected void onPostExecute(MyHttpResponse response) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				AppLogging.logDialogException(NotificationsActivity.this.getClass(), e);
			}
			
			// The response is not inspected; the notification is deleted and the screen finishes
			// either way.
			MyDb.getInstance().deleteNotification(mNotif.getBookingId());
			finish();
		}
	}
	
}
