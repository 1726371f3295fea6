/*
 * Keeps a long-running service that tracks the vehicle's location, reports status to the server
 * and watches for new orders. onCreate posts an ongoing notification, picks a location listener
 * and starts three loops on one Handler: a location pass every 60 s, an order check every 30 s and
 * a logout check every 2 s. Network calls run in AsyncTasks. Their onPostExecute results feed
 * shared preferences, the widget and a broadcast. The loops and tasks share the wake lock, the
 * location listener and the handler. The logout check ends the service, and onDestroy clears the
 * service flag and releases the wake lock.
 */
package com.mellabex.driverslibrary.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.mellabex.driverslibrary.HomeActivity;
import com.mellabex.driverslibrary.NotificationsActivity;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.location.OCLocationListenerI;
import com.mellabex.driverslibrary.location.VehicleLocationListener;
import com.mellabex.driverslibrary.location.VehicleLocationListenerV2;
import com.mellabex.driverslibrary.notif.MyFirebaseInstanceIDService;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.SystemReport;

public class DriverService extends Service 
{
	/**
	 * Action of the broadcast sent after each location pass and after each status-send result
	 * while the user is logged in.
	 */
	public static final String BROADCAST_VEHICLE_SENT = "com.mellabex.drivers.backgroundsendvehiclestatus";
	
	private PowerManager.WakeLock wakeLock;
	private OCLocationListenerI mLocationListener = null;
	private NotificationManager mNotificationManager;
	private Intent mBroadcastIntent; 
	
	@Override
	public void onCreate() 
	{
	    PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
	    // The lock is created here but not acquired; the loops acquire it.
	    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	    
	    super.onCreate();
	    
	    // One Intent instance is reused for every broadcast of BROADCAST_VEHICLE_SENT.
	    mBroadcastIntent = new Intent(BROADCAST_VEHICLE_SENT);
	    
	    Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setContentTitle(getResources().getString(R.string.sts_title))
        .setTicker(getResources().getString(R.string.sts_tickler))
        .setAutoCancel(false)
        .setOngoing(true)
        .setSmallIcon(R.drawable.icon)
        .setContentText(getResources().getString(R.string.sts_message));
        builder.setContentIntent(pIntent);
        
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1333 differs from id 1 used for new-order alerts, so neither notification replaces
        // the other.
        mNotificationManager.notify(1333, builder.build());

		// The V2 listener is tried first. If its provider is off, the older listener is used
		// instead, and it stays in the field even when its provider is off too, so later passes
		// call updateBestProvider on it.
		mLocationListener = VehicleLocationListenerV2.getInstance(this.getApplicationContext(), null);
		
		if(mLocationListener.isProviderEnabled())
		{  
			mLocationListener.startListening();
		}
		else
		{
			mLocationListener = new VehicleLocationListener(this.getApplicationContext(), null);
			if(mLocationListener.isProviderEnabled())
			{  
				mLocationListener.startListening();
			}
		}
		
        // Start handler loop
        handler.removeCallbacks(sendLocationRunnable);
    	// The location pass starts almost at once, the logout check after 2 s and the first order
    	// check after 30 s.
    	handler.postDelayed(sendLocationRunnable, 10);
    	
        handler.removeCallbacks(checkOrderRunnable);
        handler.postDelayed(checkOrderRunnable, 30000);
        
    	handler.removeCallbacks(logoutCheckRunnable);
    	handler.postDelayed(logoutCheckRunnable, 2000);
	}

	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    AppLogging.logBackgroundService("Destroyed");
	    
	    // With this flag false, AlarmReceiver restarts the service on its next alarm while the
	    // user is logged in.
	    SharedPrefsData.setServiceOn(false);
	    // acquire is only called when the lock is not held, so its count stays at one and this
	    // single release frees it; releasing an unheld lock would throw.
	    if (wakeLock.isHeld()) {
	        wakeLock.release();
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		SharedPrefsData.setServiceOn(true);

        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
	    return null;
	}
	
