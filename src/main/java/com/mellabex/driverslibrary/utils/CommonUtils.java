package com.mellabex.driverslibrary.utils;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.data.WayPoints;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stateless static helpers for text, dates, units and JSON; nothing is cached between calls.
 */
public final class CommonUtils
{
	/**
	 * <b>Function:</b> isEmptyOrNullString<br>
	 *  Checks if a String is Null or Empty.
	 * @param pText Text to be verified
	 * @return <i>true</i> if String is null or empty
	 */
	public static boolean isEmptyOrNullString(String pText)
	{
		// Whitespace-only text also counts as empty, because trim removes every leading and
		// trailing character up to U+0020: "  " returns true, " a " returns false.
		if (pText == null) {
			return true;
		} else {
			// check if trimmed string equals empty string
			if (pText.trim().equals("")) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * <b>Function:</b> formatDate<br>
	 * Format Date considering given parameters.
	 * @param pDate
	 * @param mApplicationContext
	 * @return Formatted date
	 */
	public static String formatDate(Date pDate, Context mApplicationContext)
	{
		// A null date gives an empty string. Any other date needs a non-null mApplicationContext
		// to read the string resources.
		if (pDate == null) {
			return "";
		}

		String lSTR_ReturnTime = "";

		// build a calendar with given date
		Calendar calendar_given = Calendar.getInstance();
		calendar_given.setTime(pDate);

		// calendar with today
		Calendar calendar_today = Calendar.getInstance();
		Calendar calendar_tomorrow = (Calendar) calendar_today.clone();
		calendar_tomorrow.add(Calendar.DAY_OF_YEAR, 1);

		String task_day = "";
		// Calendar numbers weekdays from 1 for Sunday to 7 for Saturday, so every value has a case
		// and task_day is always filled.
		switch (calendar_given.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			task_day = mApplicationContext.getResources().getString(R.string.o_sunday);
			break;
		case Calendar.MONDAY:
			task_day = mApplicationContext.getResources().getString(R.string.o_monday);
			break;
		case Calendar.TUESDAY:
			task_day = mApplicationContext.getResources().getString(R.string.o_tuesday);
			break;
		case Calendar.WEDNESDAY:
			task_day = mApplicationContext.getResources().getString(R.string.o_wednesday);
			break;
		case Calendar.THURSDAY:
			task_day = mApplicationContext.getResources().getString(R.string.o_thursday);
			break;
		case Calendar.FRIDAY:
			task_day = mApplicationContext.getResources().getString(R.string.o_friday);
			break;
		case Calendar.SATURDAY:
			task_day = mApplicationContext.getResources().getString(R.string.o_saturday);
			break;
		}

		String task_month = "";
		// Calendar months are zero-based: 0 is January and 11 is December.
		switch (calendar_given.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			task_month = mApplicationContext.getResources().getString(R.string.o_january);
			break;
		case Calendar.FEBRUARY:
			task_month = mApplicationContext.getResources().getString(R.string.o_february);
			break;
		case Calendar.MARCH:
			task_month = mApplicationContext.getResources().getString(R.string.o_march);
			break;
		case Calendar.APRIL:
			task_month = mApplicationContext.getResources().getString(R.string.o_april);
			break;
		case Calendar.MAY:
			task_month = mApplicationContext.getResources().getString(R.string.o_may);
			break;
		case Calendar.JUNE:
			task_month = mApplicationContext.getResources().getString(R.string.o_june);
			break;
		case Calendar.JULY:
			task_month = mApplicationContext.getResources().getString(R.string.o_july);
			break;
		case Calendar.AUGUST:
			task_month = mApplicationContext.getResources().getString(R.string.o_august);
			break;
		case Calendar.SEPTEMBER:
			task_month = mApplicationContext.getResources().getString(R.string.o_september);
			break;
		case Calendar.OCTOBER:
			task_month = mApplicationContext.getResources().getString(R.string.o_october);
			break;
		case Calendar.NOVEMBER:
			task_month = mApplicationContext.getResources().getString(R.string.o_november);
			break;
		case Calendar.DECEMBER:
			task_month = mApplicationContext.getResources().getString(R.string.o_december);
			break;
		}

		// hour in 24h format
		String hour;
		// Hours are zero-padded to two digits in 24-hour form, so 9 becomes "09" and 21 stays
		// "21".
		if (calendar_given.get(Calendar.HOUR_OF_DAY) < 10) {
			hour = "0" + calendar_given.get(Calendar.HOUR_OF_DAY);
		} else {
			hour = "" + calendar_given.get(Calendar.HOUR_OF_DAY);
		}

		String minutes = (calendar_given.get(Calendar.MINUTE) < 10) ? "0" + calendar_given.get(Calendar.MINUTE)
				: "" + calendar_given.get(Calendar.MINUTE);

		// The result is a day prefix followed by "HH:mm". Today gives the o_today string, ", " and
		// the time. Other days give "<weekday> 5 <month>, 14:07".
		if (sameDay(calendar_given, calendar_today))
		{
			lSTR_ReturnTime += mApplicationContext.getResources().getString(R.string.o_today)+ ", ";
		}
		else if (sameDay(calendar_given, calendar_tomorrow))
		{
			lSTR_ReturnTime += mApplicationContext.getResources().getString(R.string.o_tomorrow)+ ", ";
		}
		else if (calendar_given.get(Calendar.DAY_OF_YEAR) > calendar_today.get(Calendar.DAY_OF_YEAR))
		{
			lSTR_ReturnTime += task_day + " " + calendar_given.get(Calendar.DAY_OF_MONTH) + " " + task_month + ", " ;
		}
		else
		{
			lSTR_ReturnTime += task_day + " " + calendar_given.get(Calendar.DAY_OF_MONTH) + " " + task_month + ", " ;
		}

		return lSTR_ReturnTime + hour + ":" + minutes;

	}

	private static boolean sameDay(Calendar a, Calendar b)
	{
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * <b>Function:</b> hideKeyboard<br> 
     * Hide keyboard.
	 * @param pActivityContext
	 * @param pWindowToken
	 */
	public static void hideKeyboard(Context pActivityContext, IBinder pWindowToken)
	{
		InputMethodManager lINS_inputManager = (InputMethodManager) pActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// No flags are passed, so the request is not limited to a keyboard that was shown
		// implicitly.
		lINS_inputManager.hideSoftInputFromWindow (pWindowToken, 0);
	}
	
	/**
	 * <b>Function:</b> roundToTwoDecimalPlaces<br>
     * This method will round a double to two decimal places
	 * @param pValue Double value be rounded
	 * @return the double parameter rounded to two decimal places
	 */
	public static String roundToTwoDecimalPlaces(double pValue)
	{
		DecimalFormat lDF_DecimalFormatter = new DecimalFormat("#.##");
		// CEILING rounds toward positive infinity, so 1.231 gives "1.24" and -1.239 gives "-1.23".
		// The "#.##" pattern drops trailing zeros, so 2.50 gives "2.5" and 3.0 gives "3".
		lDF_DecimalFormatter.setRoundingMode(RoundingMode.CEILING);
		return lDF_DecimalFormatter.format(pValue);
	}
	
	/**
	 * <b>Function:</b> waypointsToJson<br>
	 * Method for converting Waypoints to Json representation.
	 * @param pWaypointsToBeConverted Waypoint of pickup and destination
	 * @return Json Representation of Waypoint
	 */
	public static String waypointsToJson(WayPoints pWaypointsToBeConverted)
	{
		// Passing WayPoints.class makes Gson serialize by the declared type, so fields that exist
		// only in a subclass are not written.
		return new Gson().toJson(pWaypointsToBeConverted, WayPoints.class);		
	}

    /**
     * <b>Function:</b> footToKm<br>
     * Method for converting feet to kilometers.
     * @param pFeet
     * @return kilometers
     */
    public static double footToKm(double pFeet) {
        // One foot is 0.3048 m, which is 0.0003048 km, so 1000 ft gives 0.3048 km.
        return 0.0003048 * pFeet;
    }

    /**
     * <b>Function:</b> kmToMiles<br>
     * Method to convert km to miles
     * @param pKm
     * @return miles
     */
    public static double kmToMiles(double pKm) {
        // 0.621371192 is the reciprocal of 1.609344 to nine places, so 10 km gives about 6.214
        // miles.
        return pKm * 0.621371192;
    }

    /**
     * <b>Function:</b> milesToKm<br>
     * Method to convert miles to km
     * @param miles
     * @return km
     */
    public static double milesToKm(double miles) {
        // 1.609344 km is exactly one international mile, so 5 miles gives 8.04672 km.
        return miles * 1.609344;
    }

}
