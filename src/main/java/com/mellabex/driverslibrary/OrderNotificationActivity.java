/*
 * Shows a full-screen offer for the order saved in prefs, keeps the screen bright while visible,
 * plays an alert sound and lets the driver acknowledge. The launching screen passes the sound
 * flag, the notification ref and a display time in seconds. The ref is stored right away so that
 * the launching screen can drop a re-delivered copy. onResume takes the wake lock and fills the
 * views, onPause releases the lock, and both onPause and onDestroy clear the shared flag that
 * blocks a second offer. Acknowledging sends the ref to the server, then acknowledges the job and
 * either opens the job details or just closes.
 */
package com.mellabex.driverslibrary;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.MeteredPricing;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.notif.OCNotificationManager;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.CommonUtils;
import com.mellabex.driverslibrary.utils.CurrencyUtils;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.NotificationSound;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

public class OrderNotificationActivity extends Activity {
	public static final String PLAY_SOUND = "play_sound";
	public static final String NOTIF_REF = "notif_ref";
	public static final String NOTIF_DISPLAY_TIME = "notif_display_time";
	
	private Order mOrder;
	/**
	 * getString gives null when the key is absent, so this can become null, which the ack handler
	 * checks.
	 */
	private String mNotifRef = "";
	/**
	 * In seconds; 0 disables the auto-close.
	 */
	private int mNotifDisplayTime = 0;
	private ProgressDialog mDialog;
	
	private NotificationSound notificationSound;
	private PowerManager mPowerManager;
	/**
	 * Screen-bright lock, held only between onResume and onPause.
	 */
	private PowerManager.WakeLock mWakeLock;
	
