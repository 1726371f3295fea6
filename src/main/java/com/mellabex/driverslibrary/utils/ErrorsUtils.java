package com.mellabex.driverslibrary.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorsUtils {
  /**
   * Display an alert to display an exception and log it
   * @param <e>
   * @param <paramContext>
   * @param <paramTitle>
   * @param <paramMessage>
   * @param <paramOnValidateAction>
   */
    public static void displayAndLogError (Exception e, Context paramContext, String paramTitle, String paramMessage, final OnValidateAction paramOnValidateAction) {
        // The alert is not cancelable, so only OK closes it, and OK then runs
        // paramOnValidateAction when one is given. paramContext must be able to host a dialog,
        // which in practice means an Activity.
        new AlertDialog.Builder(paramContext)
                .setTitle(paramTitle)
                .setMessage(paramMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                        if (paramOnValidateAction != null) {
                            paramOnValidateAction.run();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        // show() returns at once, so logging happens while the alert is still on screen, before
        // the user taps OK.
        e.printStackTrace();
        new SystemReport(e, paramTitle, SystemReport.SEVERE);

        // log exception
        AppLogging.logGeneralException(paramContext.getClass(), e);
    }

    /**
     * Simple display an alert to display an exception and log it
     * @param <e>
     * @param <paramContext>
     * @param <paramTitle>
     * @param <paramMessage>
     */
    public static void displayAndLogError (Exception e, Context paramContext, String paramTitle, String paramMessage) {
        // This shows the same alert with no follow-up action.
        displayAndLogError (e, paramContext, paramTitle, paramMessage, null);
    }

    /**
     * Callback run after the user acknowledges the alert.
     */
    public interface OnValidateAction {
        void run();
    }

}
