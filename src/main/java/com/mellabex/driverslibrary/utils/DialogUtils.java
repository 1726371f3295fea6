package com.mellabex.driverslibrary.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.UbiActionButton;
import com.mellabex.driverslibrary.UbiDatePicker;
import com.mellabex.driverslibrary.UbiStandardButton;
import com.mellabex.driverslibrary.UbiTimePicker;
import com.mellabex.driverslibrary.data.DialogResponseHandlerInterface;

import java.util.Calendar;
import java.util.Date;

public class DialogUtils
{
    public static final int SUCCESS = 0;

    /**
     * Show a dialog with a text input for the user to enter the price they agree with
     * @param inThat
     * @param pTitle
     * @param pMessage
     * @param pCurrentPrice
     * @param withResponseHandler
     */
    public static void showPriceInputPromptDialog(Context inThat, String pTitle, String pMessage, String pCurrentPrice, final DialogResponseHandlerInterface withResponseHandler)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(inThat, AlertDialog.THEME_HOLO_LIGHT);
        final EditText input = new EditText(inThat);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // pCurrentPrice must parse as a double, or a NumberFormatException is thrown before any
        // dialog appears. A zero price shows an empty field.
        if (Double.parseDouble(pCurrentPrice) == 0) {
            input.setText("");
        } else {
            input.setText(pCurrentPrice);
        }
        input.setTextSize(45.0f);
        input.setGravity(Gravity.RIGHT);

        builder.setMessage(pMessage);
        builder.setTitle(pTitle);
        builder.setView(input);
        // The dialog is not cancelable, so back or an outside touch cannot close it. Only the two
        // buttons close it, and each makes exactly one callback.
        builder.setCancelable(false);
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                // The text is passed unparsed and can be empty.
                withResponseHandler.onConfirmationSelection(input.getText().toString());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                withResponseHandler.onCancellationSelection();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Show a dialog with just one button, which serves only to dismiss the dialog
     * @param inThat
     * @param pTitle
     * @param pMessage
     * @param pButtonTitle
     * @param responseHandler (OPTIONAL)
     */
    public static void showOneButtonDialog(Context inThat, String pTitle, String pMessage, String pButtonTitle, final DialogResponseHandlerInterface responseHandler)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(inThat, AlertDialog.THEME_HOLO_LIGHT);

        builder.setMessage(pMessage);
        builder.setTitle(pTitle);
        // The dialog is cancelable, so back or an outside touch dismisses it without calling
        // responseHandler. responseHandler may be null.
        builder.setCancelable(true);
        builder.setPositiveButton(pButtonTitle, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                if (responseHandler != null)
                    responseHandler.onConfirmationSelection(DialogUtils.SUCCESS);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The button names can be anything you like, but by default, the first button is POSITIVE and the second is NEGATIVE.
     * @param inThat
     * @param pTitle
     * @param pMessage
     * @param pFirstButtonTitle
     * @param pSecondButtonTitle
     */
    public static void showTwoButtonDialog(Context inThat, String pTitle, String pMessage, String pFirstButtonTitle, String pSecondButtonTitle, final DialogResponseHandlerInterface responseHandler)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(inThat, AlertDialog.THEME_HOLO_LIGHT);

        builder.setMessage(pMessage);
        builder.setTitle(pTitle);
        // Dismissing with back or an outside touch reaches neither callback.
        builder.setCancelable(true);
        builder.setPositiveButton(pFirstButtonTitle, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                // responseHandler is required here because it has no null check.
                responseHandler.onConfirmationSelection(DialogUtils.SUCCESS);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(pSecondButtonTitle, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                responseHandler.onCancellationSelection();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public static void showDateTimerPicker(final Date pminDate,  final int defaultETAMinutes, final Context inContext, final DialogResponseHandlerInterface responseHandler)
    {
        // This is the same picker with scheduledOnly false, so a zero ETA offers "ASAP".
        showDateTimerPicker (pminDate, defaultETAMinutes, false, inContext, responseHandler);
    }

    /**
     * Shows the Date and Time picker dialog.
     *
     * @param pminDate
     * @param defaultETAMinutes
     * @param scheduledOnly
     * @param inContext
     * @param withResponseHandler
     */
    public static void showDateTimerPicker(final Date pminDate, final int defaultETAMinutes, boolean scheduledOnly, final Context inContext, final DialogResponseHandlerInterface withResponseHandler)
    {
        final Dialog dialog = new Dialog(inContext);
        dialog.setContentView(R.layout.b_timerpicker_v2);
        dialog.setTitle(inContext.getString(R.string.b_nb_timer_title));
        dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout mainLayout = ((RelativeLayout) dialog.findViewById(R.id.mainSV));
        mainLayout.setBackgroundColor(AppCssColors.getColor("screen_background_color", inContext));

        final UbiDatePicker dpicker = (UbiDatePicker) dialog.findViewById(R.id.b_timerpicker_datepicker);
        final UbiTimePicker tpicker = (UbiTimePicker) dialog.findViewById(R.id.b_timerpicker_timerpicker);

        // The pickers start at pminDate rounded up to the next 5-minute mark, so pminDate must be
        // non-null.
        Date rounded = roundMinutes(pminDate);

        dpicker.setDate(rounded);
        tpicker.setTime(rounded);

        final UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);

        yes.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                dialog.dismiss();
                // The day comes from the date picker and the hour and minute come from the time
                // picker.
                Date pickedDate = dpicker.getDate();
                Calendar selectedDate = Calendar.getInstance(LocaleUtils.getAppLocale());
                selectedDate.setTime(pickedDate);
                selectedDate.set(Calendar.HOUR_OF_DAY, tpicker.getCurrentSelectedHour());
                selectedDate.set(Calendar.MINUTE, tpicker.getCurrentSelectedMinute());

                withResponseHandler.onConfirmationSelection(selectedDate);
            }
        });

