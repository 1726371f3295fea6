/*
 * Shows the driver's current job as order details, customer and pricing panels plus a map that
 * routes between driver, pickup and destination. A footer moves the job through vehicle statuses
 * 40, 50, 60 and 70. The order comes from the launching intent or, failing that, from the order
 * stored in prefs. onCreate builds the views and requests the map asynchronously; each onResume
 * refreshes the details, rebuilds the status buttons, registers a receiver and sends the status.
 * Status buttons write the new vehicle status to SharedPrefsData before DoSendStatusTask sends it,
 * so the rebuilt UI reads the new value. All server tasks share one progress dialog field, and 401
 * or 403 replies lead into session checks and logout or home dialogs.
 */
package com.mellabex.driverslibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.data.DialogResponseHandlerInterface;
import com.mellabex.driverslibrary.data.JobNotification;
import com.mellabex.driverslibrary.data.MeteredPricing;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.data.PlaceData;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.CommonUtils;
import com.mellabex.driverslibrary.utils.CurrencyUtils;
import com.mellabex.driverslibrary.utils.DialogUtils;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.chat.UnReadInformerActivity;
import com.mellabex.driverslibrary.views.IconView;
import com.mellabex.driverslibrary.views.JobRecapDialog;
import com.mellabex.driverslibrary.widget.DriverService;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Vehicle status, driver id and driver position are read from SharedPrefsData each time they are
 * needed rather than cached, so every rebuild of the screen follows whatever those prefs hold at
 * that moment.
 */
public class CurrentJobDetailsActivity extends UnReadInformerActivity
{
	/**********************************************************************************************
	 * CONSTANTS
	 *********************************************************************************************/
	
	private static final float SMOOTHING_FACTOR_COMPASS = 0.5f;
	/**
	 * Starting value of mZoomLevel; the camera zoom actually applied is computed in centerRoute.
	 */
	private static final int DEFAULT_ZOOM = 15;
	
	/**********************************************************************************************
	 * PRIVATE FIELDS
	 *********************************************************************************************/
	
	/** Current order */
	Order mOrder;
	
	/** Dialog for progress */
	private ProgressDialog mDialog;
	
	/** Current footer */
	private int mStatusFooter = 0;
  
	/** Map */
  private MapboxMap mapboxMap;
  /**
   * Every lifecycle callback of the activity is forwarded to this view. It stays null only when
   * inflation failed in onCreate.
   */
  private MapView mapView;
  /** Current zoom */
  private int mZoomLevel = DEFAULT_ZOOM;
  
  String pointStyle = "{ style: 'points', color: 'white', size: [24px, 24px], order: 2000, collide: false }";
  String pointStyle2 = "{ style: 'points', color: 'white', size: [22px, 36px], order: 2000, collide: false }";
  String pointStyle3 = "{ style: 'points', color: 'white', size: [24px, 24px], order: 2000, collide: false }";
  
  /**
   * The three route selectors get tags 1, 2 and 3 in initMapButtons, and the shared click listener
   * passes that tag to getRouteMapzen as the route type.
   */
  LinearLayout mapButtons1LL;
  LinearLayout mapButtons2LL;
  LinearLayout mapButtons3LL;
  
  /**
   * Its checked button decides whether the map container or the details scroll view is visible.
   */
  private SegmentedGroup mScreenSelectionSG;
  
  /**
   * Set only by onActivityResult when a destination is picked; while non-null, the next route
   * result uploads its distance and time once, guarded by isDestinationSent.
   */
  private PlaceData mSelectedDestination;
  
	/**********************************************************************************************
	 * OVERRIDED METHODS
	 *********************************************************************************************/
	
	@Override
	protected void onStart()
	{
		// The map view receives the start event only after the activity has processed it.
		super.onStart();
		
		mapView.onStart();
	}
	
	@Override
	protected void onStop()
	{
		// The map view is stopped after the activity so the two lifecycles stay in step.
		super.onStop();
		
		mapView.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Null when the layout failed to inflate and onCreate finished early.
		if(mapView != null)
			mapView.onDestroy();
	}
	
	@Override
	public void finish()
	{
		super.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
    // Finishing inside onCreate makes Android skip onStart and onResume, so only onDestroy has to
    // cope with a null mapView after a failed inflation.
    super.onCreate(savedInstanceState);
    
    // Keeps the display awake for as long as this window is showing the job.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    try
    {
      // The layout contains the map view, so an inflation failure is treated as a map problem and
      // handled in the catch below.
      setContentView(R.layout.current_job_details);
    }
    catch(InflateException e)
    {
      Toast.makeText(this, "Google maps error ", Toast.LENGTH_LONG).show();
      
      // The return after finish stops the setup calls below from looking up views that were never
      // created.
      finish();
      
      return;
    }
    
    // DoStartJobTask reopens this activity with the same "order" extra once the job has started.
    mOrder = getIntent().getParcelableExtra("order");
    
    if(mOrder == null)
    {
    	// Falls back to the order that DoStartJobTask saved with saveCurrentOrderToPrefs, for
    	// example when the screen is opened without an extra.
    	mOrder = Order.createCurrentOrderFromPrefs();
    }
    
    // initUI must run first because it creates mapView and the screen-selection group that later
    // methods use.
    initUI(savedInstanceState);
    
  	initBackButton();
  	
  	initHandBackButton();
  	
  	// The button fields set here are used by onMapReady, which runs in a later main-thread message
  	// after onCreate has returned.
  	initMapButtons();
	}
	
