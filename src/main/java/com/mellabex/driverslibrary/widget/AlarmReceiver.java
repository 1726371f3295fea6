/*
 * Keeps the background service running with an alarm that renews itself. Each broadcast restarts
 * DriverService when the stored flag says it is off, then sets the next one-shot alarm five
 * minutes later.
 */
package com.mellabex.driverslibrary.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

public class AlarmReceiver extends BroadcastReceiver 
{
    // Fire alarms every 5 minutes
    public static final long ALARM_INTERVAL = 300000;
    public static final int ALARM_ID = 192837;
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	// Returning here also skips the re-arm below, so once the user is logged out no further
    	// alarm fires from this receiver.
    	if(!SharedPrefsData.isUserLoggedIn())
    	{
    		return;
    	}
    	
    	// DriverService sets this flag to true in onStartCommand and to false in onDestroy, so it
    	// reads false after the service has been destroyed.
    	if(!SharedPrefsData.isServiceOn())
    	{
    		AppLogging.logGeneralActivity("service restarted from alarm clock");
    		
    		AppLogging.logGeneralActivity("AlarmReceiver.onReceive");
    		Intent i = new Intent(context, DriverService.class);
       		i.putExtra("service_update", true);
    		context.startService(i);
    	}
    	
    	
        // Re-schedule the next update
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_ID,  new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager  mgr         = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
              
        // set arms a single alarm, so each receipt must arm the next one; RTC_WAKEUP fires at the
        // current wall-clock time plus 300000 ms and wakes the device if it is asleep.
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_INTERVAL, alarmIntent);
    }
}
