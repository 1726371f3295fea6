/*
 * Lets the driver pick a vehicle from the list passed in the starting Intent and send that choice
 * to the server. Each spinner selection stores the vehicle id in SharedPrefsData and refreshes the
 * home screen widget. Next, or the Back key, runs DoSendVehicleTask: on success it marks the user
 * logged in and opens HomeActivity, and on failure it shows an error dialog. The logout button
 * asks for confirmation, then DoLogoutTask logs out, refreshes the widget and closes the screen.
 * Both tasks share mDialog, creating it in onPreExecute and dismissing it in onPostExecute on the
 * main thread.
 */
package com.mellabex.driverslibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.Vehicle;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.chat.UnReadInformerActivity;
import com.mellabex.driverslibrary.widget.DriverWidget;

import java.util.ArrayList;

public class VehicleActivity extends UnReadInformerActivity {

    /**
     * Intent extra key under which callers pass a parcelable ArrayList of Vehicle items to show.
     */
    public static final String VEHICLES_LIST = "vehicle_list";

    /**
     * Each task's onPreExecute replaces this field and its onPostExecute dismisses it, so it
     * always refers to the dialog of the most recently started task.
     */
    private ProgressDialog mDialog;

    /**
     * Backs the spinner adapter; spinner positions index directly into this list.
     */
    private ArrayList<Vehicle> mVehicles;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.get_vehicle); // a custom layout
        initBlinkButton();

        // Read before initUI, because initUI hands this list to the spinner adapter.
        mVehicles = getIntent().getParcelableArrayListExtra(VEHICLES_LIST);

        initUI();
    }

    private void initUI() {

        ((LinearLayout) findViewById(R.id.llGetVehicleWrapper)).setBackgroundColor(AppCssColors.getColor(
                "screen_background_color", this));

        ((RelativeLayout) findViewById(R.id.titleRL)).setBackgroundColor(AppCssColors.getColor(
                "navigation_bar_color", this));

        Button logOut = (Button) findViewById(R.id.logOut);
        logOut.setTypeface(getAwesomeFont());
        logOut.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        logOut.setTextColor(AppCssColors.getColor("action_button_text_color", this));
        logOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Confirmation dialog: OK starts the logout task, and Cancel has an empty
                // listener, so that button only closes the dialog.
                AlertDialog dialog = new AlertDialog.Builder(VehicleActivity.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.alert_dialog_logout_title)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                new DoLogoutTask().execute();
                            }

                        }).setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create();
                // Showing or dismissing a dialog can throw when the activity window is no longer
                // valid. Here and below, such failures are only logged, so the screen keeps
                // running.
                try {
                    dialog.show();
                } catch (Exception e) {
                    AppLogging.logDialogException(VehicleActivity.this.getClass(),e);
                }
            }
        });

        Spinner dropdown = (Spinner) findViewById(R.id.spinner1);
        ArrayAdapter<Vehicle> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, mVehicles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen vehicle's id as soon as it is picked. It then asks
                // DriverWidget to redraw the widget whose id comes from
                // SharedPrefsData.getWidgetId.
                SharedPrefsData.setVehicleId(mVehicles.get(position).getId());
                DriverWidget.updateAppWidget(AppWidgetManager
                        .getInstance(VehicleActivity.this), SharedPrefsData
                        .getWidgetId(), false, false, false, false, false, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Starts the spinner on the first vehicle in the list.
        dropdown.setSelection(0);
        Button next = (Button) findViewById(R.id.btn_next);
        next.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        next.setTextColor(AppCssColors.getColor("action_button_text_color", this));
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DoSendVehicleTask().execute();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the current vehicle choice instead of closing the screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            new DoSendVehicleTask().execute();
        }
        // Returns true for every key, not only Back, so no key reaches the default handling. The
        // screen closes only when a task finishes it.
        return true;
    }

    private class DoLogoutTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(VehicleActivity.this);
            mDialog.setMessage(getString(R.string.h_logout_progress));
            mDialog.setIndeterminate(true);
            // The dialog is cancelable, so Back can close it, but nothing cancels the task; the
            // task still runs and finishes the activity.
            mDialog.setCancelable(true);
            try {
                mDialog.show();
            } catch (Exception e) {
                AppLogging.logDialogException(VehicleActivity.this.getClass(),e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The network logout runs on the background thread. No result is returned, and
            // onPostExecute closes the screen either way.
            ServerCommunications.logout(VehicleActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                AppLogging.logDialogException(VehicleActivity.this.getClass(),e);
            }

            // Refreshes the widget after logout, then finishes this screen.
            DriverWidget.updateAppWidget(AppWidgetManager
                    .getInstance(VehicleActivity.this), SharedPrefsData
                    .getWidgetId(), false, false, false, false, false, false);

            finish();
        }
    }

    private class DoSendVehicleTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(VehicleActivity.this);
            mDialog.setMessage(getString(R.string.msg_connecting_short));
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(true);

            try {
                mDialog.show();
            } catch (Exception e) {
                AppLogging.logDialogException(VehicleActivity.this.getClass(),e);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns true when the vehicle was sent successfully; onPostExecute branches on this
            // value.
            return ServerCommunications.sendVehicle(VehicleActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                AppLogging.logDialogException(VehicleActivity.this.getClass(),e);
            }

            if (result) {
                // Marks the user logged in before HomeActivity starts.
                SharedPrefsData.setUserLoggedIn(true);
                Intent intent = new Intent(VehicleActivity.this, HomeActivity.class);

                // CLEAR_TOP closes the activities above an existing HomeActivity in the task, so
                // the user lands on it rather than on a deeper stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            } else {
                // On failure the activity stays open and shows an error dialog whose OK button
                // only closes it, so the driver can press Next again.
                final Dialog dialog = new Dialog(VehicleActivity.this);

                dialog.setTitle(getResources().getString(R.string.err_sendvehicle_title));
                dialog.setContentView(R.layout.loginerror);

                TextView error = (TextView) dialog.findViewById(R.id.errorContent);
                error.setText(getResources().getString(R.string.err_sendvehicle));

                Button dialogButton = (Button) dialog.findViewById(R.id.ok);
                // The button background is a selector built from two AppCssColors colors.
                dialogButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(VehicleActivity.this,
                        AppCssColors.getColor("button_lightblue", VehicleActivity.this),
                        AppCssColors.getColor("button_mediumblue", VehicleActivity.this)));

                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            AppLogging.logDialogException(VehicleActivity.this.getClass(),e);
                        }
                    }
                });

                try {
                    dialog.show();
                } catch (Exception e) {
                    AppLogging.logDialogException(VehicleActivity.this.getClass(),e);
                }
            }
        }
    }
}