	/**
	 * Built without an explicit Looper, so it uses the looper of the thread constructing the
	 * service. All loops then run on that thread alongside the tasks' onPostExecute.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Polls every 2 s. On logout it stops listening, removes the other two loops and stops the
	 * service; it then simply does not repost itself.
	 */
	final Runnable logoutCheckRunnable = new Runnable() 
	{
		public void run() 
		{
			if(!SharedPrefsData.isUserLoggedIn())
			{
				// Stop location listener first
				if(mLocationListener.isProviderEnabled()) 
				{  
		    		mLocationListener.stopListening(); 
				}
				
				// Stop loops
				handler.removeCallbacks(sendLocationRunnable);
		    	handler.removeCallbacks(checkOrderRunnable);
				
				// Stop service
				stopSelf();
				AppLogging.logBackgroundService("Stopped service as user logged out");
			}
			else
			{
				handler.postDelayed(this, 2000);
			}
		}
	};
	
	final Runnable checkOrderRunnable = new Runnable() 
	{
		public void run() 
		{
			AppLogging.logBackgroundService("Check Order Running");
			
			// Start wake lock if necessary
			try
			{
				// Failures to acquire are only logged, and the order check continues without the
				// lock.
				if(!wakeLock.isHeld())
				{
					wakeLock.acquire();
				}
			}
			catch(Exception ex)
			{
				AppLogging.logBackgroundService("No Wakelock " + ex.toString());
			}
			
			
			if(SharedPrefsData.isUserLoggedIn())
			{
				try
				{
					// A stored id other than C.DefVal.INT is an earlier order still awaiting
					// acknowledgement, so acknowledgement is retried on every pass until the id is
					// cleared.
					if(SharedPrefsData.getOrderToAcknowledgeId() != C.DefVal.INT)
					{
						// Acknowledge old new order(s)
						AppLogging.logBackgroundService("Acknowledging order " + SharedPrefsData.getOrderToAcknowledgeId());
						// Runs in the background with no result handling; the outcome is not
						// checked here.
						new DoAcknowledgeNewJobTask().execute();
					}
					
					// Do a task that checks if there is a new order to acknowledge
					new DoGetOrderToAcknowledgeTask().execute();
				}
				catch(Exception ex)
				{
					new SystemReport(ex, "DriverService", SystemReport.SEVERE);
					AppLogging.logBackgroundService(ex.toString());
				}
				
				// Reposted only while logged in, so after logout this loop ends on its next run
				// even if it was still queued.
				handler.postDelayed(checkOrderRunnable, 30000);
				
				// Retried every 30 s until the preference records that the server has the
				// registration id.
				if (!SharedPrefsData.isServerNotifiedOfRegistrationId()) {
					AsyncTask.execute(MyFirebaseInstanceIDService::sendRegistrationIdToBackend);
				}
			}
		}
	};

	final Runnable sendLocationRunnable = new Runnable() 
	{
		public void run() 
		{
			AppLogging.logBackgroundService("Send Loc Running");
			
			// Start wake lock if necessary
			try
			{
				if(!wakeLock.isHeld())
				{
					wakeLock.acquire();
				}
			}
			catch(Exception ex)
			{
				AppLogging.logBackgroundService("No Wakelock " + ex.toString());
			}
			
			if(SharedPrefsData.isUserLoggedIn())
			{
				// Set to true only when a provider is enabled and getLocation returns without
				// throwing, whether or not a status is sent.
				boolean locationFound = false;
	    		try
	    		{   			
	    			// Get Location
	    			AppLogging.logBackgroundService("Getting Loc");
	    			mLocationListener.updateBestProvider();
		    		if(mLocationListener.isProviderEnabled()) 
		    		{  
		    			mLocationListener.getLocation();
		    			
		    			// Check if 55 seconds have elapsed since the 
		    			// last update. If so, send update web service
		    			if(SharedPrefsData.getLastStatusUpdateTime() + 55000 < System.currentTimeMillis())
		    			{
		    				// Send status JSON to server
	    					AppLogging.logBackgroundService("Sending Loc");
		    				new DoSendStatusTask().execute();
		    			}
		    			locationFound = true;
		    		}
		    		else
		    		{
		    			AppLogging.logBackgroundService("No loc provider");
		    	    	
		    			// Tell the activity they need their GPS turned on in order
		    			// for the location listener to get the current location
		    			Intent intent = new Intent(getBaseContext(), HomeActivity.class);
		    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		intent.putExtra(HomeActivity.NO_LOCATION, true);
			            getApplication().startActivity(intent);
			            
						// Relase wake lock if there is no gps enabled
			            wakeLock.release();
			            
		    		}
	    		}
	    		catch(Exception ex)
	    		{
	    			new SystemReport(ex, "DriverService", SystemReport.SEVERE);
					AppLogging.logBackgroundService(ex.toString());
	    		}
	    		        			
				// There are three outcomes. Provider on but reading failed: flag false and widget
				// redrawn with its first flag true. Provider off: flag false only. Reading found:
				// flag true, which DoSendStatusTask may later overwrite with the server result.
				if(!locationFound && mLocationListener.isProviderEnabled())
				{
					// Tell server timestamp update fail
					SharedPrefsData.setLocationUpdatedOnServer(false);
					
	            	// Tell widget to update its display.
					DriverWidget.updateAppWidget(AppWidgetManager.getInstance(DriverService.this),
							SharedPrefsData.getWidgetId(), true, false, false, false, false, false); 
				}
				else if(!locationFound)
				{
					// Tell server timestamp update fail
					SharedPrefsData.setLocationUpdatedOnServer(false);
				}
				else
				{
					// Tell server timestamp update success
					SharedPrefsData.setLocationUpdatedOnServer(true);
				}
				
				sendBroadcast(mBroadcastIntent);
        		
	    		// Loop again in 60 seconds
				handler.postDelayed(this, 60000);
			}
		}
	};
	
