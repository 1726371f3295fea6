package com.mellabex.driverslibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UbiTimePicker extends TimePicker {

    public static final String TIME_FORMAT = "HH:MM";

    /** Minutes per spinner index: 5 once the minute spinner below is limited, else 1. */
    private int mMinuteStep = 1;

    public UbiTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        setIs24HourView(true);
        // look up the internal minute picker and limit it to 5-minute steps
        try {
            // Finds the platform's internal minute spinner by id. If the id is missing or the view
            // is not a NumberPicker, the exception is caught and the spinner keeps one-minute
            // steps, as do setTime and getCurrentSelectedMinute.
            Class<?> classForID = Class.forName("com.android.internal.R$id");

            NumberPicker minutePicker =(NumberPicker) this.findViewById(classForID.
                    getField("minute").getInt(null));

            minutePicker.setMinValue(0);
            // Indices 0 to 11 each stand for index × 5 minutes and are shown as "00" to "55".
            minutePicker.setMaxValue((60/5)-1);
            List<String> displayedValues = new ArrayList<>();

            for (int i = 0; i < 60; i += 5) {
                displayedValues.add(String.format("%02d", i));
            }

            minutePicker.setDisplayedValues(displayedValues.toArray(new String[]{}));
            mMinuteStep = 5;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setTime(Date date) {
        Calendar toBeSetInCalendar = Calendar.getInstance();
        toBeSetInCalendar.setTime(date);

        setCurrentHour(toBeSetInCalendar.get(Calendar.HOUR_OF_DAY));
        // Integer division rounds down to a step: 17 minutes gives index 3, which is shown as 15.
        setCurrentMinute(toBeSetInCalendar.get(Calendar.MINUTE)/mMinuteStep);
    }

    public int getCurrentSelectedHour() {
        return getCurrentHour();
    }

    public int getCurrentSelectedMinute() {
        // Converts the spinner index back to minutes, so index 3 returns 15.
        return getCurrentMinute()*mMinuteStep;
    }

}
