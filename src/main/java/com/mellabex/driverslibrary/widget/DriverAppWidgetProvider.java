/*
 * Stores the widget id in shared preferences and draws the widget with every display flag false.
 */
package com.mellabex.driverslibrary.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import com.mellabex.driverslibrary.utils.SharedPrefsData;

public class DriverAppWidgetProvider extends AppWidgetProvider 
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		// Only the first id is kept, and DriverService later redraws the widget through this
		// stored id.
		int appWidgetId = appWidgetIds[0];
		
		SharedPrefsData.setWidgetId(appWidgetId);
    	
    	DriverWidget.updateAppWidget(appWidgetManager, appWidgetId, false, false, false, false, false, false);
	}

	@Override
	public void onEnabled (Context context)
	{
	    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	    mgr.getAppWidgetIds(new ComponentName(context, DriverAppWidgetProvider.class));
	}
}