	/**
	 * doInBackground sends the status off the main thread, and onPostExecute updates the stored
	 * flag, the widget and the broadcast from the result.
	 */
	private class DoSendStatusTask extends AsyncTask<Void, Integer, MyHttpResponse> 
	{
		/** Set on the resend after a session check, whose 403 is not checked again. */
		private boolean mResend;

		@Override
		protected MyHttpResponse doInBackground(Void... arg0) 
		{
			return ServerCommunications.sendVehicleStatus(false);
		}
		
		@Override
		protected void onPostExecute(MyHttpResponse httpResponse) 
		{
			if(SharedPrefsData.isUserLoggedIn())
			{
				// A 403 triggers a session check, unless this send is the resend that follows one, but
				// still falls through to the failure handling below.
				if(httpResponse.getStatusCode() == 403 && !mResend)
				{
					new DoVehicleOnRoadIdTask().execute();
				}
				
				// The widget's first flag is true on failure and false on success, the same as in
				// the location loop's failure path.
				if(!httpResponse.isSuccess())
				{
					// Tell server timestamp update fail
					SharedPrefsData.setLocationUpdatedOnServer(false);
			            	
	            	// Tell widget to update its display.
					DriverWidget.updateAppWidget(AppWidgetManager.getInstance(DriverService.this),
							SharedPrefsData.getWidgetId(), true, false, false, false, false, false); 
	            	
				}
				else
				{
					// Tell server timestamp update success
					SharedPrefsData.setLocationUpdatedOnServer(true);
					
	            	// Tell widget to update its display.
					DriverWidget.updateAppWidget(AppWidgetManager.getInstance(DriverService.this),
							SharedPrefsData.getWidgetId(), false, false, false, false, false, false); 
				}
				
				sendBroadcast(mBroadcastIntent);
			}
			
		}
	}
	
	/**
	 * Checks the server session. It is valid when the server's vehicle-on-road id equals the
	 * stored session id parsed as an int; otherwise invalidSession is consulted and negated. For
	 * example, server 42 with stored "42" gives true without calling invalidSession.
	 */
	private class DoVehicleOnRoadIdTask extends AsyncTask<Void, Integer, Boolean> 
	{
		@Override
		protected Boolean doInBackground(Void... arg0) 
		{
			int vehicleOnRoadId = ServerCommunications.getVehicleOnRoadId();
			return (vehicleOnRoadId == Integer.parseInt(SharedPrefsData.getVehicleSessionId()) ? true : !ServerCommunications.invalidSession(DriverService.this));
		}
		
		@Override
		protected void onPostExecute(Boolean sessionIsvalid) 
		{
      		if(sessionIsvalid)
      		{
      			// The vehicle status is stored before the resend, so the resent status uses this
      			// value.
      			SharedPrefsData.setVehicleStatus(10);
      			// A valid session resends the status straight away, once.
      			DoSendStatusTask resend = new DoSendStatusTask();
      			// Marking the resend stops a second 403 from starting another session check, so
      			// each original send leads to at most one check.
      			resend.mResend = true;
      			resend.execute();
      		}
      		else
      		{
      			// Open home activity and log
    			Intent intent = new Intent(getBaseContext(), HomeActivity.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			intent.putExtra(HomeActivity.LOGOUT, true);
    			getApplication().startActivity(intent);
      		}
		}
	}
	
