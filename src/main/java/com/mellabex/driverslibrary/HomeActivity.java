package com.mellabex.driverslibrary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mellabex.driverslibrary.configs.StaticApplicationConfiguration;
import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.data.DialogResponseHandlerInterface;
import com.mellabex.driverslibrary.data.JobNotification;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.interfaces.LocationUpdated;
import com.mellabex.driverslibrary.location.VehicleLocationListenerV2;
import com.mellabex.driverslibrary.push.GCMClient;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.ChatUtils;
import com.mellabex.driverslibrary.utils.CommonUtils;
import com.mellabex.driverslibrary.utils.DialogUtils;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.SystemReport;
import com.mellabex.driverslibrary.utils.chat.UnReadInformerActivity;
import com.mellabex.driverslibrary.widget.DriverService;
import com.mellabex.driverslibrary.widget.DriverWidget;

import io.fabric.sdk.android.Fabric;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This activity implements the home screen.
 * 
 * @category Activity
 */
@SuppressLint("InflateParams")
public class HomeActivity extends UnReadInformerActivity implements LocationUpdated {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int NO_ORDER_TO_SHOW = 0;
    private static final int ORDER_SHOWN = 1;
    private static final int ERROR_RETRYING = 2;
    private static final int ERROR = 3;
    /**
     * Failed order fetches tolerated before the retrying message; see
     * DoGetHomeOrderTask.onPostExecute.
     */
    private static final int MAX_FAILED_ATTEMPTS = 1;

    // This constant will be used to transfer that the session logout finished
    // correctly from any activity onto this activity.
    public final static String LOGOUT = "Logout";
    // This constant will be used to transfer that there is no location provider
    // from any activity onto this activity.
    public final static String NO_LOCATION = "Location";
    // Broadcast action sent when a job has been cancelled
    public static final String JOB_IS_CANCELLED = "JOB_IS_CANCELLED";

    ImageView mIvProvider;
    TextView mTvAccuracy;
    TextView mTvLocation;
    TextView mTvBearing;
    TextView mTvSpeed;
    ImageView mIvLocStats;

    /** Defines if the driver session was closed */
    private boolean mLogout;

    /** Defines if there is no location provider available */
    private boolean mNoLocationProvider;

    private static final int REQUEST_ACCESS_FINE_LOCATION_PERMISSION = 1;

    protected static final int REQUEST_CALL_PHONE_PERMISSION = 2;

    private static final int REQUEST_READ_CONTACTS_PERMISSION = 3;

    /** Set once the driver has refused the location permission for good: it is asked no more. */
    private boolean mLocationPermissionRefused;

    private VehicleLocationListenerV2 mLocationListener;

    /**
     * Defines the dialog shown to the user when running an operation that makes him wait (e.g. a
     * logout operation)
     */
    private ProgressDialog mDialog;

    /** Holds a reference to the Order Object that is displayed on the home screen */
    private Order mOrder;

    /**
     * Status of the order section in the home screen (one of the order constants defined at the top
     * of this class)
     */
    private int mOrderFieldStatus;

    // Buttons
    private Button mProfileButton;

    /** Helper variable used when getting orders to decide if re-try or not */
    private int mOrderFailedAttempts;

    /** Time in milliseconds of the last time the activity was on pause */
    private long mLastPaused;
    // Milliseconds after the activity pauses that we consider the need to
    // include a call to update to the server
    private final long LAST_PAUSED_MAX = 500;

    /** Defines if the application is currently sending vehicle states updates to the server */
    private boolean mIsUpdatingStatus;

    /**
     * Defines the listener interface through which other classes will communicate with this
     * activity when needing to provoke an update of the UI due to a location change
     */
    public static LocationUpdated mLocationUpdated;

    /**
     * This BroadcastReceiver is used to transfer information from the background vehicle status
     * updates directly onto the UI of this activity.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    updateFooter();
	}
    };

    private BroadcastReceiver mJobCancelledBroadcastsReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {

	    // we need to notify the user that the job has been cancelled and then check if we are still
	    // on this VOR
	    new DoVehicleOnRoadIdTask().execute();

	    DialogUtils.showOneButtonDialog(HomeActivity.this, "Booking cancelled.",
		    "JOB CANCELLED. One of your jobs has been cancelled.", getString(R.string.alert_dialog_ok),
		    new DialogResponseHandlerInterface() {
		@Override
		public void onConfirmationSelection(Object identifier) {
		}

		@Override
		public void onCancellationSelection() {
		}
	    });

	}
    };

    /**
     * Initial method in the application life cycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Make sure Crashlytics is used
	Fabric.with(HomeActivity.this, new Crashlytics());

	// Lock orientation Portrait
	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	// Check for update before continuing with UI;
	checkForAppUpdate();

	// Set the view of this activity
	setContentView(R.layout.home);

	// Static hook through which other classes trigger updateFooter. It points at the latest
	// created instance until another onCreate replaces it.
	mLocationUpdated = HomeActivity.this;

	Bundle extras = getIntent().getExtras();

	if (extras != null) {
	    // Extras are read once per creation. mNoLocationProvider is reset after its screen is
	    // shown, so the screen appears only once; mLogout is never reset here.
	    mLogout = getIntent().getExtras().getBoolean(LOGOUT);
	    mNoLocationProvider = getIntent().getExtras().getBoolean(NO_LOCATION);
	}

	// Init the user interface
	initUI();
	initBlinkButton();

	// Assume that we don't have an Order yet
	displayNoOrder();

	if (C.ENABLE_CHECK_NEW_VERSION) {
	    new DoCheckAppVersionTask().execute();
	}

	new DoNotificationTokenOnServerCheckTask().execute();
	checkIfGPSEnabled();
	displayTermsAndConditions();

	requestCallPermissions();

    }

    /**
     * Perform check if we got new update to driver app. We will show the update screen to the
     * driver.
     */
    private void checkForAppUpdate() {

	if (MyApp.app.getMyPrefs().getBoolean("update_available", false)) {
	    Intent i = new Intent(this, AppUpdate.class);
	    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(i);
	}
    }

    @Override
    public void onDestroy() {
	ChatUtils.disconnect();
	try {
	    // broadcastReceiver is registered only in the normal branch of onResume, so this may run
	    // without a registration; the exception is swallowed on purpose.
	    unregisterReceiver(broadcastReceiver);
	} catch (Exception e) {
	}

	super.onDestroy();

    }