        UbiStandardButton asap = (UbiStandardButton) dialog.findViewById(R.id.no);

        // if ETA is pre-calculated (ie: not 0) then the option is "cancel" rather than "ASAP" )
        if (defaultETAMinutes > 0 || scheduledOnly) {
            asap.setText("Cancel");
            asap.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {

            asap.setText(inContext.getString(R.string.b_nb_timer_asap));
            asap.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    dialog.dismiss();
                    withResponseHandler.onCancellationSelection();
                }
            });
        }


        // Check if date selected is before now
        // create "now" calendar to compare the rounded date with
        final Calendar now = Calendar.getInstance(LocaleUtils.getAppLocale());

        Calendar selectedDate = Calendar.getInstance(LocaleUtils.getAppLocale());
        selectedDate.setTime(dpicker.getDate());
        selectedDate.set(Calendar.HOUR_OF_DAY, tpicker.getCurrentSelectedHour());
        selectedDate.set(Calendar.MINUTE, tpicker.getCurrentSelectedMinute());
        // The first check compares with now only. Later time changes compare with now plus
        // defaultETAMinutes.
        if (selectedDate.before(now) == false) { // the selected date is not earlier than now
            yes.setBackgroundColor(AppCssColors.getColor("action_button_color", inContext));
            yes.setEnabled(true);
        } else { // the selected date is before now, so do not allow the dialog to be confirmed            
            yes.setBackgroundColor(Color.TRANSPARENT);
            yes.setBackgroundDrawable(inContext.getResources().getDrawable(R.drawable.button_grey));       
            yes.setEnabled(false);
        }

        // set change listeners for time and date pickers
        dpicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Changing the day resets the time picker from the date picker's date.
                tpicker.setTime(dpicker.getDate());
            }
        });

        tpicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                Calendar minSelected = Calendar.getInstance(LocaleUtils.getAppLocale());
                // Calendar is lenient, so minutes beyond 59 roll into the hour. At 14:58 with an
                // ETA of 10, MINUTE is set to 68 and is read back as 15:08.
                minSelected.set(Calendar.MINUTE, minSelected.get(Calendar.MINUTE) + defaultETAMinutes);
                Calendar selectedDate = Calendar.getInstance(LocaleUtils.getAppLocale());
                selectedDate.setTime(dpicker.getDate());
                selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                // The picker's minute counts its steps; in 5-minute steps index 3 means :15.
                selectedDate.set(Calendar.MINUTE, tpicker.getCurrentSelectedMinute());

                // Check if the selected Date is before ETA (it cannot be in the past)
                if (selectedDate.before(minSelected)) {
                    yes.setBackgroundColor(Color.TRANSPARENT);
                    yes.setBackgroundDrawable(inContext.getResources().getDrawable(R.drawable.button_grey));
                    yes.setEnabled(false);
                } else {
                    yes.setBackgroundColor(AppCssColors.getColor("action_button_color", inContext));
                    yes.setEnabled(true);
                }
            }
        });


        dialog.show();
    }


    /**
     * This always moves forward to the next multiple of 5 minutes, even from an exact one: 14:07
     * gives 14:10, 14:10 gives 14:15, and 23:58 gives 00:00 the next day. Seconds and milliseconds
     * are cleared.
     */
    private static Date roundMinutes(Date pDate)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(pDate);

        // Get the Minute of the ETA time
        int minutes = pDate.getMinutes();

        // Round minutes to the next multiple of X minutes
        int MINUTES_TO_ROUND_TO = 5;
        // getMinutes and c both use the default time zone, so rem matches the calendar's minute.
        int rem = minutes % MINUTES_TO_ROUND_TO;
        c.add(Calendar.MINUTE, rem != 0 ? MINUTES_TO_ROUND_TO - rem : MINUTES_TO_ROUND_TO);

        // set seconds and milliseconds to 0
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }
}