	private void initMapButtons()
	{
		((TextView) findViewById(R.id.mapButtons1CurrentTV)).setTypeface(getAwesomeFont());
		((TextView) findViewById(R.id.mapButtons1PickupTV)).setTypeface(getAwesomeFont());
		((TextView) findViewById(R.id.mapButtons2PickupTV)).setTypeface(getAwesomeFont());
		((TextView) findViewById(R.id.mapButtons2DestinationTV)).setTypeface(getAwesomeFont());
		((TextView) findViewById(R.id.mapButtons3CurrentTV)).setTypeface(getAwesomeFont());
		((TextView) findViewById(R.id.mapButtons3PickupTV)).setTypeface(getAwesomeFont());
		((TextView) findViewById(R.id.mapButtons3DestinationTV)).setTypeface(getAwesomeFont());
		
		((TextView) findViewById(R.id.navigationIconTV)).setTypeface(getAwesomeFont());
		
		// One listener serves all three selectors: it greys all of them, highlights the clicked
		// one, and redraws the route for the clicked selector's tag.
		OnClickListener mapButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View btn)
			{
				resetMapButtonsBackground();
				
				btn.setBackgroundColor(AppCssColors.getColor("button_enabled_color", CurrentJobDetailsActivity.this));
				
				// The tag is always an Integer because it is set with setTag(1), setTag(2) and
				// setTag(3) below.
				getRouteMapzen((Integer) btn.getTag());
			}
		};
		
		mapButtons1LL = (LinearLayout) findViewById(R.id.mapButtons1LL);
		
		mapButtons1LL.setTag(1);
		
		mapButtons1LL.setOnClickListener(mapButtonListener);
		
		mapButtons2LL = (LinearLayout) findViewById(R.id.mapButtons2LL);
		
		mapButtons2LL.setTag(2);
		
		mapButtons2LL.setOnClickListener(mapButtonListener);
		
		mapButtons3LL = (LinearLayout) findViewById(R.id.mapButtons3LL);
		
		mapButtons3LL.setTag(3);
		
		mapButtons3LL.setOnClickListener(mapButtonListener);
		
		// A coordinate of exactly 0 counts as "no destination", so either zero hides both routes
		// that need a destination. INVISIBLE keeps their space in the layout, and onActivityResult
		// shows them again once a destination is picked.
		if(mOrder.getToLat() == 0 || mOrder.getToLong() == 0)
		{
			mapButtons2LL.setVisibility(LinearLayout.INVISIBLE);
			
			mapButtons3LL.setVisibility(LinearLayout.INVISIBLE);
		}
	}
	
	private void resetMapButtonsBackground()
	{
		// Resets all three selectors so that only the one being clicked ends up highlighted.
		mapButtons1LL.setBackgroundColor(AppCssColors.getColor("button_lightgrey", CurrentJobDetailsActivity.this));
		
		mapButtons2LL.setBackgroundColor(AppCssColors.getColor("button_lightgrey", CurrentJobDetailsActivity.this));
		
		mapButtons3LL.setBackgroundColor(AppCssColors.getColor("button_lightgrey", CurrentJobDetailsActivity.this));
	}
	
	/**
	 * Hand back button init
	 */
	private void initHandBackButton()
	{
		// Runs from onCreate and again at the end of setupJobInExecutionButtons, so visibility is
		// re-evaluated each time the vehicle status changes.
		Button handBack = (Button) findViewById(R.id.handback);
		
		// With hand back disabled in prefs the button only becomes INVISIBLE and keeps its layout
		// space.
		if(!SharedPrefsData.getDriverHandBackEnabled())
		{
			handBack.setVisibility(Button.INVISIBLE);
			return;
		}
		
		handBack.setVisibility(Button.VISIBLE);
		
		// Because && binds tighter than ||, this reads as (status 1 and the order belongs to this
		// driver) or (status 2 and vehicle status 40). For example, status 2 with vehicle status
		// 50 falls to the else branch and hides the button.
		if((mOrder.getStatus() == 1 && mOrder.getDriverId() == SharedPrefsData.getDriverId()) ||
			 mOrder.getStatus() == 2 && SharedPrefsData.getVehicleStatus() == 40)
		{
			handBack.setTypeface(getAwesomeFont());

			handBack.setTextColor(getResources().getColor(R.color.red));
			
			handBack.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The request is sent only after the driver confirms; choosing no closes
						// the dialog and does nothing else.
						DialogUtils.showTwoButtonDialog(CurrentJobDetailsActivity.this, getString(R.string.request_handback_title), 
							getString(R.string.request_handback), getString(R.string.s_yes), getString(R.string.s_no), new DialogResponseHandlerInterface()
							{
								@Override
								public void onConfirmationSelection(Object object)
								{
									new DoHandBackTask().execute();
								}
								
								@Override
								public void onCancellationSelection()
								{
								}
							});
					}
				});
		}
		else
			handBack.setVisibility(Button.GONE);
	}
	
	/**
	 * Back button init
	 */
	private void initBackButton()
	{
		// Only unstarted jobs (order status 1) swap the home button for a back button. For other
		// statuses this method leaves both buttons as the layout defines them.
		if (mOrder.getStatus() == 1)
    {
    	findViewById(R.id.home).setVisibility(Button.GONE);
    	
    	initBlinkButton();
    	
    	Button back = (Button) findViewById(R.id.back);
    	// Colours come from AppCssColors by name, as they do throughout this screen.
    	back.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
    	back.setTextColor(AppCssColors.getColor("action_button_text_color", this));

    	back.setOnClickListener(new OnClickListener() 
      	{
    		@Override
    		public void onClick(View v)
    		{
    			// Back only closes the screen and sends nothing to the server.
    			finish();
    		}
      	});
    }
	}
	
	@Override
	public void onResume() 
	{
 		super.onResume();
 		
 		// MapView needs the activity lifecycle forwarded to it, as the other lifecycle methods
 		// also do.
 		mapView.onResume();


 		// Any queued notification is shown first in NotificationsActivity, with its message,
 		// payload, data and sound flag copied into the intent.
 		JobNotification nextNotification = MyDb.getInstance().getNextNotification();

    if(nextNotification != null)
    {
    	Intent intent = new Intent(this, NotificationsActivity.class);

    	intent.putExtra("message", nextNotification.getMessage());
    	intent.putExtra("payload", nextNotification.getPayload());
    	intent.putExtra("data", nextNotification.getData());
    	intent.putExtra("play_sound", nextNotification.getPlaySound());
    	
    	// NEW_TASK together with SINGLE_TOP reuses an existing NotificationsActivity at the top of
    	// the stack instead of stacking a second one.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	startActivity(intent);
    }
    
    // Visibility is re-applied from the segment selection, which may have changed since the
    // activity was last shown.
    updateUI();
    
    // Details are refreshed before the status buttons are rebuilt, and both read the current order
    // and prefs.
    showJobDetails();
    
    setUpStatusUI();
    
    /**********************************************************************************************
     * Broadcast receiver that refreshes the job details when the vehicle status is sent in the
     * background, registered while the activity is resumed
     *********************************************************************************************/

    
    try
    {
    	// Registered here and unregistered in onPause, so broadcasts only refresh the screen while
    	// it is in the foreground. A failed registration is logged, and the swallowed exception in
    	// onPause covers the matching unregister.
    	registerReceiver(broadcastReceiver, new IntentFilter(DriverService.BROADCAST_VEHICLE_SENT));
    }
    catch(Exception ex)
    {
    	AppLogging.logGeneralException(getClass(), ex);
    }
    
    // Every resume re-sends the stored vehicle status with a progress dialog. The status buttons
    // pass true instead of false.
    new DoSendStatusTask().execute(false);
	}
	
	/**
	 * Refreshes only the text details; the status buttons are rebuilt by DoSendStatusTask or
	 * onResume, not by this receiver.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Runs on the main thread, so views can be updated directly.
			showJobDetails();
		}
	};
	
	@Override
	public void onPause() 
	{
 		super.onPause();

 		// Forwarded after super, in the same way as the other lifecycle hooks.
 		mapView.onPause();

 		// Unregistering throws if registration failed in onResume, so the exception is ignored
 		// here.
 		try{unregisterReceiver(broadcastReceiver);} catch (Exception e) {}
	}

	/**********************************************************************************************
	 * PRIVATE METHODS
	 *********************************************************************************************/
	
	/** 
	 * First part of UI initialization 
	 * @param savedInstanceState saved bundle
	 * **/
	private void initUI(Bundle savedInstanceState)
  {
		// The flight button is shown only when the order has a flight number; its text falls back
		// to an empty string otherwise.
		Button btnFlightNumber = (Button) findViewById(R.id.btnFlightNumber);
		
		btnFlightNumber.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
		btnFlightNumber.setTextColor(AppCssColors.getColor("action_button_text_color", this));
		btnFlightNumber.setVisibility(mOrder != null && mOrder.getFlightNumber() != null ? View.VISIBLE:View.GONE);		
		btnFlightNumber.setText(mOrder != null && mOrder.getFlightNumber() != null ? mOrder.getFlightNumber():"");
		// Clicks go to FlightNumberClickListener, which receives this activity and the button
		// itself.
		btnFlightNumber.setOnClickListener(new FlightNumberClickListener(this, btnFlightNumber));
    
		final RelativeLayout mainRL = (RelativeLayout) findViewById(R.id.mainRL);
		
		// The screen, title bar and footer colours all come from named AppCssColors entries.
		mainRL.setBackgroundColor(AppCssColors.getColor("screen_background_color", this));
		
    Button home = (Button) findViewById(R.id.home);
    
    RelativeLayout titleRL = (RelativeLayout) findViewById(R.id.titleRL);
    
    titleRL.setBackgroundColor(AppCssColors.getColor("navigation_bar_color", this));
    
    RelativeLayout footer = (RelativeLayout) findViewById(R.id.footerButtons);
    
    footer.setBackgroundColor(AppCssColors.getColor("navigation_bar_color", this));
    
		home.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
  	home.setTextColor(AppCssColors.getColor("action_button_text_color", this));
    
    // Home closes the screen; initBackButton hides this button for unstarted jobs.
    home.setOnClickListener(new OnClickListener() 
    {
			@Override
			public void onClick(View v)
			{
				finish();
			}
    });
    
    /**********************************************************************************************
     * SWITCH BETWEEN MAPS AND INFO
     *********************************************************************************************/
    
    final ScrollView mainContainerScrollView = (ScrollView) findViewById(R.id.cjdSV);
    final RelativeLayout mapContainerRL = (RelativeLayout) findViewById(R.id.cjd_map_container_rl);
    
    mScreenSelectionSG = (SegmentedGroup) findViewById(R.id.cjd_screen_selection_sg);
    
    // Switches between the map container and the details scroll view whenever the selected segment
    // changes.
    mScreenSelectionSG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
  	{
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) 
			{
				if(i == R.id.cjd_maps_screen_rb)
				{
	          mapContainerRL.setVisibility(View.VISIBLE);
	          mainContainerScrollView.setVisibility(View.GONE);
				}
				else
				{
	          mapContainerRL.setVisibility(View.GONE);
	          mainContainerScrollView.setVisibility(View.VISIBLE);
				}
			}
		});
    
    // The change listener fires only on later changes, so the initial selection is applied here by
    // hand. updateUI repeats this on every resume.
    if(mScreenSelectionSG.getCheckedRadioButtonId() == R.id.cjd_maps_screen_rb)
    {
      mapContainerRL.setVisibility(View.VISIBLE);
      mainContainerScrollView.setVisibility(View.GONE);
    }
    else
    {
      mapContainerRL.setVisibility(View.GONE);
      mainContainerScrollView.setVisibility(View.VISIBLE);
    }
    
    /**********************************************************************************************
     * MAP
     *********************************************************************************************/
    
    Mapbox.getInstance(this, "pk.NotNeeded");

    /** Set map style URL */
    
    mapView = (MapView) findViewById(R.id.map_fragment);
    
    // An empty default key still produces a style URL, only with an empty key parameter.
    final String apiKey = MyApp.app.getMyPrefs().getString("tilehosting_api_key", "");
    
    mapView.setStyleUrl("https://maps.tilehosting.com/styles/bright/style.json?key=" + apiKey);
    // The map view's onCreate receives the saved state before any other lifecycle event is
    // forwarded to it.
    mapView.onCreate(savedInstanceState);
    
    // The map instance arrives asynchronously. Until this callback stores it, mapboxMap is null
    // and getRouteMapzen returns early.
    mapView.getMapAsync(new OnMapReadyCallback()
    {
      @Override
      public void onMapReady(final MapboxMap mapboxMap)
      {
        CurrentJobDetailsActivity.this.mapboxMap = mapboxMap;
        
        // Places the car icon at the last driver position stored in prefs.
        displayDriverCarOnMapzenMap();
        
        // The first route is drawn only here, since route drawing needs mapboxMap. With order
        // status 2, a vehicle status above 40 and a destination it is pickup to destination, else driver
        // to pickup. initMapButtons must have set the button fields before this runs.
        if(mOrder.getStatus() == 2 && SharedPrefsData.getVehicleStatus() > 40 && mOrder.getToLat() != 0 && mOrder.getToLong() != 0)
        	mapButtons2LL.callOnClick();
        else
        	mapButtons1LL.callOnClick();
      }
    });
    
    RelativeLayout customerInfoRL = (RelativeLayout) findViewById(R.id.customerInfoRL);

    // Customer name and phone are shown only while the job is in execution (order status 2).
    if (mOrder.getStatus() != 2)
    {
    	customerInfoRL.setVisibility(RelativeLayout.GONE);
    }
    else
    {
    	customerInfoRL.setVisibility(RelativeLayout.VISIBLE);
    }
  }
	
	// PATH MAPZEN
	
	interface RouteCallback
	{
		/**
		 * Receives the parsed route on the main thread. The Rx chain can also deliver null, which
		 * the callback ignores.
		 */
		void routeObtained(final RouteInfo routeInfo);
	}
	
	/**
	 * A class that stores information about a route.
	 */
	class RouteInfo
	{
		/**
		 * Coordinates come from the route response in path order and are drawn as one polyline.
		 */
		public ArrayList<LatLng> points = new ArrayList<LatLng>();  // the points in the route
		private double totalDistance;  // the total distance of the route in metres
		private int totalTime;  // the total time of the route in seconds

		/**
		 * Instances are created only by the route request in getRouteMapzen.
		 */
		private RouteInfo()
		{
		}
		
		public double getTotalDistance()
		{
			return totalDistance;
		}
		
		public int getTotalTime()
		{
			return totalTime;
		}
		
		public void setTotalTime(int totalTime)
		{
			this.totalTime = totalTime;
		}
		
		public void setTotalDistance(double totalDistance)
		{
			this.totalDistance = totalDistance;
		}
	}
	
	/**
	 * Draws the markers of the selected route type, then fetches the route from the server
	 * and draws it on the map.
	 * 
	 */
	private void getRouteMapzen(int routeType)
	{
		// Before the map has loaded there is nothing to draw on; onMapReady draws the first route.
		if(mapboxMap == null)
			return;
		
		// Every marker and polyline is cleared first, so switching between route buttons does not
		// pile up old drawings.
		mapboxMap.removeAnnotations();
		
		/** Add driver icon as marker */
		if(routeType == 1 || routeType == 3)
		{
			// The driver marker is drawn for route types 1 and 3, whose routes start at the
			// driver.
			Bitmap icon = new IconicsDrawable(CurrentJobDetailsActivity.this)
		    .icon(FontAwesome.Icon.faw_location_arrow)
		    .color(Color.BLACK)
		    .sizeDp(24)
		    .toBitmap();
			
			Icon mapIcon = IconFactory.getInstance(CurrentJobDetailsActivity.this).fromBitmap(icon);
			
			// The driver position is the last latitude and longitude stored in prefs, not a live
			// fix.
			mapboxMap.addMarker(new MarkerOptions()
							.position(new LatLng(getDriverPoint().getLatitude(), getDriverPoint().getLongitude()))
							.icon(mapIcon)
					);
		}
		
		/** Add pickup icon as marker */
		Bitmap icon = new IconicsDrawable(CurrentJobDetailsActivity.this)
	  .icon(FontAwesome.Icon.faw_map_marker)
	  .color(Color.BLACK)
	  .sizeDp(24)
	  .toBitmap();
		
		// The pickup marker is drawn for every route type.
		Icon mapIcon = IconFactory.getInstance(CurrentJobDetailsActivity.this).fromBitmap(icon);
		
		mapboxMap.addMarker(new MarkerOptions()
			.position(new LatLng(mOrder.getFromLat(), mOrder.getFromLong()))
			.icon(mapIcon)
		);
		
		/** Add destination icon as marker */
		if(routeType == 2 || routeType == 3)
		{
			// A zero coordinate means there is no destination, so its marker is skipped even for
			// route types 2 and 3.
			if(mOrder.getToLat() != 0 && mOrder.getToLong() != 0)
			{
				Bitmap icon1 = new IconicsDrawable(CurrentJobDetailsActivity.this)
				.icon(FontAwesome.Icon.faw_stop_circle_o)
				.color(Color.BLACK)
				.sizeDp(24)
				.toBitmap();
				
				Icon mapIcon1 = IconFactory.getInstance(CurrentJobDetailsActivity.this).fromBitmap(icon1);
				
				
				mapboxMap.addMarker(new MarkerOptions()
						.position(new LatLng(mOrder.getToLat(), mOrder.getToLong()))
						.icon(mapIcon1)
						);
			}
		}
		
		// Type 1 routes driver to pickup, type 2 routes pickup to destination, and type 3 routes
		// driver to destination via the pickup.
		final LatLng startPoint;
		final LatLng waypoint;
		final LatLng endPoint;

		if(routeType == 1)
		{
			startPoint = getDriverPoint();
			waypoint = null;
			endPoint = new LatLng(mOrder.getFromLat(), mOrder.getFromLong());
		}
		else if(routeType == 2)
		{
			startPoint = new LatLng(mOrder.getFromLat(), mOrder.getFromLong());
			waypoint = null;
			endPoint = new LatLng(mOrder.getToLat(), mOrder.getToLong());
		}
		else if(routeType == 3)
		{
			startPoint = getDriverPoint();
			waypoint = new LatLng(mOrder.getFromLat(), mOrder.getFromLong());
			endPoint = new LatLng(mOrder.getToLat(), mOrder.getToLong());
		}
		else
		{
			startPoint = null;
			waypoint = null;
			endPoint = null;
		}

		// Gives an immediate camera position from the two end points; once the route arrives the
		// camera is refitted to the route's bounds.
		centerRoute(startPoint, endPoint);
		
		// Runs on the main thread, so it can draw on the map and start the destination upload.
		RouteCallback routeCallback = (routeInfo) ->
		{
			if(routeInfo != null && routeInfo.points != null)
			{
				// The list is copied to an array so Stream and PolylineOptions.add can take it.
				LatLng[] tmp = new LatLng[routeInfo.points.size()];
				
				routeInfo.points.toArray(tmp);
				
				// The four passes find the bounding box of the route. For points (51.50, -0.12)
				// and (51.52, -0.10) they give topY 51.52, bottomY 51.50, topX -0.10 and bottomX
				// -0.12. get() requires at least one point.
				double topY = Stream.of(tmp).max((first, second) -> (first.getLatitude() > second.getLatitude() ? 1 : (first.getLatitude() < second.getLatitude() ? -1 : 0))).get().getLatitude();
				double bottomY = Stream.of(tmp).min((first, second) -> (first.getLatitude() > second.getLatitude() ? 1 : (first.getLatitude() < second.getLatitude() ? -1 : 0))).get().getLatitude();
				double topX = Stream.of(tmp).max((first, second) -> (first.getLongitude() > second.getLongitude() ? 1 : (first.getLongitude() < second.getLongitude() ? -1 : 0))).get().getLongitude();
				double bottomX = Stream.of(tmp).min((first, second) -> (first.getLongitude() > second.getLongitude() ? 1 : (first.getLongitude() < second.getLongitude() ? -1 : 0))).get().getLongitude();

				// The pickup waypoint also stretches the box, so it stays in view even if the
				// returned path does not reach its exact position.
				if(waypoint != null)
				{
					if(waypoint.getLatitude() > topY)
						topY = waypoint.getLatitude();
					
					if(waypoint.getLatitude() < bottomY)
						bottomY = waypoint.getLatitude();
					
					if(waypoint.getLongitude() > topX)
						topX = waypoint.getLongitude();
					
					if(waypoint.getLongitude() < bottomX)
						bottomX = waypoint.getLongitude();
				}
				
				mapboxMap.addPolyline(new PolylineOptions().add(tmp).color(Color.parseColor("#06a6d4")).width(5));
				
				// LatLngBounds.from takes north, east, south and west in that order, which matches
				// topY, topX, bottomY and bottomX.
				LatLngBounds latLngBounds = LatLngBounds.from(topY, topX, bottomY, bottomX);
				
				// Fits the bounds with 100 pixels of padding and animates the camera over 500 ms.
				mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100), 500);
				
				String formattedStreetAddress = mOrder.getFormattedToAddress();
				
				// Runs only once per activity instance, and only after a destination was picked
				// and the order has a destination address.
				if(mSelectedDestination != null && formattedStreetAddress != null 
						&& !formattedStreetAddress.equalsIgnoreCase("") && !isDestinationSent)
				{
					isDestinationSent = true;
					
					/** Set distance to destination and propagate to server */
					mSelectedDestination.setDistance(routeInfo.getTotalDistance() / 1000.0);
					
					// Integer division turns seconds into whole minutes, so 754 s becomes 12.
					mSelectedDestination.setTimeOfJourneryIfDestination(routeInfo.getTotalTime() / 60);
					
					new SendDestinationToServerAsync().execute();
				}
			}
		};
		
		// The HTTP call runs on the io scheduler and the result is delivered on the Android main
		// thread.
		Observable.create(new Observable.OnSubscribe<RouteInfo>()
		{
			@Override
			public void call(Subscriber<? super RouteInfo> observer)
			{
			  // Sends start, waypoint and end points to the server; the waypoint is null for route
			  // types 1 and 2.
			  final MyHttpResponse httpResponse = ServerCommunications.getRoute(CurrentJobDetailsActivity.this, startPoint, waypoint, endPoint);
			  
			  final String routeJSON = httpResponse.getContent();
			  
			  try
			  {			
			  	RouteInfo routeInfo = new RouteInfo();
			  			  	
			  	// The response is read as paths[0].points.coordinates plus that path's distance
			  	// and time.
			  	JSONArray pathArray = new JSONObject(routeJSON).getJSONArray("paths");
			  	
			  	JSONObject routeDescriptionObject = pathArray.getJSONObject(0);
			  	
			  	JSONObject pointsObject = routeDescriptionObject.getJSONObject("points");
			  	
			  	JSONArray pointsArray = pointsObject.getJSONArray("coordinates");
			  	
			  	for(int i = 0; i < pointsArray.length(); i++)
			  	{
			  		JSONArray coordinate = pointsArray.getJSONArray(i);
			  		
			  		// Each coordinate pair holds longitude first and latitude second, in GeoJSON
			  		// order, so the indexes are swapped when building the LatLng.
			  		LatLng point = new LatLng(coordinate.getDouble(1), coordinate.getDouble(0));

			  		routeInfo.points.add(point);
			  	}
			  	
			  	routeInfo.setTotalDistance(routeDescriptionObject.getDouble("distance"));
			  	
			  	routeInfo.setTotalTime(routeDescriptionObject.getInt("time"));
			  	
			  	// onNext is reached only when parsing succeeds. On a JSONException the stream just
			  	// completes, and the callback is never called.
			  	observer.onNext(routeInfo);
    		}
	    	catch(JSONException e)
	    	{
	    		e.printStackTrace();
	    	}
			  
			  // Completion is signalled whether or not a route was emitted.
			  observer.onCompleted();
			}
		})
		.onErrorReturn(throwable -> null)
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(routeObj -> routeCallback.routeObtained(routeObj));
	}
 
  /**
	 * Re-centers the route on the map.  This is done by figuring out the centre coordinates
	 * of the route and the maximum distance to those coordinates (in both x and y axes).
	 * The method then proceeds to center the map on those coordinates and to set the zoom
	 * such that the max distance coordinate is just inside the view.
	 */
	private void centerRoute(LatLng p1, LatLng p2)
	{
		/** The centre of the route */
		LatLng centre = new LatLng((p1.getLatitude() + p2.getLatitude()) / 2, (p1.getLongitude() + p2.getLongitude()) / 2);
		
		// x1 is the smaller latitude and y1 the smaller longitude, despite the axis letters.
		double x1 = Math.min(p1.getLatitude(), p2.getLatitude());
		double y1 = Math.min(p1.getLongitude(), p2.getLongitude());
		
		final LatLng topLeft = new LatLng(x1, centre.getLongitude());
		final LatLng centreLeft = new LatLng(centre.getLatitude(), centre.getLongitude());
		// Half the north-south span in metres, measured along the centre longitude from the lower
		// latitude to the centre.
		final double distanceVertical = getDistanceBetweenLatLngs(topLeft, centreLeft);
		
		final LatLng bottomRight = new LatLng(centre.getLatitude(), y1);
		final LatLng leftCentre = new LatLng(centre.getLatitude(), centre.getLongitude());
		// Half the east-west span in metres, measured along the centre latitude from the smaller
		// longitude to the centre.
		final double distanceHorizontal = getDistanceBetweenLatLngs(bottomRight, leftCentre);
		
		float width = mapView.getWidth();
		float height = mapView.getHeight();
		
		// Before layout the map view reports zero size, so the size of the enclosing cjdLL layout
		// is used instead.
		if(width == 0 || height == 0)
		{
			LinearLayout cjdLL = (LinearLayout) findViewById(R.id.cjdLL);
			width = cjdLL.getWidth();
			height = cjdLL.getHeight();
		}
		
		// Gives metres per dp, with each half-span spread over half the view's height or width.
		double convertMetersToDPVertical = distanceVertical / (convertPixelsToDp(height, CurrentJobDetailsActivity.this) / 2);
		double convertMetersToDPHorizontal = distanceHorizontal / (convertPixelsToDp(width, CurrentJobDetailsActivity.this) / 2);
		
		// The larger axis wins, and the 1.7 factor adds margin so both end points sit inside the
		// view.
		double maxDistanceInMeters = Math.max(convertMetersToDPVertical * 1.7, convertMetersToDPHorizontal * 1.7);
		
		// Zoom is log2 of the earth's circumference in metres, scaled by cos(latitude), divided by
		// metres per dp, minus 8 (a division by 256). At latitude 0 with 10 metres per dp,
		// log2(4007500) is about 21.93, giving zoom 13.93.
		float zoomLevel = (float) ((Math.log(40075000.0 * Math.cos(centre.getLatitude() * Math.PI / 180) / maxDistanceInMeters) / Math.log(2)) - 8);
		
		// The camera target is the same midpoint computed as centre above.
		final CameraPosition cameraPosition = new CameraPosition.Builder()
    .target(new LatLng((p1.getLatitude() + p2.getLatitude()) / 2, (p1.getLongitude() + p2.getLongitude()) / 2)) // Sets the new camera position
    .build();
		
		mapboxMap.setCameraPosition(cameraPosition);
		
		// The zoom is applied after the position, in a separate call.
		mapboxMap.setZoom(zoomLevel);
	}
	
	/**
	 * Converts pixels to dp by dividing by densityDpi / 160. For example, 1080 px at 480 dpi gives
	 * 360 dp.
	 */
	private static float convertPixelsToDp(float px, Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	
	/**
	 * Applies the same map-or-details choice as initUI, for use on resume.
	 */
	private void updateUI()
	{
		ScrollView mainContainerScrollView = (ScrollView) findViewById(R.id.cjdSV);
    final RelativeLayout mapContainerRL = (RelativeLayout) findViewById(R.id.cjd_map_container_rl);
    
    if(mScreenSelectionSG.getCheckedRadioButtonId() == R.id.cjd_maps_screen_rb)
    {
    	mapContainerRL.setVisibility(View.VISIBLE);
    	mainContainerScrollView.setVisibility(View.GONE);
    }
    else
    {
    	mapContainerRL.setVisibility(View.GONE);
    	mainContainerScrollView.setVisibility(View.VISIBLE);
    }
	}
	
	/** Shows current job details **/
	private void showJobDetails()
	{
		// Called on resume, from the vehicle-sent broadcast and after status sends, and re-reads
		// every field from mOrder each time.
		TextView title = (TextView)findViewById(R.id.title);
		TextView date = (TextView)findViewById(R.id.date);
		TextView from = (TextView)findViewById(R.id.from);
		TextView to = (TextView)findViewById(R.id.to);
		TextView passenger = (TextView)findViewById(R.id.passenger);
		TextView largeLuggage = (TextView)findViewById(R.id.largeluggage);
		TextView smallLuggage = (TextView)findViewById(R.id.smallluggage);
		TextView comments = (TextView)findViewById(R.id.comments);
		TextView flightNumber = (TextView)findViewById(R.id.flight);
		TextView km = (TextView)findViewById(R.id.km);
		TextView miles = (TextView)findViewById(R.id.miles);
		TextView price = (TextView)findViewById(R.id.price);
		TextView name = (TextView) findViewById(R.id.name);
		TextView phone = (TextView) findViewById(R.id.phone);
		RelativeLayout rl_comments = (RelativeLayout) findViewById(R.id.rl_comments);
		LinearLayout rl_flight = (LinearLayout) findViewById(R.id.rl_flight);
		LinearLayout radioStationsLayout = (LinearLayout) findViewById(R.id.ll_radio_stations);
		LinearLayout temperatureLayout = (LinearLayout) findViewById(R.id.ll_temperature);

		// The title is the job-id label followed by the order id.
		title.setText(getResources().getString(R.string.cjd_jobid) + " " +  mOrder.getId());
		
		date.setText(CommonUtils.formatDate(mOrder.getDate(), CurrentJobDetailsActivity.this));

		from.setText(mOrder.getFormattedFromAddress());

		passenger.setText(Integer.toString(mOrder.getPassengers()));

		smallLuggage.setText(Integer.toString(mOrder.getSmallLuggage()));

		largeLuggage.setText(Integer.toString(mOrder.getLargeLuggage()));
		
		// Comments and flight rows start hidden and are shown only when their text is non-empty,
		// because this method runs repeatedly.
		rl_comments.setVisibility(View.GONE);
		
		if (mOrder.getComments() != null && mOrder.getComments().length() > 0)
		{
			rl_comments.setVisibility(View.VISIBLE);
			comments.setText(mOrder.getComments());
		}
		
		rl_flight.setVisibility(View.GONE);
		if (mOrder.getFlightNumber() != null && mOrder.getFlightNumber().length() > 0)
		{
			rl_flight.setVisibility(View.VISIBLE);
			flightNumber.setText(mOrder.getFlightNumber());
		}
		
		// The miles view is always hidden; the km view shows the distance in whichever unit prefs
		// select.
		miles.setVisibility(View.GONE);
	
		if (mOrder.getDistance() != 0)
		{
			// Any unit other than "km" shows miles. Values are truncated to int, so 12.8 shows as
			// 12.
			if(SharedPrefsData.getDistanceUnit().equals("km"))
				km.setText(getString(R.string.kilometer_distance_format, (int) mOrder.getDistance()));
			else
				km.setText(getString(R.string.miles_distance_format, (int) mOrder.getDistanceMiles()));
		}
		else
		{
			// A distance of exactly 0 hides the distance view.
			km.setVisibility(View.GONE);
		}
		
		name.setText(mOrder.getCustomerName());
		phone.setText(mOrder.getCustomerPhone());
		// Tapping either the phone text or the call icon goes through the same countdown in
		// callCustomer.
		phone.setOnClickListener(new OnClickListener() 
	    {
	      @Override
	      public void onClick(View v)
	      {
	      	callCustomer();
	      }
	    });
		
		IconView customerPhone = (IconView) findViewById(R.id.callCust);
				
		customerPhone.setOnClickListener(new OnClickListener() 
	    {
	      @Override
	      public void onClick(View v)
	      {
	      	callCustomer();
	      }
	    });
		
	  showNavButton();
    
    // Keeps a destination already on screen, for example one set by onActivityResult, and falls
    // back to the order's address only when the view is empty or shows "-".
    String currentDestination = to.getText().toString();
    
    if(currentDestination.equalsIgnoreCase("") || currentDestination.equalsIgnoreCase("-"))
	  {
			String formattedStreetAddress = mOrder.getFormattedToAddress();
			
	   	if(formattedStreetAddress == null || formattedStreetAddress.equalsIgnoreCase(""))
	   	{
	   		to.setText("-");
	   	}
	   	else
	   	{
	   		to.setText(mOrder.getFormattedToAddress());
	   	}
	  }
	  else
	  	to.setText(currentDestination);
    
    // Metered pricing either shows an external-meter label or lists pickup, per-distance and
    // per-minute prices. Without metered pricing, the payment type (if any) and the formatted
    // price are shown.
    MeteredPricing metPricing = mOrder.getMeteredPricing();
    
    final LinearLayout meteredFareLayout = (LinearLayout) findViewById(R.id.metered_fare_ll);
    
    // The breakdown stays INVISIBLE, keeping its space, unless internal metered pricing fills it
    // below.
    meteredFareLayout.setVisibility(View.INVISIBLE);
    
    if(metPricing != null)
    {
    	if(metPricing.isFromExternalMeter())
      {
    		price.setText(R.string.external_metered_pricing);
      }
    	else
    	{
        final TextView pickUpPrice = (TextView) findViewById(R.id.pickupPriceTV);
        final TextView perKmPrice = (TextView) findViewById(R.id.perKmPriceTV);
        final TextView perMinPrice = (TextView) findViewById(R.id.perMinPriceTV);
        final TextView perDistanceDistanceUnit = (TextView) findViewById(R.id.perDistanceDistanceUnitTV);
        
        pickUpPrice.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(mOrder.getMeteredPricing().getPickupPrice(), mOrder.getCurrency()));
        perKmPrice.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(mOrder.getMeteredPricing().getPricePerDistance(), mOrder.getCurrency()));
        perMinPrice.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(mOrder.getMeteredPricing().getPricePerMin(), mOrder.getCurrency()));
        
        // Shown as "/" followed by the metered pricing's own distance unit.
        perDistanceDistanceUnit.setText("/" + mOrder.getMeteredPricing().getDistanceUnit());
        
        price.setText(mOrder.getPaymentType());
        
        meteredFareLayout.setVisibility(View.VISIBLE);
    	}
    }
    else
    {
    	if (mOrder.getPaymentType() == null)
      {
      	price.setText(mOrder.getFormattedPrice());
      }
      else
      {
      	// With a payment type, it is shown before the price, separated by a space.
      	price.setText(mOrder.getPaymentType() + " " + mOrder.getFormattedPrice());
      }
    }
    
    final TextView selRadioStationTV = (TextView) findViewById(R.id.radio_station_tv);
    
    // A null or empty radio station hides its row and sets the text to "-".
    if (mOrder.getSelectedRadioStation() == null || mOrder.getSelectedRadioStation().equalsIgnoreCase(""))
  	{
  		radioStationsLayout.setVisibility(LinearLayout.GONE);
  		
  		selRadioStationTV.setText("-");
  	}
  	else
  	{
  		radioStationsLayout.setVisibility(LinearLayout.VISIBLE);
  		
  		selRadioStationTV.setText(mOrder.getSelectedRadioStation());
  	}
  	
  	final TextView selTemperatureTV = (TextView) findViewById(R.id.temperature_tv);
  	
  	if (mOrder.getSelectedTemperature() == null || mOrder.getSelectedTemperature().equalsIgnoreCase(""))
  	{
  		temperatureLayout.setVisibility(LinearLayout.GONE);
  		
  		selTemperatureTV.setText("-");
  	}
  	else
  	{
  		temperatureLayout.setVisibility(LinearLayout.VISIBLE);
  		
  		// Temperature is shown with a degrees-Celsius suffix.
  		selTemperatureTV.setText(mOrder.getSelectedTemperature() + "°C");
  	}
	}
	
	/** Calls customers using phone app. **/
	private void callCustomer() 
	{
    // Runs only for a non-blank phone number, and then shows a countdown dialog with a cancel
    // button before calling.
    if (!mOrder.getCustomerPhone().trim().equals(null) && !mOrder.getCustomerPhone().trim().equals(""))
    {
    	final Dialog dialog = new Dialog(this);

    	dialog.setTitle(getResources().getString(R.string.cd_title));
    	dialog.setContentView(R.layout.countdown);
    	
    	final TextView countdownText = (TextView) dialog.findViewById(R.id.content);
    	
    	// Lasts 3 seconds with 1-second ticks. The label shows remaining milliseconds divided by
    	// 1000 with integer division, so 2999 ms shows as 2.
    	final CountDownTimer ct = new CountDownTimer(3000, 1000)
    	{

	        public void onTick(long millisUntilFinished)
	        {
	        	countdownText.setText(getResources().getString(R.string.cd_content) + " " + millisUntilFinished
	        			/ 1000 + " seconds");
	        }

	        public void onFinish() 
	        {
	        	try { dialog.hide(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
	        
		    	// The call is placed only when C.ENABLE_CUSTOMER_CALLING is set; otherwise the
		    	// countdown just closes the dialog.
		    	if(C.ENABLE_CUSTOMER_CALLING)
		    	{
		    		String phoneNumber = mOrder.getCustomerPhone();
		    		
		    		// Numbers without a leading "+" get one, so "4412345" is dialled as
		    		// "+4412345".
		    		if(!phoneNumber.startsWith("+"))
		    			phoneNumber = "+" + phoneNumber;

		    		// ACTION_CALL dials straight away without showing the dialer first.
		    		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		  		 
		    		startActivityForResult(callIntent, 0);
		    	}
	        }
	    };

    	ct.start();
    	
	    final Button btnCancel = (Button) dialog.findViewById(R.id.cancel);
			
	    btnCancel.setOnClickListener(new View.OnClickListener()
	    {
	      public void onClick(View v) 
	      {
	      	// Cancelling the timer stops onFinish from ever running, so no call is placed.
	      	ct.cancel();
					
	      	try { dialog.hide(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
	      }
	    });

	    dialog.show();
    }
  }
	
	/** Set up status ui */
	private void setUpStatusUI()
	{
		// Status 1 with vehicle status below 40 counts as not started, and any order status 2
		// counts as running. Everything else counts as finished, including status 1 with vehicle
		// status 40 or more, which hides both button bars.
		if (mOrder.getStatus() == 1 && SharedPrefsData.getVehicleStatus() < 40) //Job not in execution
		{
			setupJobNotStartedButtons();
		}
	  else if (mOrder.getStatus() == 2)  //Job in execution
		{
	  	setupJobInExecutionButtons();
		}
	  else //Job finished
		{
	  	setupJobFinishedButtons();
		}
	}
	
	private void setupJobFinishedButtons()
	{
		RelativeLayout footer = (RelativeLayout) findViewById(R.id.footerButtons);
		RelativeLayout notStarted = (RelativeLayout) findViewById(R.id.notStartedButtonsRL);
		
		// Both the status footer and the not-started bar are hidden.
		footer.setVisibility(RelativeLayout.GONE);
		notStarted.setVisibility(RelativeLayout.GONE);
	}
	
	/** Setup buttons when job is not in execution */
	private void setupJobNotStartedButtons()
	{
		RelativeLayout footer = (RelativeLayout) findViewById(R.id.footerButtons);
    
    footer.setVisibility(RelativeLayout.GONE);
    RelativeLayout notStarted = (RelativeLayout) findViewById(R.id.notStartedButtonsRL);

    notStarted.setVisibility(RelativeLayout.VISIBLE);

    Button start = (Button) findViewById(R.id.start);
    Button request = (Button) findViewById(R.id.request);

    // Only the assigned driver may start the job; any other driver sees a request button instead.
    if (mOrder.getDriverId() == SharedPrefsData.getDriverId())
      {
      	Date d = new Date();
      	// Minutes until the pickup time; this is negative when the pickup time has passed.
      	long diff = (mOrder.getDate().getTime() - d.getTime())/1000/60;
      	// Start appears when pickup is under 120 minutes away, including overdue jobs. A job at
      	// 14:00 seen at 12:30 gives 90, so the button is shown.
      	if (diff < 120)
      	{
      		start.setVisibility(View.VISIBLE);

      		start.setOnClickListener(new OnClickListener() 
      		{
      			@Override
      			public void onClick(View v) 
      			{
      				// Starting sends the request to the server, and the screen reopens on success.
      				new DoStartJobTask().execute();
      			}
      		});

      		request.setVisibility(View.GONE);
      	}
      	else
      	{
      		request.setVisibility(View.GONE);
      		start.setVisibility(View.GONE);
      	}
      }
      else
      {
      	start.setVisibility(View.GONE);
  		
      	request.setVisibility(View.VISIBLE);
  		
      	request.setOnClickListener(new OnClickListener() 
      	{
      		@Override
      		public void onClick(View v) 
      		{
      			// Requesting asks the server to assign this order to the driver.
      			new DoRequestBookingTask().execute();
      		}
      	});
      }
	}
	
	/** Setup buttons when job is in execution */
	private void setupJobInExecutionButtons()
	{
		// The footer layout is chosen from the vehicle status stored in prefs.
		int status = SharedPrefsData.getVehicleStatus();
		
		RelativeLayout footer = (RelativeLayout) findViewById(R.id.footerButtons);
    RelativeLayout  notStarted = (RelativeLayout) findViewById(R.id.notStartedButtonsRL);
    Button status1 = (Button) findViewById(R.id.status1);
    Button status2 = (Button)  findViewById(R.id.status2);
    Button status3 = (Button) findViewById(R.id.status3);
    
    footer.setVisibility(RelativeLayout.VISIBLE);
    notStarted.setVisibility(RelativeLayout.GONE);
    
    // Vehicle status 40 maps to footer 0, 50 maps to footer 1, and any other value maps to footer
    // 2.
    if(status == 40)
		{
  		mStatusFooter = 0;
		}
    else if(status == 50)
  	{
  		mStatusFooter = 1;
  	}
    else
  	{
    	mStatusFooter = 2;
  	}
    // Each footer labels its three buttons with the steps that apply at that point.
    if(mStatusFooter == 0) 
    {
    	status1.setText(getResources().getString(R.string.cjd_way));
    	status2.setText(getResources().getString(R.string.cjd_pick));
    	status3.setText(getResources().getString(R.string.cjd_pob));
    } 
    else if(mStatusFooter == 1)
    {
    	status1.setText(getResources().getString(R.string.cjd_noshow));
    	status2.setText(getResources().getString(R.string.cjd_pick));
    	status3.setText(getResources().getString(R.string.cjd_pob));
    }
    else
    {
    	status1.setText(getResources().getString(R.string.cjd_pick));
    	status2.setText(getResources().getString(R.string.cjd_pob));
    	status3.setText(getResources().getString(R.string.cjd_arrived));
    }
   
		// Colours the buttons for statuses 40, 50, 60 and 70. For any other status the buttons
		// keep whatever colours they already had.
		switch(status)
		{
			case 40:
				
				status1.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		    status1.setTextColor(getResources().getColor(R.color.white));
		    
		    status2.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this, 
		    		AppCssColors.getColor("button_enabled_color", this), 
		    		AppCssColors.getColor("button_enabled_pressed_color", this)));
		    status2.setTextColor(AppCssColors.getColor("button_enabled_text_color", this));
		    status3.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
		    status3.setTextColor(AppCssColors.getColor("action_button_text_color", this));
		    break;
		    
			case 60:
		  	
				status1.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
		    status1.setTextColor(AppCssColors.getColor("action_button_text_color", this));
		    status2.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		    status2.setTextColor(getResources().getColor(R.color.white));
		    status3.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this, 
		    		AppCssColors.getColor("button_enabled_color", this), 
		    		AppCssColors.getColor("button_enabled_pressed_color", this)));
		    status3.setTextColor(AppCssColors.getColor("button_enabled_text_color", this));
		  	break;
		  	
			case 50:
				
				status1.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this, 
		    		AppCssColors.getColor("button_alert_color", CurrentJobDetailsActivity.this), 
		    		AppCssColors.getColor("button_alert_pressed_color", CurrentJobDetailsActivity.this)));
		    status1.setTextColor(AppCssColors.getColor("button_alert_text_color", CurrentJobDetailsActivity.this));
		    status2.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		    status2.setTextColor(getResources().getColor(R.color.white));
		    status3.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this, 
		    		AppCssColors.getColor("button_enabled_color", this), 
		    		AppCssColors.getColor("button_enabled_pressed_color", this)));
		    status3.setTextColor(AppCssColors.getColor("button_enabled_text_color", this));
		  	break;
		  	
			case 70:
		  	
				status1.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
		    status1.setTextColor(AppCssColors.getColor("action_button_text_color", this));
		    status2.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this, 
		    		AppCssColors.getColor("button_lightblue", this), 
		    		AppCssColors.getColor("button_mediumblue", this)));
		    status2.setTextColor(getResources().getColor(R.color.black));
		    status3.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		    status3.setTextColor(getResources().getColor(R.color.white));
		  	break;
		}
		
		// Each listener reads mStatusFooter at click time, so the footer shown decides what a
		// press does.
		status1.setOnClickListener(new OnClickListener() 
    {
			@Override
			public void onClick(View arg0) 
			{
				mOrder.setLastDriverStatusForOrder(0);
				
				// In footer 1, status1 opens the job recap dialog. In footer 0 it re-sends status
				// 40. In footer 2 it only resets the last driver status.
				if(mStatusFooter == 1)
				{
					JobRecapDialog jobRecapDialog = new JobRecapDialog(CurrentJobDetailsActivity.this, mOrder, true);
		    	
		    	try { jobRecapDialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
				}
			  else if(mStatusFooter == 0)
			  {
				  // The new status is written to prefs before the send, so onPostExecute and
				  // setUpStatusUI read it.
				  SharedPrefsData.setVehicleStatus(40);
					new DoSendStatusTask().execute(true);
			  }
			}
      });

    status2.setOnClickListener(new OnClickListener() 
    {
      @Override
			public void onClick(View arg0) 
      {
      	mOrder.setLastDriverStatusForOrder(0);
      	
      	// Footers 0 and 1 move to status 50. Footer 2 moves to 60 and first opens the destination
      	// picker when the order has no destination address.
      	if(mStatusFooter == 0) 
      	{
      		SharedPrefsData.setVehicleStatus(50);
      		new DoSendStatusTask().execute(true);
      	}
      	else if(mStatusFooter == 1)
      	{
      		SharedPrefsData.setVehicleStatus(50);
      		new DoSendStatusTask().execute(true);
      	}
      	else if(mStatusFooter == 2)
      	{
      		SharedPrefsData.setVehicleStatus(60);
      		showSetDestinationActivity();
      		new DoSendStatusTask().execute(true);
      	}
      }
    });

    status3.setOnClickListener(new OnClickListener() 
    {
    	@Override
			public void onClick(View arg0) 
      {
      	mOrder.setLastDriverStatusForOrder(0);
      	
      	// Footers 0 and 1 move to status 60, opening the destination picker if needed. Footer 2
      	// moves to 70, and after the send the payment summary opens.
      	if(mStatusFooter == 0) 
      	{
      		SharedPrefsData.setVehicleStatus(60);
      		showSetDestinationActivity();
      		new DoSendStatusTask().execute(true);
      	}
      	else if(mStatusFooter == 1)
      	{
      		SharedPrefsData.setVehicleStatus(60);
      		showSetDestinationActivity();
      		new DoSendStatusTask().execute(true);
      	}
      	else
      	{
      		SharedPrefsData.setVehicleStatus(70);
      		new DoSendStatusTask().execute(true);
      	}
      }
    });

    // Hand-back availability depends on vehicle status 40, so it is re-evaluated whenever the
    // footer is rebuilt.
    initHandBackButton();
	}
	
	/** Show nav button */
	private void showNavButton()
	{
		// Runs from showJobDetails and after every status send, so the target matches the status
		// at the moment of the click.
		LinearLayout navigationButton = (LinearLayout) findViewById(R.id.navigationLL);
		navigationButton.setBackgroundColor(AppCssColors.getColor("button_enabled_color", CurrentJobDetailsActivity.this));
		navigationButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					Intent navIntent = null;
					
					// At vehicle status 40 navigation goes to the pickup; at any other status it
					// goes to the destination coordinates.
					if(SharedPrefsData.getVehicleStatus() == 40)
					{
						navIntent = new Intent(android.content.Intent.ACTION_VIEW, 
				    			Uri.parse("google.navigation:q=" + mOrder.getFromLat()+ ","+mOrder.getFromLong()));
					}
					else
					{
						navIntent = new Intent(android.content.Intent.ACTION_VIEW, 
				    			Uri.parse("google.navigation:q=" + mOrder.getToLat()+ ","+mOrder.getToLong()));
					}
					// Failures such as having no app for this navigation URI are logged, and the
					// screen stays as it is.
					startActivity(navIntent);
				}
				catch(Exception e)
				{
					AppLogging.logGeneralException(CurrentJobDetailsActivity.this.getClass(), e);
				}
			}
		});
	}
	
	private void showSetDestinationActivity()
	{
		String formattedStreetAddress = mOrder.getFormattedToAddress();
		
		// The picker opens only when the order has no destination address, and the pickup point is
		// passed as "ORIGIN".
		if(formattedStreetAddress == null || formattedStreetAddress.equalsIgnoreCase(""))
		{
			final LatLng fromLatLng = new LatLng(mOrder.getFromLat(), mOrder.getFromLong());
			final Intent i = new Intent(CurrentJobDetailsActivity.this, SetDestinationActivity.class);
			i.putExtra("ORIGIN", fromLatLng);
			// The result comes back in onActivityResult with request code 0.
			startActivityForResult(i, 0);
		}
	}
	
	/**
	 * Makes sure the picked destination is uploaded at most once for each instance of this
	 * activity.
	 */
	private boolean isDestinationSent = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The request code is not checked, so any OK result that carries data is read for a
		// "RESULT" place.
		if(resultCode != RESULT_OK || data == null)
			return;

		PlaceData place = data.getParcelableExtra("RESULT");
		
		if(place != null)
		{
	   	// The picked place becomes the order's destination, and the destination details are
	   	// cleared.
	   	mOrder.setToPOI(place.getPOI());
			mOrder.setToPostcode(place.getPostcode());
			mOrder.setToLong(place.getLongitude());
			mOrder.setToLat(place.getLatitude());
			mOrder.setToCity(place.getCity());
			mOrder.setToAddress(place.getFullAddress());
			mOrder.setDestinationAddressDetails("");
			
			TextView dest = (TextView) findViewById(R.id.to);
     	
			dest.setText(place.getFullAddress());
			
			mSelectedDestination = place;
			
			// Once a destination exists, both destination routes become available.
			mapButtons2LL.setVisibility(LinearLayout.VISIBLE);
			mapButtons3LL.setVisibility(LinearLayout.VISIBLE);
			
			// Draws pickup-to-destination; that route's result then uploads the distance and time,
			// because mSelectedDestination is now set.
			mapButtons2LL.callOnClick();
		}
	}
	
	private class SendDestinationToServerAsync extends AsyncTask<Void, Void, Boolean>
    {
    	@Override
    	protected Boolean doInBackground(Void... params)
    	{
    		// The order id is sent as a string together with the selected place.
    		return ServerCommunications.sendDestinationToServer(mOrder.getId() + "", mSelectedDestination);
    	}
    	
    	@Override
		protected void onPostExecute(Boolean result)
    	{
    		super.onPostExecute(result);

    		Intent data = new Intent();
    		
    		data.putExtra("RESULT", mSelectedDestination);
    		
    		// The selected place is returned as this activity's result whatever the server
    		// replied.
    		setResult(RESULT_OK, data);
    	}
    }
	
	/**********************************************************************************************
	 * PRIVATE TASKS
	 *********************************************************************************************/
  
  /** Do start job task **/
	private class DoStartJobTask extends AsyncTask <Void, Integer, MyHttpResponse>
  {
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(CurrentJobDetailsActivity.this);

			mDialog.setMessage(getResources().getString(R.string.jd_start_progress));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			try { mDialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
		}
		
    @Override
    protected MyHttpResponse doInBackground(Void... params)
    {
    	// The current job id and the order are saved before the server call, which lets onCreate
    	// rebuild the order from prefs later.
    	SharedPrefsData.setCurrentJob(mOrder.getId());
    	
    	mOrder.setCurrent(true);

    	Order.saveCurrentOrderToPrefs(mOrder);

    	MyHttpResponse response = ServerCommunications.startJob(CurrentJobDetailsActivity.this);

    	// A 401 counts as a failure only when invalidSession returns true; otherwise the response
    	// is treated as a success.
    	if(response.getStatusCode() == 401)
			{
				response.setSuccess(true);
				
				if(ServerCommunications.invalidSession(CurrentJobDetailsActivity.this))
					response.setSuccess(false);
			}

    	return response;
    }

    @Override
    protected void onPostExecute(MyHttpResponse response)
    {
    	// A confirmed invalid session shows a dialog whose button logs out.
    	if(response.getStatusCode() == 401 && !response.isSuccess())
			{
				try { mDialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
				
				final Dialog dialog = new Dialog(CurrentJobDetailsActivity.this);
				dialog.setTitle(getResources().getString(R.string.err_session_title));
				dialog.setContentView(R.layout.loginerror);
				TextView errorMsg = (TextView)dialog.findViewById(R.id.errorContent);
				errorMsg.setText(getResources().getString(R.string.err_session));
				Button ok = (Button) dialog.findViewById(R.id.ok);
				ok.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(CurrentJobDetailsActivity.this, 
	    			AppCssColors.getColor("button_lightblue", CurrentJobDetailsActivity.this), 
	    			AppCssColors.getColor("button_mediumblue", CurrentJobDetailsActivity.this)));
				ok.setText(getResources().getString(R.string.err_session_out));
				
				ok.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						new DoLogoutTask().execute();
						
						try { dialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
					}
				});
				
				try { dialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    	}
			else if(response.getStatusCode() == 403)
			{
				// A 403 hands over to DoVehicleOnRoadIdTask, which dismisses the progress dialog
				// that is still showing.
				new DoVehicleOnRoadIdTask().execute();
			}
			else if(!response.isSuccess())
			{
				try { mDialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
				
				// The server did not start the job, so the driver stays here and may try again.
				Toast.makeText(CurrentJobDetailsActivity.this, getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
			}
    	else
    	{ 
    		try { mDialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }

    		// A successful start marks the order as running and reopens this activity with it, so
    		// onCreate builds the in-execution layout; this instance then finishes.
    		mOrder.setStatus(2);
    		
      	Intent intent = new Intent(CurrentJobDetailsActivity.this, CurrentJobDetailsActivity.class);
      	intent.putExtra("order", mOrder);
      	startActivity(intent);
      	
      	finish();
    	}
    }
  }
	
	private class DoHandBackTask extends AsyncTask<Void, Integer, MyHttpResponse>
	{
		@Override
    protected void onPreExecute()
    {
    	mDialog = new ProgressDialog(CurrentJobDetailsActivity.this);
      mDialog.setMessage(getString(R.string.h_handing_back));
      mDialog.setIndeterminate(true);
      mDialog.setCancelable(true);
      
      try { mDialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    }
		
		@Override
		protected MyHttpResponse doInBackground(Void... params)
		{
			// Sends the hand-back request with the order id as a string.
			return ServerCommunications.requestHandback(CurrentJobDetailsActivity.this, mOrder.getId() + "");
		}
    
    @Override
    protected void onPostExecute(MyHttpResponse response)
    {
    	try { mDialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    			
    	final Dialog dialog = new Dialog(CurrentJobDetailsActivity.this);
    	dialog.setContentView(R.layout.loginerror);
    	Button ok = (Button) dialog.findViewById(R.id.ok);
    	ok.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(CurrentJobDetailsActivity.this, 
  			AppCssColors.getColor("button_lightblue", CurrentJobDetailsActivity.this), 
  			AppCssColors.getColor("button_mediumblue", CurrentJobDetailsActivity.this)));
    	
  		TextView errorContentTV = (TextView) dialog.findViewById(R.id.errorContent);
  		
  		// On success the stored locations for the order are deleted in the background and the
  		// current job is reset to C.DefVal.INT.
  		if(response.isSuccess())
  		{
  			new PaymentSummaryActivity.DeleteDriverLocationsForOrderFromDb().start();
  			
    		SharedPrefsData.setCurrentJob(C.DefVal.INT);
    		dialog.setTitle(getResources().getString(R.string.request_handback_success_title));
    		errorContentTV.setText(getResources().getString(R.string.request_handback_success));
    		
    		ok.setOnClickListener( new OnClickListener() 
        {
    			public void onClick(View v) 
    			{
    				try
    				{
    					dialog.dismiss();
    					
    					// Vehicle status 10 is stored only when the driver confirms, and
    					// HomeActivity is then opened with CLEAR_TOP.
    					SharedPrefsData.setVehicleStatus(10);

    					Intent intent = new Intent(CurrentJobDetailsActivity.this, HomeActivity.class);
    					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					startActivity(intent);	
    				}
    				catch(Exception e)
    				{
    					AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e);
    				}
    			}
        });
    		
    		try { dialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
  		}
    	else
    	{
    		dialog.setTitle(getResources().getString(R.string.err_request_booking_title));
    			
       	try 
  			{ 
    			// Failure text is read from the "text" field of the JSON reply, with a generic
    			// error string when the reply cannot be parsed.
    			JSONObject rt = new JSONObject(response.getContent());
      		String error = rt.getString("text");
      		errorContentTV.setText(error);
        }
      	catch (JSONException e)
      	{
      		errorContentTV.setText(getResources().getString(R.string.error));
      	}
       	
      	ok.setOnClickListener(new OnClickListener()
  			{
  				@Override
  				public void onClick(View v)
  				{
  					try
  					{
  						dialog.dismiss();

  						// After a failed hand back the driver is taken out of this screen.
  						finish();
  					}
  					catch(Exception e)
  					{
  						AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e);
  					}
  				}
  			});
      	
    		try { dialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    	}
    }
	}
	
	/** Request booking task*/
	private class DoRequestBookingTask extends AsyncTask<Void, Integer, MyHttpResponse>
	{
		@Override
    protected void onPreExecute()
    {
    	mDialog = new ProgressDialog(CurrentJobDetailsActivity.this);
      mDialog.setMessage(getString(R.string.o_requesting_job));
      mDialog.setIndeterminate(true);
      mDialog.setCancelable(true);
      
      try { mDialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    }
		
    @Override
    protected MyHttpResponse doInBackground(Void... params)
    {
    	// Sends the order id as a string to request the job.
    	return ServerCommunications.requestJob(CurrentJobDetailsActivity.this, mOrder.getId() + "");
    }

    @Override
    protected void onPostExecute(MyHttpResponse response)
    {
    	try { mDialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    			
    	final Dialog dialog = new Dialog(CurrentJobDetailsActivity.this);
    	dialog.setContentView(R.layout.loginerror);
    	Button ok = (Button) dialog.findViewById(R.id.ok);
    	ok.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(CurrentJobDetailsActivity.this, 
  			AppCssColors.getColor("button_lightblue", CurrentJobDetailsActivity.this), 
  			AppCssColors.getColor("button_mediumblue", CurrentJobDetailsActivity.this)));
    	
  		TextView errorContentTV = (TextView) dialog.findViewById(R.id.errorContent);
  		
  		if(response.isSuccess())
  		{
    		dialog.setTitle(getResources().getString(R.string.request_booking_success_title));
    		errorContentTV.setText(getResources().getString(R.string.request_booking_success));
    		
    		ok.setOnClickListener(new OnClickListener()
        {
        	@Override
					public void onClick(View v)
					{
          	try
          	{
          		dialog.dismiss();
          		
          		Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
          		// CLEAR_TASK together with NEW_TASK replaces the whole back stack with
          		// HomeActivity.
          		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          		startActivity(intent);
          	}
          	catch(Exception e)
          	{
          		AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e);
          	}
          }
        });
    		
    		try { dialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }

  		}
    	else
    	{
    		dialog.setTitle(getResources().getString(R.string.err_request_booking_title));
    			
       	try 
  			{ 
    			// Parsed in the same way as the hand-back error: the "text" field, or the generic
    			// error string.
    			JSONObject rt = new JSONObject(response.getContent());
      		String error = rt.getString("text");
      		errorContentTV.setText(error);
        }
      	catch (JSONException e)
      	{
      		errorContentTV.setText(getResources().getString(R.string.error));
      	}
       	
      	ok.setOnClickListener(new OnClickListener()
  			{
  				@Override
  				public void onClick(View v)
  				{
  					try
  					{
  						dialog.dismiss();
  						finish();
  					}
  					catch(Exception e)
  					{
  						AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e);
  					}
  				}
  			});
      	
    		try { dialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    	}
    }
	}
	
  /** Sends driver status to server **/
	private class DoSendStatusTask extends AsyncTask <Boolean, Integer, MyHttpResponse>
  {
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(CurrentJobDetailsActivity.this);

			mDialog.setMessage(getString(R.string.cjd_update_progress));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			try { mDialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
		}
		
    @Override
    protected MyHttpResponse doInBackground(Boolean... params)
    {
      // The current job id is stored on every send.
      SharedPrefsData.setCurrentJob(mOrder.getId());
      
      // The Boolean is false for the send made on resume and true for sends from status buttons.
      MyHttpResponse response = ServerCommunications.sendVehicleStatus(params[0]);

      // Same 401 rule as in DoStartJobTask: a failure only when invalidSession confirms it.
      if(response.getStatusCode() == 401)
			{
				response.setSuccess(true);
				
				if(ServerCommunications.invalidSession(CurrentJobDetailsActivity.this))
					response.setSuccess(false);
			}

      return response;
    }

    @Override
    protected void onPostExecute(MyHttpResponse response)
    {
    	// Refreshed before the result branches, so navigation follows the latest status even when
    	// the send failed.
    	showNavButton();
    	
    	if(response.getStatusCode() == 401 && !response.isSuccess())
			{
				try { mDialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
				
				final Dialog dialog = new Dialog(CurrentJobDetailsActivity.this);
				dialog.setTitle(getResources().getString(R.string.err_session_title));
				dialog.setContentView(R.layout.loginerror);
				TextView errorMsg = (TextView)dialog.findViewById(R.id.errorContent);
				errorMsg.setText(getResources().getString(R.string.err_session));
				Button ok = (Button) dialog.findViewById(R.id.ok);
				ok.setText(getResources().getString(R.string.err_session_out));
				ok.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(CurrentJobDetailsActivity.this, 
	    			AppCssColors.getColor("button_lightblue", CurrentJobDetailsActivity.this), 
	    			AppCssColors.getColor("button_mediumblue", CurrentJobDetailsActivity.this)));
				
				ok.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						new DoLogoutTask().execute();
						
						try { dialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
					}
				});
				
				try { dialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    	}
			else if(response.getStatusCode() == 403)
			{
				new DoVehicleOnRoadIdTask().execute();
			}
    	else
    	{
    		// Every other outcome, including an unsuccessful one, refreshes the details and acts
    		// on the stored status.
    		try { mDialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }

    		showJobDetails();
    		
    		// Status 70 opens the payment summary with the order and its payment type; every other
    		// status rebuilds the buttons.
    		if (SharedPrefsData.getVehicleStatus() == 70)
    		{
    			final Intent intent = new Intent(CurrentJobDetailsActivity.this, PaymentSummaryActivity.class);
    			
    			intent.putExtra("ORDER", mOrder);
    			intent.putExtra("PAYMENT_TYPE", mOrder.getPaymentType());
    			startActivity(intent);
	  		}
	  		else 
	  		{
    			try { setUpStatusUI(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    		}
    	}
    }
  }
	
	/** Do log out task */
	private class DoLogoutTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
    protected void onPreExecute()
    {
			// Reuses the progress dialog left in mDialog by whichever task started the logout.
			try { mDialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    }
    
    @Override
	protected Void doInBackground(Void... params)
    {
      /** Log out */
      ServerCommunications.logout(CurrentJobDetailsActivity.this);

      return null;
    }
	
    @Override
	protected void onPostExecute(Void param)
    {
    	try { mDialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    	
    	Intent intent = new Intent(CurrentJobDetailsActivity.this, LoginActivity.class);
    	// LoginActivity is opened, and this activity then finishes.
    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      
      finish();
    }
	}
	
	private class DoVehicleOnRoadIdTask extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
    protected Boolean doInBackground(Void... params)
    {
    	int result = ServerCommunications.getVehicleOnRoadId();

    	// Compares the server's vehicle-on-road id with the session id stored in prefs, parsed as
    	// an int.
    	if(result == Integer.parseInt(SharedPrefsData.getVehicleSessionId()))
    		return true;
    	else
    	{
    		boolean invalidSession = ServerCommunications.invalidSession(CurrentJobDetailsActivity.this);
    		// When the ids differ, the result is true unless invalidSession reports the session as
    		// invalid.
    		return !invalidSession;
    	}
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
    	try { mDialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
    	
			// False means the session is gone, so a dialog offers logout.
			if(!result)
			{
				final Dialog dialog = new Dialog(CurrentJobDetailsActivity.this);

				dialog.setTitle(getResources().getString(R.string.err_session_title));
				dialog.setContentView(R.layout.loginerror);

				TextView errorMsg = (TextView)dialog.findViewById(R.id.errorContent);
				errorMsg.setText(getResources().getString(R.string.err_session));

				Button ok = (Button) dialog.findViewById(R.id.ok);

				ok.setText(getResources().getString(R.string.err_session_out));
				ok.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(CurrentJobDetailsActivity.this, 
	    			AppCssColors.getColor("button_lightblue", CurrentJobDetailsActivity.this), 
	    			AppCssColors.getColor("button_mediumblue", CurrentJobDetailsActivity.this)));

				ok.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						new DoLogoutTask().execute();
						
						try { dialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
					}
				});

				try { dialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
			}
			else
			{
				// True resets the vehicle status to 10 and shows the 403 dialog; its button clears
				// the current job and returns to HomeActivity.
				SharedPrefsData.setVehicleStatus(10);

				final Dialog dialog = new Dialog(CurrentJobDetailsActivity.this);

				dialog.setTitle(getResources().getString(R.string.err_403general_title));
				dialog.setContentView(R.layout.loginerror);

				TextView errorMsg = (TextView)dialog.findViewById(R.id.errorContent);
				errorMsg.setText(getResources().getString(R.string.err_403general));

				Button ok = (Button) dialog.findViewById(R.id.ok);

				ok.setText(getResources().getString(R.string.err_403general_out));
				ok.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(CurrentJobDetailsActivity.this, 
	    			AppCssColors.getColor("button_lightblue", CurrentJobDetailsActivity.this), 
	    			AppCssColors.getColor("button_mediumblue", CurrentJobDetailsActivity.this)));

				ok.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						SharedPrefsData.setCurrentJob(C.DefVal.INT);

						try { dialog.dismiss(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }

						Intent intent = new Intent(CurrentJobDetailsActivity.this, HomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

				try { dialog.show(); } catch (Exception e) { AppLogging.logDialogException(CurrentJobDetailsActivity.this.getClass(), e); }
			}
    }
	}
	
	/**
	 * Uses Location.distanceTo, which returns metres as a float; the two provider names are only
	 * labels.
	 */
	private float getDistanceBetweenLatLngs(LatLng p1, LatLng p2)
	{
		Location locA = new Location("FROM");
		locA.setLatitude(p1.getLatitude());
		locA.setLongitude(p1.getLongitude());
		
		Location locB = new Location("TO");
		locB.setLatitude(p2.getLatitude());
		locB.setLongitude(p2.getLongitude());

		return locA.distanceTo(locB);
	}
	
	private LatLng getDriverPoint()
	{
		// The driver position is read from prefs on every call.
		return new LatLng(SharedPrefsData.getLatitude(),SharedPrefsData.getLongitude());
	}
	
	private LatLng getRouteFromPoint()
	{
	  final LatLng driverPoint = getDriverPoint();
	  final LatLng fromPoint = new LatLng(mOrder.getFromLat(), mOrder.getFromLong());
	  
	  final int vehicleStatus = SharedPrefsData.getVehicleStatus();
	  
	  // Below vehicle status 60 the route starts at the driver; from 60 on it starts at the
	  // pickup. For example, 50 gives the driver's position and 60 gives the pickup.
	  if(vehicleStatus < 60)
	  	return getDriverPoint();
	  else
	  {
	  	return fromPoint;
	  }
	}
  
  private LatLng getRouteToPoint()
  {
  	final LatLng fromPoint = new LatLng(mOrder.getFromLat(), mOrder.getFromLong());
  	final LatLng toPoint = new LatLng(mOrder.getToLat(), mOrder.getToLong());
  	
  	final int vehicleStatus = SharedPrefsData.getVehicleStatus();
  	
  	// Below vehicle status 60 the route ends at the pickup; from 60 on it ends at the destination.
  	if(vehicleStatus < 60)
	  {
	  	return fromPoint;
	  }
  	else
  	{
		  return toPoint;
  	}
  }
  
  private void displayDriverCarOnMapzenMap()
	{
		// Needs mapboxMap to be set, so it is called only from onMapReady.
		Icon carIcon = IconFactory.getInstance(this).fromResource(R.drawable.ic_car);
		
		mapboxMap.addMarker(new MarkerOptions()
							.position(new LatLng(getDriverPoint().getLatitude(), getDriverPoint().getLongitude()))
							.icon(carIcon)
				);
	}

}