    @Override
    public void onResume() {

	// hold reference to the LocationServiceListener
	mLocationListener = VehicleLocationListenerV2.getInstance(getApplicationContext(), null);

	AppLogging.logGeneralActivity("HomeActivity resuming: requesting read fine location permission.");

	// check if we have permission to get the Vehicle Location,
	// If not, ask,
	// if yes, start listening for location updates
	requestReadFineLocationPermission();

	super.onResume();

	JobNotification jobNotificationLoaded = MyDb.getInstance().getNextNotification();
	// Priority order: a finished logout wins over a pending job notification, and the normal home
	// refresh runs only when neither applies.
	if (mLogout) {
	    showLoginScreen();

	} else if (jobNotificationLoaded != null) {

	    AppLogging.logGeneralActivity("HomeActivity.onResume(): showing notification. "
		    + jobNotificationLoaded.getMessage() + " " + jobNotificationLoaded.getPayload());

	    Intent notificationIntent = new Intent(this, NotificationsActivity.class);
	    notificationIntent.putExtra("message", jobNotificationLoaded.getMessage());
	    notificationIntent.putExtra("payload", jobNotificationLoaded.getPayload());
	    notificationIntent.putExtra("data", jobNotificationLoaded.getData());
	    notificationIntent.putExtra("play_sound", jobNotificationLoaded.getPlaySound());
	    // NEW_TASK with SINGLE_TOP avoids stacking a second notifications screen when one is
	    // already on top.
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(notificationIntent);

	} else {

	    try {
		// Keep the screen on only if the battery is above 90%, the device is charging
		// or the screen is forced to stay on
		float batteryPct = -1;
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver only returns the last sticky battery intent and registers nothing. If
		// none is available, the null result throws inside this try and is just reported.
		Intent batteryCheckStatus = registerReceiver(null, ifilter);

		int status = batteryCheckStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

		int level = batteryCheckStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryCheckStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		if (level >= 0 && scale > 0) {
		    // This is integer division before the assignment to float, so the percentage is
		    // truncated. For example, level 45 of scale 50 gives 90, which does not pass the check
		    // above 90; level 91 of 100 gives 91.
		    batteryPct = (level * 100) / scale;
		}

		boolean forceScreenOn = SharedPrefsData.forceScreenOn();
		if (batteryPct > 90 || isCharging || forceScreenOn) {
		    AppLogging.logGeneralActivity("Before setting keep screen on flag");
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    AppLogging.logGeneralActivity("After setting keep screen on flag");
		}
	    } catch (Exception e) {
		// Report the exception but do not break the normal flow
		new SystemReport(e, "HomeActivity", SystemReport.WARNING);
		AppLogging.logGeneralException(this.getClass(), e);
	    }

	    // This variable is used to store the number of failed attempts to get
	    // the home order. After MAX_FAILED_ATTEMPTS an error is displayed
	    mOrderFailedAttempts = 0;

	    // Update footer
	    updateFooter();

	    // only send status updates if enough time has passed from the last pause
	    {
		long now = new Date().getTime();
		// mLastPaused starts at 0, so the first resume always sends. A pause and resume less than
		// 500 ms apart, such as a brief dialog, skips the send. The order fetch is then skipped as
		// well, because it is chained to the send.
		if ((now - mLastPaused) > LAST_PAUSED_MAX) {
		    new DoSendStatusTask().execute(false);
		}
	    }

	    // Register the Broadcast Receiver that updates the location in the homescreen.
	    // (reducing the number of cycles by this receiver by first cancelling any registrations)
	    try {
		// Unregistering first keeps repeated resumes from stacking registrations, which would run
		// updateFooter several times per broadcast. IllegalArgumentException is the expected
		// result when nothing is registered yet.
		unregisterReceiver(broadcastReceiver);
	    } catch (IllegalArgumentException argE) {
	    }
	    registerReceiver(broadcastReceiver, new IntentFilter(DriverService.BROADCAST_VEHICLE_SENT));

	    // Show current status
	    showCurrentStatus();

	    // Assume that there is no order yet
	    displayNoOrder();

	}

	if (SharedPrefsData.getJobCancelledOutsideOfHomeActivity()) {

	    // The flag is cleared before the dialog is shown, so a later resume does not show the same
	    // cancellation again.
	    SharedPrefsData.setJobCancelledOutsideOfHomeActivity(false);

	    DialogUtils.showOneButtonDialog(HomeActivity.this, "Booking cancelled.",
		    "JOB CANCELLED. One of your jobs has been cancelled.", getString(R.string.alert_dialog_ok),
		    new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object identifier) {
			    // we need to check that we are still on the VOR
			    new DoVehicleOnRoadIdTask().execute();
			}

			@Override
			public void onCancellationSelection() {
			    // we need to check that we are still on the VOR
			    new DoVehicleOnRoadIdTask().execute();
			}
		    });
	}

	// This is registered on every resume, including the logout and notification branches. It is
	// balanced by the unregister in onPause; an unregister without a matching register would
	// throw.
	registerReceiver(mJobCancelledBroadcastsReceiver, new IntentFilter(HomeActivity.JOB_IS_CANCELLED));

	// If there is no location provider (i.e. no GPS or Network Positioning) then an informative
	// screen should be displayed
	if (mNoLocationProvider) {
	    showLocationProviderScreen();
	    // This is cleared after showing, so later resumes do not reopen the provider screen.
	    mNoLocationProvider = false;
	}

    }

    @Override
    public void onPause() {
	super.onPause();

	// Mark the time of the pause
	mLastPaused = new Date().getTime();

	// This must mirror the register in onResume. The job-cancelled receiver is only live while
	// this screen is in the foreground; cancellations elsewhere are flagged through
	// SharedPrefsData instead.
	unregisterReceiver(mJobCancelledBroadcastsReceiver);

    }

    @Override
    public void onStop() {
	super.onStop();
    }

    @Override
    protected int getBlinkingButtonId() {
	return R.id.profile;
    }

    /**
     * Inits some of the fields of the XML
     */
    private void initUI() {

	// Set Background color
	RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainRL);
	rl.setBackgroundColor(AppCssColors.getColor("screen_background_color", this));
	RelativeLayout tl = (RelativeLayout) findViewById(R.id.titleRL);
	tl.setBackgroundColor(AppCssColors.getColor("navigation_bar_color", this));

	// Driver and Vehicle Info
	mIvProvider = (ImageView) findViewById(R.id.provider);
	mTvAccuracy = (TextView) findViewById(R.id.accuracy);
	mTvLocation = (TextView) findViewById(R.id.location);
	mTvBearing = (TextView) findViewById(R.id.bearing);
	mTvSpeed = (TextView) findViewById(R.id.speed);
	mIvLocStats = (ImageView) findViewById(R.id.locStatus);
	mIvLocStats.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

		final Dialog dialog = new Dialog(HomeActivity.this);
		if (SharedPrefsData.isLocationUpdatedOnServer())
		    dialog.setTitle(getResources().getString(R.string.h_greendot_title));
		else
		    dialog.setTitle(getResources().getString(R.string.h_reddot_title));
		dialog.setContentView(R.layout.loginerror);

		TextView tx = (TextView) dialog.findViewById(R.id.errorContent);
		if (SharedPrefsData.isLocationUpdatedOnServer())
		    tx.setText(getResources().getString(R.string.h_greendot));
		else
		    tx.setText(getResources().getString(R.string.h_reddot));

		Button okButton = (Button) dialog.findViewById(R.id.ok);
		okButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(HomeActivity.this,
			AppCssColors.getColor("button_lightblue", HomeActivity.this),
			AppCssColors.getColor("button_mediumblue", HomeActivity.this)));
		okButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			try {
			    dialog.dismiss();
			} catch (Exception e) {
			    AppLogging.logDialogException(HomeActivity.this.getClass(), e);
			}
		    }
		});

		try {
		    dialog.show();
		} catch (Exception e) {
		    AppLogging.logDialogException(HomeActivity.this.getClass(), e);
		}
	    }
	});

	// LogOut button
	Button logOutButton = (Button) findViewById(R.id.logOut);
	logOutButton.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
	logOutButton.setTextColor(AppCssColors.getColor("action_button_text_color", this));

	logOutButton.setTypeface(getAwesomeFont());

	logOutButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		AlertDialog errorDialog = new AlertDialog.Builder(HomeActivity.this)
			.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.alert_dialog_logout_title)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
				new DoLogoutTask().execute();
			    }
			}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    }
			}).create();

		try {
		    errorDialog.show();
		} catch (Exception e) {
		    AppLogging.logDialogException(HomeActivity.this.getClass(), e);
		}
	    }
	});

	// Profile button
	mProfileButton = (Button) findViewById(R.id.profile);
	mProfileButton.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
	mProfileButton.setTextColor(AppCssColors.getColor("action_button_text_color", this));
	mProfileButton.setTypeface(getAwesomeFont());
	mProfileButton.setTextColor(Color.DKGRAY);
	mProfileButton.setText(getResources().getString(R.string.h_profile));

	mProfileButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		Intent profileIntent = new Intent(HomeActivity.this, DriverInfoActivity.class);
		startActivity(profileIntent);
	    }
	});

	// Status button
	Button statusButton = (Button) findViewById(R.id.status);
	statusButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

		// Statuses above 30 (40 to 70) mean the driver is on a booking, so the button opens that
		// booking instead of toggling.
		if (SharedPrefsData.getVehicleStatus() > 30) { // If the
							       // driver is on an
							       // order (at least
							       // Accepted....),
							       // then the status
							       // button sends
							       // the driver to
							       // current booking
		    Intent intent = new Intent(HomeActivity.this, CurrentJobDetailsActivity.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    startActivity(intent);
		} else { // If the driver is not on a booking, then we can
			 // consider the status button for what it is and change
			 // from avail to notavail and viceversa
		    if (SharedPrefsData.getVehicleStatus() == 10) {
			SharedPrefsData.setVehicleStatus(20);

			Button statusButton = (Button) findViewById(R.id.status);
			statusButton.setText(getResources().getString(R.string.h_status_notavail));

			statusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_grey));

		    } else if (SharedPrefsData.getVehicleStatus() == 20) {
			SharedPrefsData.setVehicleStatus(10);

			Button statusButton = (Button) findViewById(R.id.status);
			statusButton.setText(getResources().getString(R.string.h_status_avail));

			statusButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(HomeActivity.this,
				AppCssColors.getColor("button_enabled_color", HomeActivity.this),
				AppCssColors.getColor("button_enabled_pressed_color", HomeActivity.this)));

			statusButton.setTextColor(AppCssColors.getColor("button_enabled_text_color",
				HomeActivity.this));

		    }

		    // true is sent for a manual change; onResume sends false.
		    new DoSendStatusTask().execute(true);

		}
	    }
	});

	// Order overall LinearLayout
	LinearLayout orderOverallLL = (LinearLayout) findViewById(R.id.orderOverallLL);
	orderOverallLL.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
	orderOverallLL.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		switch (mOrderFieldStatus) {
		case ORDER_SHOWN:
		    // Three cases. If the job is running, open it. If it is current but a previous status
		    // is known (greater than 0), offer to resume that status. Otherwise open the details
		    // with this order passed as an extra.
		    if (mOrder.isCurrent() && SharedPrefsData.getVehicleStatus() >= 40) {
			Intent intent = new Intent(HomeActivity.this, CurrentJobDetailsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		    } else if (mOrder.isCurrent() && mOrder.getLastDriverStatusForOrder() > 0) {
			showResumeDialog();
		    } else {
			Intent orderDetailsActivity = new Intent(HomeActivity.this, CurrentJobDetailsActivity.class);
			orderDetailsActivity.putExtra("order", mOrder);
			orderDetailsActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(orderDetailsActivity);
		    }
		    break;
		// Only the definitive error reacts to taps. It resets the counter so the full retry
		// sequence runs again; ERROR_RETRYING and NO_ORDER_TO_SHOW ignore taps.
		case ERROR:
		    mOrderFailedAttempts = 0;
		    new DoGetHomeOrderTask().execute();
		    break;
		default:
		    break;
		}
	    }
	});

	// Orders Button
	Button ordersButton = (Button) findViewById(R.id.orders);
	ordersButton.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
	ordersButton.setTextColor(AppCssColors.getColor("action_button_text_color", this));

	ordersButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		Intent ordersIntent = new Intent(HomeActivity.this, OrdersActivity.class);
		ordersIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(ordersIntent);
	    }
	});

	// Prebooked -> for self allocation

	Button prebooked = (Button) findViewById(R.id.prebooked);

	// only if self allocation is on
	if (SharedPrefsData.getDriverSelfAllocationEnabled()) {
	    prebooked.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
	    prebooked.setTextColor(AppCssColors.getColor("action_button_text_color", this));

	    prebooked.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Intent prebookedIntent = new Intent(HomeActivity.this, PrebookedActivity.class);
		    startActivity(prebookedIntent);
		}
	    });
	} else {
	    prebooked.setVisibility(Button.INVISIBLE);
	}

	// request callback
	Button requestCallbackButton = (Button) findViewById(R.id.callback);
	requestCallbackButton.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
	requestCallbackButton.setTextColor(AppCssColors.getColor("action_button_text_color", this));
	requestCallbackButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		DialogUtils.showTwoButtonDialog(HomeActivity.this, getString(R.string.request_callback_title),
			getString(R.string.request_callback), getString(R.string.s_yes), getString(R.string.s_no),
			new DialogResponseHandlerInterface() {
			    @Override
			    public void onConfirmationSelection(Object confirmationIdentifier) {
				new DoRequestCallbackTask().execute();
			    }

			    @Override
			    public void onCancellationSelection(){
			    }
			});

	    }
	});

	// 'Map' Button
	Button mapButton = (Button) findViewById(R.id.map);
	mapButton.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
	mapButton.setTextColor(AppCssColors.getColor("action_button_text_color", this));
	mapButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

		try {
		    // The geo URI opens the last stored position at zoom 19. Without a map application the
		    // start fails and only the stack trace is printed.
		    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + SharedPrefsData.getLatitude()
			    + "," + SharedPrefsData.getLongitude() + "?z=19"));
		    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    startActivity(intent);
		} catch (ActivityNotFoundException e) {
		    e.printStackTrace();
		}

	    }
	});
    }

    /* END INIT METHODS ***************************************************************************/

    /* OTHER METHODS ******************************************************************************/

    public void locationUpdated() {

	updateFooter();
    }

    /**
     * Shows an error screen when there is no location service
     */
    private void showLocationProviderScreen() {
	final Dialog dialog = new Dialog(this);

	dialog.setTitle(getResources().getString(R.string.h_noprovider_title));
	dialog.setContentView(R.layout.error_one_button);

	TextView tx = (TextView) dialog.findViewById(R.id.message);
	tx.setText(getResources().getString(R.string.h_noprovider_message));

	Button yesButton = (Button) dialog.findViewById(R.id.yes);
	yesButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(HomeActivity.this,
		AppCssColors.getColor("button_lightblue", HomeActivity.this),
		AppCssColors.getColor("button_mediumblue", HomeActivity.this)));
	yesButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

		// Try to get the user to turn on the Location Services/GPS
		try {
		    Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    startActivity(locationSettings);
		} catch (Exception e) {
		    AppLogging.logGeneralException(HomeActivity.this.getClass(), e);
		}

		try {
		    dialog.dismiss();
		} catch (Exception e) {
		    AppLogging.logDialogException(HomeActivity.this.getClass(), e);
		}
	    }
	});

	try {
	    dialog.show();
	} catch (Exception e) {
	    AppLogging.logDialogException(getClass(), e);
	}
    }

    /**
     * Shows an error screen and kills the session (after 10 seconds it kills it anyway)
     */
    private void showLoginScreen() {
	final Dialog dialog = new Dialog(this);

	dialog.setTitle(getResources().getString(R.string.err_session_title));
	dialog.setContentView(R.layout.loginerror);

	TextView tx = (TextView) dialog.findViewById(R.id.errorContent);
	tx.setText(getResources().getString(R.string.err_session));

	Button okButton = (Button) dialog.findViewById(R.id.ok);
	okButton.setText(getResources().getString(R.string.err_session_out));
	okButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this,
		AppCssColors.getColor("button_lightblue", this),
		AppCssColors.getColor("button_mediumblue", this)));
	okButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		new DoLogoutToLoginTask().execute();
		try {
		    dialog.dismiss();
		} catch (Exception e) {
		    AppLogging.logDialogException(HomeActivity.this.getClass(), e);
		}
	    }
	});

	try {
	    dialog.show();
	} catch (Exception e) {
	    AppLogging.logDialogException(getClass(), e);
	}

	// This runs 10000 ms after the dialog is shown, whether or not OK was already tapped.
	final Runnable r = new Runnable() {
	    @Override
	    public void run() {
		new DoLogoutToLoginTask().execute();

		try {
		    dialog.dismiss();
		} catch (Exception e) {
		    AppLogging.logDialogException(HomeActivity.this.getClass(), e);
		}

	    }

	};

	final int killTime = 10000;

	Handler handler = new Handler();
	handler.postDelayed(r, killTime);

    }

    /**
     * Updates the bottom-screen information
     * 
     */
    private void updateFooter() {

	// Check to avoid background updates after a manual one
	if (mIsUpdatingStatus) {
	    return;
	}

	Calendar now = Calendar.getInstance();
	long currentTime = now.getTimeInMillis();
	// This is the age in whole seconds of the last location accepted by the server; for example,
	// 12500 ms ago shows as 12s.
	long time = (currentTime - SharedPrefsData.getServerLocationUpdatedTime()) / 1000;

	// Location status
	ImageView locationStatus = (ImageView) findViewById(R.id.locStatus);
	if (SharedPrefsData.isLocationUpdatedOnServer()) {
	    locationStatus.setImageDrawable(getResources().getDrawable(R.drawable.ok));
	} else {
	    locationStatus.setImageDrawable(getResources().getDrawable(R.drawable.ko));
	}

	// Location info
	NumberFormat f = NumberFormat.getInstance();
	// At most three decimals are shown, roughly 100 m in latitude. The separators follow the
	// device locale.
	f.setMaximumFractionDigits(3); // It is not printed if we enter more
				       // decimals

	mTvAccuracy.setText(((int) SharedPrefsData.getAccuracy()) + " " + getResources().getString(R.string.h_meter));

	String location = f.format(SharedPrefsData.getLatitude()) + ", " + f.format(SharedPrefsData.getLongitude()) + "(" + time
		+ "s)";
	mTvLocation.setText(location);

	if (SharedPrefsData.isLocationProviderGPS()) {
	    mIvProvider.setImageDrawable(getResources().getDrawable(R.drawable.gps));
	} else {
	    mIvProvider.setImageDrawable(getResources().getDrawable(R.drawable.nogps));
	}
	mTvBearing.setText(((int) SharedPrefsData.getBearing()) + " °");
	mTvSpeed.setText(((int) (SharedPrefsData.getSpeed() * 3.6)) + " kmp");
    }

    private void displayHomeOrder() {

	mOrderFieldStatus = ORDER_SHOWN;

	// An id of C.DefVal.INT also means no order. displayNoOrder then overrides the ORDER_SHOWN set above
	// with NO_ORDER_TO_SHOW.
	if (mOrder.getId() == C.DefVal.INT) {
	    displayNoOrder();
	} else {

	    AppLogging.logHomescreenOrder(mOrder);

	    TextView jobType = (TextView) findViewById(R.id.jobType);

	    // Same test as the click handler: current plus status 40 or above is the running job;
	    // current with a lower status is unfinished and may offer resume.
	    if (mOrder.isCurrent() && SharedPrefsData.getVehicleStatus() >= 40) {
		jobType.setText(getResources().getString(R.string.h_currentjob));
	    } else if (mOrder.isCurrent()) {
		jobType.setText(getResources().getString(R.string.h_unfinishedjob));
	    } else {
		jobType.setText(getResources().getString(R.string.h_nextjob));
	    }

	    // The order message is hidden
	    TextView orderMessage = (TextView) findViewById(R.id.orderMessage);

	    // The not displayed fields are shown
	    LinearLayout orderLL = (LinearLayout) findViewById(R.id.orderLL);
	    orderLL.setVisibility(View.VISIBLE);
	    orderMessage.setVisibility(View.GONE);

	    TextView orderDate = (TextView) findViewById(R.id.orderDate);
	    TextView orderPickupAddress = (TextView) findViewById(R.id.orderPickupAddress);
	    TextView orderDestinationAddress = (TextView) findViewById(R.id.orderDestinationAddress);

	    orderDate.setText(CommonUtils.formatDate(mOrder.getDate(), this));

	    // These functions return well formatted strings
	    orderPickupAddress.setText(mOrder.getFormattedFromAddress());
	    orderDestinationAddress.setText(mOrder.getFormattedToAddress());

	}
    }

    /**
     * Displays the 'No orders' screen
     */
    private void displayNoOrder() {

	mOrderFieldStatus = NO_ORDER_TO_SHOW;

	// The order message is shown
	TextView orderMessage = (TextView) findViewById(R.id.orderMessage);

	// The not displayed fields are hidden
	LinearLayout orderLL = (LinearLayout) findViewById(R.id.orderLL);
	orderLL.setVisibility(View.GONE);
	orderMessage.setVisibility(View.VISIBLE);

	orderMessage.setText(getResources().getString(R.string.h_noorders));
    }

    /**
     * Displays the temporary 'error' screen
     * 
     */
    private void displayRetryingErrorOrder() {
	mOrderFieldStatus = ERROR_RETRYING;

	// The order message is shown
	TextView orderMessage = (TextView) findViewById(R.id.orderMessage);

	// The not displayed fields are hidden
	LinearLayout orderLL = (LinearLayout) findViewById(R.id.orderLL);
	orderLL.setVisibility(View.GONE);
	orderMessage.setVisibility(View.VISIBLE);

	orderMessage.setText(getResources().getString(R.string.h_noorders_error_retrying));
    }

    /**
     * Displays the definitive 'error' screen
     */
    private void displayErrorOrder() {

	mOrderFieldStatus = ERROR;

	// The order message is shown
	TextView orderMessage = (TextView) findViewById(R.id.orderMessage);

	// The not displayed fields are hidden
	LinearLayout orderLL = (LinearLayout) findViewById(R.id.orderLL);
	orderLL.setVisibility(View.GONE);
	orderMessage.setVisibility(View.VISIBLE);

	orderMessage.setText(getResources().getString(R.string.h_noorders_error));

    }

    /**
     * Shows the current status of the driver in the UI
     */
    private void showCurrentStatus() {

	// Init the "helper" variable
	String driverStatus = "";

	Button statusButton = (Button) findViewById(R.id.status);

	// Update the status
	switch (SharedPrefsData.getVehicleStatus()) {
	// Statuses outside 10 to 70 in steps of 10 leave the text empty and keep the previous
	// background.
	case 10:
	    driverStatus = getResources().getString(R.string.h_status_avail);
	    statusButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this,
		    AppCssColors.getColor("button_enabled_color", this),
		    AppCssColors.getColor("button_enabled_pressed_color", this)));
	    statusButton.setTextColor(AppCssColors.getColor("button_enabled_text_color", this));
	    break;
	case 20:
	    driverStatus = getResources().getString(R.string.h_status_notavail);
	    statusButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this,
		    AppCssColors.getColor("button_lightgrey", this),
		    AppCssColors.getColor("button_mediumgrey", this)));
	    break;
	case 30:
	    driverStatus = getResources().getString(R.string.h_status_onbreak);
	    statusButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this,
		    AppCssColors.getColor("button_lightgrey", this),
		    AppCssColors.getColor("button_mediumgrey", this)));
	    break;
	case 40:
	    driverStatus = getResources().getString(R.string.h_status_driving);
	    statusButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this,
		    AppCssColors.getColor("button_lightblue", this),
		    AppCssColors.getColor("button_mediumblue", this)));
	    break;
	case 50:
	    driverStatus = getResources().getString(R.string.h_status_pickup);
	    statusButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this,
		    AppCssColors.getColor("button_lightblue", this),
		    AppCssColors.getColor("button_mediumblue", this)));
	    break;
	case 60:
	    driverStatus = getResources().getString(R.string.h_status_pob);
	    statusButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this,
		    AppCssColors.getColor("button_lightblue", this),
		    AppCssColors.getColor("button_mediumblue", this)));
	    break;
	case 70:
	    driverStatus = getResources().getString(R.string.h_status_clear);
	    statusButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this,
		    AppCssColors.getColor("button_lightblue", this),
		    AppCssColors.getColor("button_mediumblue", this)));
	    break;
	}

	statusButton.setText(driverStatus);

    }

    /**
     * Shows the dialog to ask the driver if he wants to resume the current order status
     */
    private void showResumeDialog() {
	final Dialog dialog = new Dialog(HomeActivity.this);
	dialog.setTitle(getResources().getString(R.string.h_resume_title));
	dialog.setContentView(R.layout.error_two_buttons);

	TextView tx = (TextView) dialog.findViewById(R.id.message);
	// If the last status is not 40, 50, 60 or 70, the message falls back to the driving label.
	String status = "'" + getResources().getString(R.string.h_status_driving) + "'";

	switch (mOrder.getLastDriverStatusForOrder()) {
	case 40:
	    status = "'" + getResources().getString(R.string.h_status_driving) + "'";
	    break;
	case 50:
	    status = "'" + getResources().getString(R.string.h_status_pickup) + "'";
	    break;
	case 60:
	    status = "'" + getResources().getString(R.string.h_status_pob) + "'";
	    break;
	case 70:
	    status = "'" + getResources().getString(R.string.h_status_clear) + "'";
	    break;
	}

	tx.setText(getResources().getString(R.string.h_resume_message) + " " + status + ".");

	Button noButton = (Button) dialog.findViewById(R.id.no);
	noButton.setText(getResources().getString(R.string.s_no));
	noButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this,
		AppCssColors.getColor("button_lightblue", this),
		AppCssColors.getColor("button_mediumblue", this)));
	noButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

		try {
		    dialog.dismiss();
		} catch (Exception e) {
		    AppLogging.logDialogException(HomeActivity.this.getClass(), e);
		}

	    }
	});

	Button yesButton = (Button) dialog.findViewById(R.id.yes);
	yesButton.setText(getResources().getString(R.string.s_yes));
	yesButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this,
		AppCssColors.getColor("button_lightblue", this),
		AppCssColors.getColor("button_mediumblue", this)));
	yesButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// The status and current job are stored before the job screen is started.
		SharedPrefsData.setVehicleStatus(mOrder.getLastDriverStatusForOrder());

		SharedPrefsData.setCurrentJob(mOrder.getId());

		try {
		    dialog.dismiss();
		} catch (Exception e) {
		    AppLogging.logDialogException(HomeActivity.this.getClass(), e);
		}

		Intent intent = new Intent(HomeActivity.this, CurrentJobDetailsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	    }
	});

	try {
	    dialog.show();
	} catch (Exception e) {
	    AppLogging.logDialogException(getClass(), e);
	}

    }

    private void registerForPushNotifications() {
	Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms");
	// The C2DM registration intent carries an "app" PendingIntent, which identifies the calling
	// application, and the sender id; its package makes it explicit, as a service intent must be.
	registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
	registrationIntent.putExtra("sender", getResources().getString(R.string.gcm_notifications_sender_id));
	startService(registrationIntent);
    }

    private void checkIfGPSEnabled() {
	LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	if (C.ENABLE_GPS && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	    Toast.makeText(this, getString(R.string.gps_not_enabled), Toast.LENGTH_LONG).show();
	}
    }

    private boolean checkPlayServices() {
	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	// A fixable problem shows the resolution dialog; anything else finishes the activity. Both
	// cases return false.
	if (resultCode != ConnectionResult.SUCCESS) {
	    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	    } else {
		AppLogging.logGeneralActivity("No Google Play Services Found");
		finish();
	    }
	    return false;
	}
	return true;
    }

    private void displayTermsAndConditions() {

	if (StaticApplicationConfiguration.is_terms_and_conditions_enabled && !SharedPrefsData.isTermsAndConditionsAccepted()) {
	    startActivity(new Intent(this, TermsAndConditionsActivity.class));
	}
    }

    @Override
    protected void setBlinkingButtonTextAndSize() {
    }

    /**
     * Requests permission to access the location in order to get the device's coordinates
     */

    private void requestReadFineLocationPermission() {
	// Location updates start only once the permission is held, either here or from the permission
	// result callback.
	if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    // Request the permission, this method will result in the onRequestPermissionsResult
	    // callback below; a permission refused for good would be refused again at once
	    if (!mLocationPermissionRefused) {
		ActivityCompat.requestPermissions(HomeActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
			REQUEST_ACCESS_FINE_LOCATION_PERMISSION);
	    }

	} else {
	    // Permission has already been granted
	    AppLogging.logGeneralActivity("HomeActivity.requestReadFineLocationPermission.");

	    startLocationUpdates();
	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	switch (requestCode) {
	case REQUEST_ACCESS_FINE_LOCATION_PERMISSION: {
	    // If request is cancelled, the result arrays are empty.
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		// permission was granted, start the location updates
		AppLogging.logGeneralActivity("HomeActivity.onRequestPermissionsResult: calling startLocationUpdates.");
		startLocationUpdates();
	    } else if (grantResults.length > 0) {
		// permission denied, ask again (a cancelled request is asked again on the next resume),
		// unless the driver chose not to be asked again
		mLocationPermissionRefused = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
		requestReadFineLocationPermission();
	    }
	    return;
	}
	default:
	    break;
	}
    }

    // This method is only called when there is permission to get the user location.
    // Assumes that it is checked in the parent method.
    private void startLocationUpdates() {

	// The service and the listener both start only when a provider is enabled; otherwise nothing
	// starts until a later resume.
	if (mLocationListener.isProviderEnabled()) {
	    mLocationListener.startListening();
	    AppLogging.logGeneralActivity("HomeActivity.startLocationUpdates");
	    startService(new Intent(HomeActivity.this, DriverService.class));
	}
    }

    /**
     * The two permissions are requested together, as a request made while another is pending is
     * dropped. The result (code 3) reaches onRequestPermissionsResult and falls to the default branch.
     */
    private void requestCallPermissions() {

	// we need contacts permissions because we are calling the telephone numbers directly
	if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
		|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

	    ActivityCompat.requestPermissions(HomeActivity.this, new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE },
		    REQUEST_READ_CONTACTS_PERMISSION);
	}

    }

    /* INNER THREAD CLASSES ***********************************************************************/

    /**
     * Check if phone token is on server. If not, send request to register a new one.
     */
    private class DoNotificationTokenOnServerCheckTask extends AsyncTask<Void, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(Void... params) {
	    boolean tokenOnServer;
	    try {
		tokenOnServer = ServerCommunications.notificationTokenOnServer();
		Log.v("UbiD/HomeActivity", "token? " + tokenOnServer);
		return tokenOnServer;
	    } catch (Exception e) {

		// Report the exception but do not break the normal flow
		new SystemReport(e, "HomeActivity", SystemReport.WARNING);
		Log.e("ERROR", e.toString());
		return false;
	    }

	}

	@Override
	protected void onPostExecute(Boolean pTokeOnServer) {
	    // Both a server answer of false and any exception in the check end here. The stored token
	    // is cleared and marked as not sent before registration is requested again.
	    if (!pTokeOnServer) {

		SharedPrefsData.setNotificationRegistrationId("");
		SharedPrefsData.setServerNotifiedOfRegistrationId(false);
		new GCMClient().init();

	    }

	}

    }

    /**
     * Retrieve the value of the last driver status for a task in a thread
     */
    private class DoGetlastKnownVorStatusForUnfinishedOrderTask extends AsyncTask<Void, Integer, Void> {
	@Override
	protected Void doInBackground(Void... params) {

	    // Get the last segment
	    int lastStatus = ServerCommunications.getLastVorForOrder(HomeActivity.this, mOrder.getId());

	    // Store it in the order
	    mOrder.setLastDriverStatusForOrder(lastStatus);
	    // This is persisted so the last driver status survives beyond this activity instance.
	    Order.saveCurrentOrderToPrefs(mOrder);
	    return null;
	}
    }

    private class DoVehicleOnRoadIdTask extends AsyncTask<Void, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(Void... params) {

	    int vor = ServerCommunications.getVehicleOnRoadId();

	    // The stored session id must parse as an int for this comparison. A matching
	    // vehicle-on-road id means the session is still valid without asking the server again.
	    if (vor == Integer.parseInt(SharedPrefsData.getVehicleSessionId())) {
		return true;
	    } else {
		// The task yields true when the session is still valid.
		return !ServerCommunications.invalidSession(HomeActivity.this);

	    }

	}

	@Override
	protected void onPostExecute(Boolean sessionIsValid) {
	    // false means the session is gone, so the session-expired dialog starts the logout.
	    if (!sessionIsValid) {
		showLoginScreen();
	    } else {

		// Captured before forcing the status to 10 (available), so the send can be told whether
		// the driver was already available.
		boolean previouslyAvailable = 10 == SharedPrefsData.getVehicleStatus();

		SharedPrefsData.setVehicleStatus(10);
		showCurrentStatus();

		DoSendStatusTask resend = new DoSendStatusTask();
		resend.mResend = true;
		resend.execute(previouslyAvailable);

	    }
	}

    }

    /**
     * Perform the getNextOrder process in a background thread and displays it when the communication finishes
     */
    private class DoGetHomeOrderTask extends AsyncTask<Void, Integer, Order> {

	@Override
	protected Order doInBackground(Void... params) {

	    Order orderF = ServerCommunications.getNextOrder(HomeActivity.this);

	    // save the order to the shared_prefs
	    if (orderF != null && orderF.isCurrent())
		Order.saveCurrentOrderToPrefs(orderF);

	    return orderF;
	}

	@Override
	protected void onPostExecute(final Order orderF) {

	    // Check it the communication was dropped
	    if (orderF != null) {
		// C.DefVal.INT marks the dummy job that the server path returns for "no order", as opposed
		// to null, which means the communication failed.
		if (orderF.getId() != C.DefVal.INT) { // Check if it is the
						      // dummy job
		    mOrder = orderF;

		    // save the home job id
		    SharedPrefsData.setHomeJob(mOrder.getId());

		    // If the job was started but not finished
		    if (mOrder.getStatus() == 2 && SharedPrefsData.getVehicleStatus() < 40) {
			new DoGetlastKnownVorStatusForUnfinishedOrderTask().execute();
		    }

		    displayHomeOrder();

		} else {
		    displayNoOrder();
		}
	    } else {

		// Count failed attempts
		mOrderFailedAttempts++;

		// The counter is incremented before this test, so with MAX_FAILED_ATTEMPTS at 1 the first
		// failure already fails this branch and lands in the next one. Silent retries only happen
		// if the constant is raised. When the user is not logged in, none of the branches runs and
		// the order area is left as it is.
		if (SharedPrefsData.isUserLoggedIn() && mOrderFailedAttempts < MAX_FAILED_ATTEMPTS) {
		    // Relaunch the get order without displaying the error
		    new DoGetHomeOrderTask().execute();
		} else if (SharedPrefsData.isUserLoggedIn() && mOrderFailedAttempts == MAX_FAILED_ATTEMPTS) {
		    // Relaunch the get order and display the temporary error text
		    displayRetryingErrorOrder();

		    new DoGetHomeOrderTask().execute();
		} else if (SharedPrefsData.isUserLoggedIn()) {
		    // And if it fails again, then display the definitive
		    // error
		    displayErrorOrder();
		}
	    }

	    // Some time after this refresh again the booking
	    // the user is logged in
	    // the dummy order is with nor error
	    // more than one error happened in a row so we don't care
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
		@Override
		public void run() {
		    if (SharedPrefsData.isUserLoggedIn()) {
			// Only two outcomes schedule another fetch: a reply arrived (order, dummy or
			// no-order), or the definitive error was reached (attempts of 2 or more with
			// MAX_FAILED_ATTEMPTS at 1). After the first failure the immediate retry is already
			// running, so this runnable does nothing.
			if (orderF != null || mOrderFailedAttempts > MAX_FAILED_ATTEMPTS) {
			    // Several chains of scheduled fetches can be alive at once, one per onPostExecute.
			    // The timestamp lets only one of them fetch per period. With a rate of 30 the
			    // runnable fires after 30000 ms and fetches only if more than 29000 ms have passed
			    // since the last recorded refresh; the one-second slack keeps the runnable that
			    // was due from failing its own check.
			    if (System.currentTimeMillis() > (SharedPrefsData.getOrderRefreshHomeDone() + (SharedPrefsData
				    .getNewOrderRefreshRate() - 1) * 1000)) {
				new DoGetHomeOrderTask().execute();

				SharedPrefsData.setOrderRefreshHomeDone(System.currentTimeMillis());
			    }
			}

		    }
		}
	    }, SharedPrefsData.getNewOrderRefreshRate() * 1000);

	}

    }

    /**
     * Sends the vehicle status to the server and then refreshes the home order
     */
    private class DoSendStatusTask extends AsyncTask<Boolean, Integer, MyHttpResponse> {
	/** Set on the resend after a vehicle-on-road check, whose 403 is not checked again. */
	private boolean mResend;

	@Override
	protected void onPreExecute() {
	    // While this flag is set updateFooter returns early, so background broadcasts cannot
	    // overwrite the progress text shown below.
	    mIsUpdatingStatus = true;
	    // The progress text goes into the location field, which updateFooter overwrites once the
	    // flag is cleared.
	    TextView locStatus = (TextView) findViewById(R.id.location);
	    locStatus.setText(getResources().getString(R.string.h_status_progress));
	}

	@Override
	protected MyHttpResponse doInBackground(Boolean... params) {

	    // Perform the request to the server: sending location and vehicle status
	    MyHttpResponse response = ServerCommunications.sendVehicleStatus(params[0]);

	    // if there was a session exception show the login dialog otherwise continue on the home screen
	    // we have to log out because the server responded that the session is invalid
	    if (response.getStatusCode() == 401) {

		// Sending vehicle status with a 401 invalid session should not do logout and show the
		// GUI for it because it may also be sent in background
		// so assume that we didn't receive a 401, and check for the invalid session validity
		// again.
		response.setSuccess(true);
		if (ServerCommunications.invalidSession(HomeActivity.this)) {
		    response.setSuccess(false);
		}

	    }
	    return response;
	}

	@Override
	protected void onPostExecute(MyHttpResponse response) {

	    if (response.getStatusCode() == 401 && !response.isSuccess()) {
		final Dialog dialog = new Dialog(HomeActivity.this);

		dialog.setTitle(getResources().getString(R.string.err_session_title));
		dialog.setContentView(R.layout.loginerror);

		TextView tx = (TextView) dialog.findViewById(R.id.errorContent);
		tx.setText(getResources().getString(R.string.err_session));

		Button okButton = (Button) dialog.findViewById(R.id.ok);
		okButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(HomeActivity.this,
			AppCssColors.getColor("button_lightblue", HomeActivity.this),
			AppCssColors.getColor("button_mediumblue", HomeActivity.this)));
		okButton.setText(getResources().getString(R.string.err_session_out));
		okButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			new DoLogoutToLoginTask().execute();

			try {
			    dialog.dismiss();
			} catch (Exception e) {
			    AppLogging.logDialogException(HomeActivity.this.getClass(), e);
			}
		    }
		});

		try {
		    dialog.show();
		} catch (Exception e) {
		    AppLogging.logDialogException(HomeActivity.this.getClass(), e);
		}

	    } else if (response.getStatusCode() == 403) {

		// A 403 does not end the session here. It triggers the vehicle-on-road check, which either
		// shows the login screen or resets the driver to available and resends once.
		if (!mResend) {
		    new DoVehicleOnRoadIdTask().execute();
		}

	    } else {
		// Only this branch clears mIsUpdatingStatus. After a 401 or 403 reply the footer keeps the
		// progress text until a later send reaches this branch.
		mIsUpdatingStatus = false;

		updateFooter();

		// if the vehicle state updated successfully we can check for an order
		new DoGetHomeOrderTask().execute();
	    }

	}

    }

    /**
     * Check if the user needs or not to update the application
     */
    @SuppressLint("DefaultLocale")
    private class DoCheckAppVersionTask extends AsyncTask<Void, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(Void... params) {
	    return ServerCommunications.appNeedsUpdate(HomeActivity.this);
	}

	@Override
	protected void onPostExecute(Boolean needsUpdate) {
	    MyApp.app.getMyPrefs().edit().putBoolean("update_available", needsUpdate).apply();

	    // If needs to update the display the 'optional' update dialog box
	    if (needsUpdate) {

		// Warn the user of a necessary update
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(getResources().getString(R.string.h_update_title));
		builder.setMessage(getResources().getString(R.string.h_update)).setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.h_update_now), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {

				// This will take the user to the correct URL
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://market.android.com/details?id=com.mellabex.drivers"));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			    }
			}).setNegativeButton(getResources().getString(R.string.h_update_later), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {

			    }
			});

		AlertDialog alert = builder.create();

		try {
		    alert.show();
		} catch (Exception e) {
		    AppLogging.logDialogException(HomeActivity.this.getClass(), e);
		}

	    }

	}

    }

    /**
     * Logout the user and return to the login screen
     */
    private class DoLogoutToLoginTask extends AsyncTask<Void, Integer, Void> {

	@Override
	protected void onPreExecute() {
	    try {
		// mDialog is only created by DoLogoutTask or DoRequestCallbackTask. If neither has run in
		// this activity it is null here, and the failure ends in the catch.
		mDialog.show();
	    } catch (Exception e) {
		AppLogging.logDialogException(HomeActivity.this.getClass(), e);
	    }
	}

	@Override
	protected Void doInBackground(Void... params) {
	    // Logout the user
	    ServerCommunications.logout(HomeActivity.this);

	    return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	    try {
		mDialog.dismiss();
	    } catch (Exception e) {
		AppLogging.logDialogException(HomeActivity.this.getClass(), e);
	    }

	    // After logout every widget indicator is switched off.
	    DriverWidget.updateAppWidget(AppWidgetManager.getInstance(HomeActivity.this), SharedPrefsData.getWidgetId(), false, false,
		    false, false, false, false);

	    // Kill the current activity and redirect to the login screen
	    Intent loginScreen = new Intent(HomeActivity.this, LoginActivity.class);
	    loginScreen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

	    startActivity(loginScreen);
	    // The login screen is started before this activity finishes, so the task is not left
	    // without a screen.
	    HomeActivity.this.finish();
	}
    }

    /**
     * This sends all the unsent Event Logs to the server in a background thread
     */
    private class DoSendLogsTask extends AsyncTask<Void, Integer, Void> {
	@Override
	protected Void doInBackground(Void... params) {

	    // Get the logs and send them
	    ServerCommunications.sendEventsLogsToServer(ServerCommunications.getEventsLogs());

	    return null;
	}

	@Override
	protected void onPostExecute(Void result) {

	    // when logouts, stop the service and cancel its notification
	    AppLogging.logGeneralActivity("HomeActivity.DoSendLogsTask.onPostExecute");
	    stopService(new Intent(HomeActivity.this, DriverService.class));
	    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    manager.cancel(1333);
	}

	@Override
	protected void onPreExecute() {

	}
    }

    /**
     * Perform the logout process in a background thread
     */
    private class DoLogoutTask extends AsyncTask<Void, Integer, Void> {

	@Override
	protected void onPreExecute() {
	    mDialog = new ProgressDialog(HomeActivity.this);
	    mDialog.setMessage(getString(R.string.h_logout_progress));
	    mDialog.setIndeterminate(true);
	    mDialog.setCancelable(true);

	    try {
		mDialog.show();
	    } catch (Exception e) {
		AppLogging.logDialogException(HomeActivity.this.getClass(), e);
	    }
	}

	@Override
	protected Void doInBackground(Void... params) {

	    // Logout the user
	    ServerCommunications.logout(HomeActivity.this);

	    // issue a disconnect from the chat thread
	    ChatUtils.disconnect();

	    return null;
	}

	@Override
	protected void onPostExecute(Void result) {

	    try {
		mDialog.dismiss();
	    } catch (Exception e) {
		AppLogging.logDialogException(HomeActivity.this.getClass(), e);
	    }

	    // stop the location listener from sending values to the server
	    if (mLocationListener != null) {
		// Location listening is stopped explicitly, because finishing the activity does not stop
		// the shared VehicleLocationListenerV2 instance.
		mLocationListener.stopListening();
	    }

	    DriverWidget.updateAppWidget(AppWidgetManager.getInstance(HomeActivity.this), SharedPrefsData.getWidgetId(), false, false,
		    false, false, false, false);

	    // Return to the previous activity
	    HomeActivity.this.finish();

	    // Send logs after logout
	    new DoSendLogsTask().execute();

	}

    }

    private class DoRequestCallbackTask extends AsyncTask<Void, Integer, MyHttpResponse> {

	@Override
	protected void onPreExecute() {
	    // Show a progress dialog while the request runs
	    mDialog = new ProgressDialog(HomeActivity.this);
	    mDialog.setMessage(getString(R.string.h_requesting_callback));
	    mDialog.setIndeterminate(true);
	    mDialog.setCancelable(true);

	    try {
		mDialog.show();
	    } catch (Exception e) {
		AppLogging.logDialogException(HomeActivity.this.getClass(), e);
	    }
	}

	@Override
	protected MyHttpResponse doInBackground(Void... params) {
	    return ServerCommunications.requestCallback(HomeActivity.this);
	}

	@Override
	protected void onPostExecute(MyHttpResponse response) {

	    try {
		mDialog.dismiss();
	    } catch (Exception e) {
		AppLogging.logDialogException(HomeActivity.this.getClass(), e);
	    }

	    boolean requested = response.isSuccess();
	    DialogUtils.showOneButtonDialog(HomeActivity.this, getString(requested ? R.string.request_callback_success_title : R.string.error),
		    getString(requested ? R.string.request_callback_success : R.string.error_retry), getString(R.string.alert_dialog_ok),
		    new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object identifier) {

			}

			@Override
			public void onCancellationSelection() {
			}
		    });

	}

    }
}