	private BroadcastReceiver mJobCancelledBroadcastsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPrefsData.setJobCancelledOutsideOfHomeActivity(true);
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("newlogpush", "OrderNotificationActivity: "  );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_notification_popup);
		
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
		
		findViewById(R.id.title).setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this, AppCssColors.getColor("button_alert_color", this), AppCssColors.getColor("button_alert_pressed_color", this)));
		
		mOrder = Order.createNewOrderFromPrefs();
		AppLogging.logDisplayNotificationOrder(mOrder);
		
		((NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE)).cancelAll();
		
		boolean playSound = true;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing key reads as false, so when extras exist the sound plays only if
			// PLAY_SOUND is sent as true.
			playSound = bundle.getBoolean(OrderNotificationActivity.PLAY_SOUND);
			mNotifRef = bundle.getString(OrderNotificationActivity.NOTIF_REF);
			mNotifDisplayTime = bundle.getInt(OrderNotificationActivity.NOTIF_DISPLAY_TIME);
		}
		
		// NotificationsActivity compares later type 2 refs against this value to drop repeats.
		SharedPrefsData.setLastNotifType2ShownRef(mNotifRef);
		
		// notificationSound stays null when sound is off, and the stop calls check for that.
		if (playSound) {
			notificationSound = new NotificationSound(this);
			notificationSound.play(mNotifDisplayTime);
		}
		
		registerReceiver(mJobCancelledBroadcastsReceiver, new IntentFilter(HomeActivity.JOB_IS_CANCELLED));
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		// Acquired on each resume. onPause releases it only if it is held.
		mWakeLock.acquire();
		displayOrder();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mWakeLock.isHeld()){
			try {
				mWakeLock.release();
			} catch (Exception e) {
				AppLogging.logGeneralException(getClass(), e);
			}
		}
		// Clearing the flag here lets NotificationsActivity route a new offer as soon as this one
		// leaves the foreground.
		SharedPrefsData.setOrderNotificationShown(false);
	}
	
	private void displayOrder() {
		// Runs on every resume, so each resume posts another auto-close timed from that resume;
		// for example, a display time of 30 closes 30000 ms later.
		if (mNotifDisplayTime > 0) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Deletes the stored notification by order id before closing, as the ack path
					// does.
					MyDb.getInstance().deleteNotification(mOrder.getId());
					finish();
				}
			}, mNotifDisplayTime * 1000);
		}
		
		TextView date = (TextView) findViewById(R.id.date);
		TextView from = (TextView) findViewById(R.id.from);
		TextView to = (TextView) findViewById(R.id.to);
		TextView passenger = (TextView) findViewById(R.id.passenger);
		TextView largeluggage = (TextView) findViewById(R.id.largeluggage);
		TextView smallluggage = (TextView) findViewById(R.id.smallluggage);
		TextView comments = (TextView) findViewById(R.id.comments);
		TextView km = (TextView) findViewById(R.id.km);
		TextView miles = (TextView) findViewById(R.id.miles);
		TextView price = (TextView) findViewById(R.id.price);
		findViewById(R.id.arrow).setVisibility(View.GONE);
		RelativeLayout rlComments = (RelativeLayout) findViewById(R.id.rl_comments);
		
		date.setText(CommonUtils.formatDate(mOrder.getDate(), this));
		from.setText(mOrder.getFormattedFromAddress());
		to.setText(mOrder.getFormattedToAddress());
		passenger.setText(Integer.toString(mOrder.getPassengers()));
		smallluggage.setText(Integer.toString(mOrder.getSmallLuggage()));
		largeluggage.setText(Integer.toString(mOrder.getLargeLuggage()));
		
		// Hidden by default and shown only when the comments are non-empty.
		rlComments.setVisibility(View.GONE);
		if (mOrder.getComments() != null && mOrder.getComments().length() > 0) {
			rlComments.setVisibility(View.VISIBLE);
			comments.setText(mOrder.getComments());
		}
		
		// The cast truncates, so 12.9 km shows as 12. This text is replaced further down by the
		// unit-specific one.
		km.setText(getResources().getString(R.string.kilometer_distance_format, (int)mOrder.getDistance()));
		miles.setText("(" + getResources().getString(R.string.miles_distance_format, (int)mOrder.getDistanceMiles()) + ")");
		
		// Reload the order from prefs and display its metered pricing info if any
		Order currentOrder = Order.createNewOrderFromPrefs();
		if (currentOrder != null) {
			MeteredPricing meteredPricing = currentOrder.getMeteredPricing();
			// An external meter takes precedence over every other price display.
			if (meteredPricing != null && meteredPricing.isFromExternalMeter()) {
				price.setText(R.string.external_metered_pricing);
				
			// Metered pricing is enabled and active for this order
			} else if (currentOrder.getMeteredPricing() != null && currentOrder.getCurrency() != null) {
				String pickupPrice = CurrencyUtils.getFormattedCurrencyWithSymbol(currentOrder.getMeteredPricing().getPickupPrice(), currentOrder.getCurrency());
				String pricePerMin = "" + currentOrder.getMeteredPricing().getPricePerMin();
				String pricePerDistance = "" + currentOrder.getMeteredPricing().getPricePerDistance();
				// With a per-distance price of 1.2, unit km and a per-minute price of 0.3, this
				// shows the formatted pickup price followed by " + 1.2/km + 0.3/min".
				price.setText(pickupPrice + " + " + pricePerDistance + "/" + currentOrder.getMeteredPricing().getDistanceUnit() + " + " + pricePerMin + "/min");
				
			} else {
				// Fixed price, prefixed by the payment type and a space when one is set.
				if (mOrder.getPaymentType() == null){
					price.setText(mOrder.getFormattedPrice());
				} else {
					price.setText(mOrder.getPaymentType() + " " + mOrder.getFormattedPrice());
				}
			}
		} else {
			if (mOrder.getPaymentType() == null){
				price.setText(mOrder.getFormattedPrice());
			} else {
				price.setText(mOrder.getPaymentType() + " " + mOrder.getFormattedPrice());
			}
		}

		// Miles are not shown
		miles.setVisibility(View.GONE);
		// A distance of 0 hides the field. Otherwise the unit in prefs chooses km or miles, and
		// only an exact "km" selects kilometres.
		if (mOrder.getDistance() != 0){
			if (SharedPrefsData.getDistanceUnit().equals("km")){
				km.setText(getString(R.string.kilometer_distance_format, (int)mOrder.getDistance()));
			} else {
				km.setText(getString(R.string.miles_distance_format, (int)mOrder.getDistanceMiles()));
			}
		} else {
			km.setVisibility(View.GONE);
		}
		
		Button ack = (Button) findViewById(R.id.ack);
		ack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if(notificationSound != null) {
						notificationSound.stop();
					}
				} catch (Exception e) {
					AppLogging.logDialogException(OrderNotificationActivity.this.getClass(), e);
				}
				
				// The notification ack is skipped when no ref was passed, but the job ack below
				// always runs.
				if (mNotifRef != null && !mNotifRef.equals("")) {
					new OCNotificationManager.SendAcknowledgementToServerTask().execute(mNotifRef);
				}
				
				new DoAcknowledgeJobTask().execute();
			}
		});
	}
	
	/**
	 * Acknowledges the order behind a cancelable progress dialog and closes when the request
	 * returns, whatever the response.
	 */
	private class DoAcknowledgeJobTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(OrderNotificationActivity.this);
			mDialog.setMessage(getResources().getString(R.string.on_ack_progress));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			
			try {
				mDialog.show();
			} catch (Exception e) {
				AppLogging.logDialogException(OrderNotificationActivity.this.getClass(), e);
			}
		}
		
		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			// The request call takes only a context, so the order id travels through prefs and
			// must be set first.
			SharedPrefsData.setOrderToAcknowledgeId(mOrder.getId());
			return ServerCommunications.acknowledgeNewJob(OrderNotificationActivity.this);
		}
		@Override
		protected void onPostExecute(MyHttpResponse response) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				AppLogging.logDialogException(OrderNotificationActivity.this.getClass(), e);
			}
			MyDb.getInstance().deleteNotification(mOrder.getId());
			
			// If this order is a next job go on job details activity
			if (mOrder.isNext()) {
				Intent i = new Intent(OrderNotificationActivity.this, CurrentJobDetailsActivity.class);
				i.putExtra("order", mOrder);
				startActivity(i);
			}
			
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops the sound however the popup closed, a job-cancelled broadcast included.
		if (notificationSound != null) {
			notificationSound.stop();
		}
		try {
			SharedPrefsData.setOrderNotificationShown(false);
			// Throws if the receiver is not registered. The flag is cleared before that point, and
			// the empty catch lets destruction continue.
			unregisterReceiver(mJobCancelledBroadcastsReceiver);
		} catch (Exception e) {
			
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and does nothing, so the popup closes only through acknowledgement,
		// auto-close or a cancel broadcast. Other keys are reported as unhandled.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
}