	/**
	 * Asks the server for an order to acknowledge. A new id alerts the driver, the already stored
	 * id triggers acknowledgement, and null does nothing.
	 */
	private class DoGetOrderToAcknowledgeTask extends AsyncTask<Void, Integer, Order> 
	{
		@Override
		protected Order doInBackground(Void... arg0) 
		{
			return ServerCommunications.getOrderToAcknowledge();
		}
		
		@Override
		protected void onPostExecute(Order order) 
		{
			try
			{
				if(order != null && SharedPrefsData.getOrderToAcknowledgeId() != order.getId())
      			{
					AppLogging.logBackgroundService("Retrieved order to acknowledge " + order.getId());
      				
					// Any previously pending id is cleared so the differing order replaces it.
					if(SharedPrefsData.getOrderToAcknowledgeId() != C.DefVal.INT)
					{
						// Acknowledge old new order(s)
						SharedPrefsData.setOrderToAcknowledgeId(C.DefVal.INT);
					}
					
					// When the stored flag says an order notification is already shown, the new
					// order is neither saved nor announced.
					if(!SharedPrefsData.isOrderNotificationShown())
		  			{	
						Order.saveNewOrderToPrefs(order);
		      			
		      			// Make notification and play sound.
		      			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		      			
		      			AppLogging.logReceivedOrderToAcknowedlge(order);
		      			
		      			// With the screen on, the notifications page is opened directly with sound
		      			// requested. With it off, a notification is posted instead.
		      			if (pm.isScreenOn())
		      			{
		      				// Go to notifications page to confirm receipt of order
		      				Intent intent = new Intent(getBaseContext(), NotificationsActivity.class);
		      				intent.putExtra("new_order", true);
		      				intent.putExtra("play_sound", true);
		      				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		      				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		      				getApplication().startActivity(intent);
		      			}
		      			else
		      			{
		      				NotificationManager notificationManager = (NotificationManager) DriverService.this.getSystemService(Context.NOTIFICATION_SERVICE);
		      				
		      				// A tap opens the notifications page to confirm receipt of the order.
		      				Intent intent = new Intent(getBaseContext(), NotificationsActivity.class);
		      				intent.putExtra("new_order", true);
		      				Notification n = new NotificationCompat.Builder(DriverService.this)
		      						.setSmallIcon(R.drawable.new_order)
		      						.setTicker(getResources().getString(R.string.st_title))
		      						.setContentTitle(getResources().getString(R.string.st_title))
		      						.setContentIntent(PendingIntent.getActivity(DriverService.this, 0, intent, 0))
		      						.build();
		      				// The pattern alternates off and on in milliseconds: wait 0, vibrate
		      				// 100, pause 200, vibrate 300.
		      				n.vibrate = new long[]{0, 100, 200, 300};
		      				// The android.resource URI points at the raw sound bundled in this
		      				// app's own package.
		      				n.sound = Uri.parse("android.resource://" + getPackageName() + "/raw/notificationthreetimes");
		      				notificationManager.notify(1, n);
		      			}
		  			}
      			}
      			else if(order != null && SharedPrefsData.getOrderToAcknowledgeId() == order.getId())
      			{
      				AppLogging.logBackgroundService("Retrieved order to acknowledge " + order.getId());
      				new DoAcknowledgeNewJobTask().execute();
      			}
			}
			catch(Exception ex)
			{
				// Any exception here is only logged, and the next 30 s pass asks again.
				AppLogging.logBackgroundService(ex.toString());
			}
		}
	}
	
	/**
	 * The acknowledgement result is not read; doInBackground always returns null and there is no
	 * onPostExecute.
	 */
	private class DoAcknowledgeNewJobTask extends AsyncTask<Void, Integer, Boolean> 
	{
		@Override
		protected Boolean doInBackground(Void... arg0) 
		{
			ServerCommunications.acknowledgeNewJob(getApplicationContext());
			return null;
		}
	}
}
