/*
 * Turns a Date into short display strings: either a zero-padded 24-hour time, or a relative label
 * chosen by how long ago the date is. whenFromNow picks between fixed phrases and the HH:mm, dd/MM
 * and dd/MM/yyyy formatters, and uses the same-day and same-year checks only when the date is more
 * than twelve hours old.
 */
package com.mellabex.driverslibrary.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatting {
    public static String getFormattedTime(Date date) {
        if (date == null) {
            return "";
        }

        String lSTR_ReturnTime = "";

        // build a calendar with given date
        Calendar calendarGiven = Calendar.getInstance();
        calendarGiven.setTime(date);

        // hour in 24h format
        String hour;
        // Hours below 10 get a leading zero, so 9:05 becomes "09:05"; minutes are padded the same
        // way below.
        if (calendarGiven.get(Calendar.HOUR_OF_DAY) < 10) {
            hour = "0" + calendarGiven.get(Calendar.HOUR_OF_DAY);
        } else {
            hour = "" + calendarGiven.get(Calendar.HOUR_OF_DAY);
        }

        String minutes = (calendarGiven.get(Calendar.MINUTE) < 10) ? "0"
                + calendarGiven.get(Calendar.MINUTE) : ""
                + calendarGiven.get(Calendar.MINUTE);

        lSTR_ReturnTime += hour + ":" + minutes;

        return lSTR_ReturnTime;

    }


    public static String whenFromNow(Date notificationTime) {
        Date now = Calendar.getInstance().getTime();
        // Whole seconds between now and the given time, positive for past times; a time in the
        // future gives a negative value and so lands in the first branch.
        long difference = (now.getTime() - notificationTime.getTime()) / 1000L;//seconds

        if (difference <= 60) {
            return "few seconds ago";
        } else if (difference <= 60 * 5) {
            return "few minutes ago";
        } else if (difference <= 60 * 60 * 12) {
            // if the time is in the last 12 hours,
            // the return the time only
            // ie: 15:45, 11:04
            return getTimeHHmm(notificationTime);
        } else {
            // Beyond twelve hours the date can still be today: at 23:00, a notification from 09:00
            // the same morning is 14 hours back and still shows "09:00".
            if (datesAreSameDay(now, notificationTime)) {
                return getTimeHHmm(notificationTime);
            } else if (datesAreSameYear(now, notificationTime)) {
                return getDateDDMM(notificationTime);
            } else {
                return getDateDDMMYYYY(notificationTime);
            }
        }
    }

    static public boolean datesAreSameDay(Date date1, Date date2) {
        // Both dates are rendered in the default time zone, so equal strings mean the same
        // calendar day in that zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        return sdf.format(date1).equals(sdf.format(date2));
    }

    static public boolean datesAreSameYear(Date date1, Date date2) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

        return sdf.format(date1).equals(sdf.format(date2));
    }

    // Time format : HH:mm
    public static String getTimeHHmm(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    // Date Format : dd/MM
    public static String getDateDDMM(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
        return sdf.format(date);
    }

    // Date Format : dd/MM/yyyy
    public static String getDateDDMMYYYY(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(date);
    }

}
