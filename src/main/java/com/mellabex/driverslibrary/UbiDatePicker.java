/*
 * A number picker for choosing a day from today through 364 days ahead. Index 0 shows a localized
 * today label, and index i shows today plus i days in a date pattern read from resources. setDate
 * turns a Date into an index by counting local calendar days from now. getDate turns the selected
 * index back into a Date on that day, keeping the current time of day.
 */
package com.mellabex.driverslibrary;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.mellabex.driverslibrary.utils.LocaleUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UbiDatePicker extends NumberPicker {

    private static final int NUM_OF_DAYS_TO_BE_DISPLAYED = 365;

    /**
     * Runs after the superclass constructor but before the constructor body, so getContext is
     * already available for building the labels.
     */
    private String[] mDates = getDatesForTimerPicker();

    public UbiDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        setMaxValue(mDates.length - 1);
        setMinValue(0);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDisplayedValues(mDates);
        setWrapSelectorWheel(false);
    }

    public void setDate(Date date) {
        Calendar toBeSetInCalendar = Calendar.getInstance();
        toBeSetInCalendar.setTime(date);
        // Counts whole local days since the epoch, as the labels do. A date two days ahead gives
        // diff -2, that is index 2; a past date gives a positive diff, and setValue keeps it at
        // index 0, today.
        int diff = (int)(localMillis(Calendar.getInstance())/DateUtils.DAY_IN_MILLIS) -
                (int) (localMillis(toBeSetInCalendar)/DateUtils.DAY_IN_MILLIS);
        setValue(-diff);
    }

    /**
     * Shifts UTC millis by the zone and daylight offsets, so integer division by a day counts
     * local midnights rather than UTC ones.
     */
    private static long localMillis(Calendar c) {
        return c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
    }

    public Date getDate() {
        if (getValue() == 0) {
            return getTodayDate();
        }

        Calendar c = Calendar.getInstance();

        // Adds one day per index step to the current instant. For example, index 3 gives now plus
        // three days, with the time of day kept.
        for(int i=1; i<=getValue(); i++){
            c.add(Calendar.DAY_OF_YEAR, 1);
        }

        return c.getTime();
    }

    private String[] getDatesForTimerPicker() {

        String[] datesArray = new String[NUM_OF_DAYS_TO_BE_DISPLAYED];

        datesArray[0] = getContext().getResources().getString(R.string.today);

        DateFormat dateFormat = new SimpleDateFormat(
                getContext().getResources().getString(R.string.time_picker_date_format));

        Calendar timerCal = Calendar.getInstance(LocaleUtils.getAppLocale());

        for (int i=1; i < datesArray.length; i++) {

            Calendar dayCal = (Calendar)timerCal.clone();
            dayCal.add(Calendar.DAY_OF_YEAR, i);

            datesArray[i] = dateFormat.format(dayCal.getTime());
        }

        return datesArray;
    }

    private Date getTodayDate() {
        return Calendar.getInstance(LocaleUtils.getAppLocale()).getTime();
    }
}
