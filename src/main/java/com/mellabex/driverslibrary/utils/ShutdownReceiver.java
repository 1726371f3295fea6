/*
 * On a shutdown broadcast, marks the driver logged out, sets vehicle status to 0 and redraws the
 * widget stored under getWidgetId with all six flags false.
 */
package com.mellabex.driverslibrary.utils;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellabex.driverslibrary.widget.DriverWidget;

public class ShutdownReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	AppLogging.logBootActivity("Phone shutting down, logging driver out...");
    	
    	SharedPrefsData.setUserLoggedIn(false);
		SharedPrefsData.setVehicleStatus(0);
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		DriverWidget.updateAppWidget(awm, SharedPrefsData.getWidgetId(), false, false, false, false, false, false);
    }
}
