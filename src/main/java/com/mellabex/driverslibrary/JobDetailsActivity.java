/*
 * Displays one order passed in through the launching intent, choosing a ready, planned or past
 * presentation from the order's status and its time compared with now, then filling in the trip,
 * luggage, pricing and preference fields. For a ready job with a logged-in user, the start button
 * runs DoStartJobTask, which marks the order current, saves it locally and asks the server to
 * start it. A success opens CurrentJobDetailsActivity. A 401 that fails the session check offers
 * logout through DoLogoutTask, and a 403 chains DoVehicleOnRoadIdTask. The one ProgressDialog in
 * mDialog is created by DoStartJobTask and then shown or dismissed by the other two tasks, so they
 * rely on a start attempt having happened first. Each time the screen resumes, it also forwards
 * any pending notification to NotificationsActivity.
 */
package com.mellabex.driverslibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.data.JobNotification;
import com.mellabex.driverslibrary.data.MeteredPricing;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.CommonUtils;
import com.mellabex.driverslibrary.utils.CurrencyUtils;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.SystemReport;
import com.mellabex.driverslibrary.utils.chat.UnReadInformerActivity;

/**
 * Activity for Job Details
 * <p/>
 */

public class JobDetailsActivity extends UnReadInformerActivity {

    /**
     * Set once in onCreate from the "order" extra; initUI, showJobDetails and every task read it
     * without a null check. DoStartJobTask later changes its current flag and its status before
     * handing it on.
     */
    private Order mOrder;
    /**
     * Created only in DoStartJobTask.onPreExecute. DoLogoutTask and DoVehicleOnRoadIdTask show and
     * dismiss this same instance instead of making their own, so the dialog a start attempt opened
     * carries through the 403 check and the logout flow.
     */
    private ProgressDialog mDialog;
    /**
     * Becomes true only in showJobReady, before it calls showJobDetails; showJobDetails reads it
     * to decide whether the location arrow stays visible, so it must be set before that call.
     */
    private boolean mReady;

    /**
     * Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000. initUI uses it as the window on
     * either side of now that decides whether a job counts as ready.
     */
    private static final long JOB_READY_DIFF = 2 * 60 * 60 * 1000;

    /**
     * Function - Init, retrieve the order object passed as parcelable, setup the UI
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_details);
        // Both the blink button setup and reading the parcelable are guarded together; any
        // exception is logged, the activity finishes and returns, so initUI never runs after a
        // failed read.
        try {
            initBlinkButton();
            mOrder = getIntent().getParcelableExtra("order");
        } catch (Exception e) {
            new SystemReport(e, "JobDetailsActivity", SystemReport.SEVERE);
            AppLogging.logGeneralException(this.getClass(), e);
            finish();
            return;
        }
        // Runs only once mOrder has been read, because every branch of initUI dereferences it.
        initUI();
    }    // End onCreate()

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        /* Check for notification ready for show */

        JobNotification n = MyDb.getInstance().getNextNotification();
        if (n != null) {
            Intent viewIntent;
            viewIntent = new Intent(JobDetailsActivity.this, NotificationsActivity.class);
            viewIntent.putExtra("message", n.getMessage());
            viewIntent.putExtra("payload", n.getPayload());
            viewIntent.putExtra("data", n.getData());
            // Sound is turned off for notifications replayed this way.
            viewIntent.putExtra("play_sound", false);
            // FLAG_ACTIVITY_SINGLE_TOP reuses a NotificationsActivity already at the top of the
            // stack rather than stacking a second one.
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(viewIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Function - Init The ui and set colors of the various controls from @AppCssColors, show the job details to the UI and set the proper button
     */

    private void initUI() {

        // Set styling
        RelativeLayout v = (RelativeLayout) findViewById(R.id.mainRL);
        // Colours are looked up by name through AppCssColors, so the theme is applied at runtime
        // rather than fixed in the layout.
        v.setBackgroundColor(AppCssColors.getColor("screen_background_color", this));

        RelativeLayout tll = (RelativeLayout) findViewById(R.id.titleRL);
        tll.setBackgroundColor(AppCssColors.getColor("navigation_bar_color", this));

        Button b = (Button) findViewById(R.id.back);
        b.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        b.setTextColor(AppCssColors.getColor("action_button_text_color", this));
        // Back only closes this screen; it does not touch the order or any stored job state.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Status 2 counts as ready when the job time is less than two hours ahead, including any
        // time already past. For example, one hour ahead gives 1h < 2h, so the job is ready, while
        // three hours ahead falls to the next branch and is planned.
        if (mOrder.getStatus() == 2 && mOrder.getDate().getTime() < System.currentTimeMillis() + JOB_READY_DIFF) {
            showJobReady();
        } else if (mOrder.getStatus() == 2 && mOrder.getDate().getTime() >= System.currentTimeMillis() + JOB_READY_DIFF) {
            showJobPlanned();
        } else if (mOrder.getStatus() == 1 && mOrder.getDate().getTime() >= System.currentTimeMillis() + JOB_READY_DIFF) {
            showJobPlanned();
        } else if (mOrder.getStatus() == 1 && mOrder.getDate().getTime() <= System.currentTimeMillis() - JOB_READY_DIFF) {
            showJobPast();
        } else if (mOrder.getStatus() == 1) {
            showJobReady();
        } else {
            showJobPast();
        }

    }

    // End initUI()

    /**
     * Function - Show the job details for a job ready to start, set visible the start button and call @showNavButton for setup the navigation button
     */

    private void showJobReady() {
        // Must be set before showJobDetails below, which hides the arrow whenever this is still
        // false.
        mReady = true;
        Button start = (Button) findViewById(R.id.start);
        // Only this path makes the start button visible; the planned and past paths never touch
        // it, so there it keeps the visibility the layout gives it.
        start.setVisibility(View.VISIBLE);
        if (SharedPrefsData.isUserLoggedIn()) {
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fresh task is built on each click because an AsyncTask instance can be
                    // executed only once.
                    new DoStartJobTask().execute();
                }
            });
        } else {
            // Without a logged-in user, the same button is relabelled to log in. It closes this
            // screen and opens LoginActivity with CLEAR_TOP instead of starting the job.
            start.setText(getResources().getString(R.string.btn_login));
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    Intent i = new Intent(JobDetailsActivity.this, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
        }
        // The details are filled first and the navigation button second; showNavButton only styles
        // and wires the nav button and does not depend on the details.
        showJobDetails();
        showNavButton();
    }    // End showJobReady()

    /**
     * Function - Show the job details for a planned job and call @hideNavButton for hide navigation button
     */

    private void showJobPlanned() {
        TextView title = (TextView) findViewById(R.id.title);
        // Only the title differs from the past view. Both hide the navigation button, and neither
        // gives the start button a listener.
        title.setText(getResources().getString(R.string.jd_planned));
        showJobDetails();
        hideNavButton();
    }    // End showJobPlanned()

    /**
     * Function - Show the job details for a past job and call @hideNavButton for hide navigation button
     */

    private void showJobPast() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.jd_past));
        // The order of these two calls does not matter; hideNavButton and showJobDetails touch
        // different views.
        hideNavButton();
        showJobDetails();
    }    // End showJobPast()

    /**
     * Function - Show all the job details on the UI depending on info on the order and make visible several view for every specific info (Luggage, radio station, comment, temperature ...
     */

    private void showJobDetails() {

        TextView dateTV = (TextView) findViewById(R.id.date);
        TextView fromTV = (TextView) findViewById(R.id.from);
        TextView toTV = (TextView) findViewById(R.id.to);
        TextView passengersTV = (TextView) findViewById(R.id.passenger);
        TextView largeLuggageTV = (TextView) findViewById(R.id.largeluggage);
        TextView smallLuggageTV = (TextView) findViewById(R.id.smallluggage);
        TextView commentsTV = (TextView) findViewById(R.id.comments);
        TextView flightTV = (TextView) findViewById(R.id.flight);
        TextView kmTV = (TextView) findViewById(R.id.km);
        TextView mlTV = (TextView) findViewById(R.id.miles);
        TextView priceTV = (TextView) findViewById(R.id.price);
        RelativeLayout commentsRL = (RelativeLayout) findViewById(R.id.rl_comments);
        LinearLayout flightLL = (LinearLayout) findViewById(R.id.rl_flight);
        LinearLayout radioStationsLL = (LinearLayout) findViewById(R.id.ll_radio_stations);
        LinearLayout temperatureLL = (LinearLayout) findViewById(R.id.ll_temperature);

        dateTV.setText(CommonUtils.formatDate(mOrder.getDate(), this));
        fromTV.setText(mOrder.getFormattedFromAddress());

        String addressTo = mOrder.getFormattedToAddress();
        // A null or empty destination is shown as "-" so the field never appears blank.
        if (addressTo == null || addressTo.equalsIgnoreCase("")) {
            toTV.setText("-");
        } else {
            toTV.setText(mOrder.getFormattedToAddress());
        }

        passengersTV.setText(Integer.toString(mOrder.getPassengers()));
        smallLuggageTV.setText(Integer.toString(mOrder.getSmallLuggage()));
        largeLuggageTV.setText(Integer.toString(mOrder.getLargeLuggage()));

        // Hidden first and reshown only for a non-empty comment, so a null or empty string leaves
        // the section collapsed. The flight section below follows the same rule.
        commentsRL.setVisibility(View.GONE);
        if (mOrder.getComments() != null && mOrder.getComments().length() > 0) {
            commentsTV.setText(mOrder.getComments());
            commentsRL.setVisibility(View.VISIBLE);
        }

        flightLL.setVisibility(View.GONE);
        if (mOrder.getFlightNumber() != null && mOrder.getFlightNumber().length() > 0) {
            flightLL.setVisibility(View.VISIBLE);
            flightTV.setText(mOrder.getFlightNumber());
        }


        // The miles view is always hidden; the distance in either unit is written into kmTV.
        mlTV.setVisibility(View.GONE);

        // A distance of exactly zero hides the distance view entirely instead of showing "0".
        if (mOrder.getDistance() != 0) {

            // Only the exact preference value "km" selects kilometres; any other value shows
            // miles. The int cast drops any fractional part, so 12.9 would show as 12.
            if (SharedPrefsData.getDistanceUnit().equals("km")) {
                kmTV.setText(getString(R.string.kilometer_distance_format, (int) mOrder.getDistance()));
            } else {
                kmTV.setText(getString(R.string.miles_distance_format, (int) mOrder.getDistanceMiles()));
            }

        } else {
            kmTV.setVisibility(View.GONE);
        }

        LinearLayout lay = (LinearLayout) findViewById(R.id.locationRL);
        // The arrow next to the locations stays only for ready jobs; planned and past jobs lose
        // it.
        if (!mReady) {
            ImageView arrowRight = (ImageView) findViewById(R.id.arrow);
            arrowRight.setVisibility(View.GONE);
        }

        MeteredPricing meteredPricing = mOrder.getMeteredPricing();
        LinearLayout meteredDetails = (LinearLayout) findViewById(R.id.metered_fare_ll);

        // INVISIBLE rather than GONE, so the metered breakdown keeps its layout space even when
        // empty.
        meteredDetails.setVisibility(View.INVISIBLE);
        if (meteredPricing != null) {

            // An external meter shows only a fixed label in the price field and never reveals the
            // breakdown block.
            if (meteredPricing.isFromExternalMeter()) {

                priceTV.setText(R.string.external_metered_pricing);

            } else {

                TextView pickupTV = (TextView) findViewById(R.id.pickupPriceTV);
                TextView pricePerKmTV = (TextView) findViewById(R.id.perKmPriceTV);
                TextView pricePerMinTV = (TextView) findViewById(R.id.perMinPriceTV);
                TextView distanceUnitTV = (TextView) findViewById(R.id.perDistanceDistanceUnitTV);

                // Each rate is formatted with the order's own currency, and the distance unit
                // comes from the pricing object rather than the user's unit preference. For
                // example, a unit of "km" is shown as "/km".
                pickupTV.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(mOrder.getMeteredPricing().getPickupPrice(), mOrder.getCurrency()));
                pricePerKmTV.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(mOrder.getMeteredPricing().getPricePerDistance(), mOrder.getCurrency()));
                pricePerMinTV.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(mOrder.getMeteredPricing().getPricePerMin(), mOrder.getCurrency()));
                distanceUnitTV.setText("/" + mOrder.getMeteredPricing().getDistanceUnit());

                // With metered pricing, the price field carries only the payment type, because the
                // amounts are shown in the breakdown.
                priceTV.setText(mOrder.getPaymentType());
                meteredDetails.setVisibility(View.VISIBLE);
            }

        } else {

            // For a fixed price, the payment type, when present, is prefixed to the formatted
            // price with one space between them; a null type shows the price alone.
            if (mOrder.getPaymentType() == null) {
                priceTV.setText(mOrder.getFormattedPrice());
            } else {
                priceTV.setText(mOrder.getPaymentType() + " " + mOrder.getFormattedPrice());
            }
        }

        TextView radionStationTV = (TextView) findViewById(R.id.radio_station_tv);
        // A null or empty station hides the row. The "-" text is set anyway, so the view never
        // keeps stale text from an earlier fill.
        if (mOrder.getSelectedRadioStation() == null || mOrder.getSelectedRadioStation().equalsIgnoreCase("")) {
            radioStationsLL.setVisibility(View.GONE);
            radionStationTV.setText("-");
        } else {
            radioStationsLL.setVisibility(View.VISIBLE);
            radionStationTV.setText(mOrder.getSelectedRadioStation());
        }

        TextView temperatureTV = (TextView) findViewById(R.id.temperature_tv);
        if (mOrder.getSelectedTemperature() == null || mOrder.getSelectedTemperature().equalsIgnoreCase("")) {
            temperatureLL.setVisibility(View.GONE);
            temperatureTV.setText("-");
        } else {
            temperatureLL.setVisibility(View.VISIBLE);
            // The stored value gets "°C" appended, so "21" shows as "21°C". The empty case hides
            // the row the same way as the radio station.
            temperatureTV.setText(mOrder.getSelectedTemperature() + "°C");
        }
    }    // End showJobDetails()

    /**
     * Function - Show navigation button in Job Ready
     */

    private void showNavButton() {

        // Styled the same way as the back button. Clicking it opens an informational dialog only;
        // nothing here starts navigation.
        Button b = (Button) findViewById(R.id.nav);
        b.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        b.setTextColor(AppCssColors.getColor("action_button_text_color", this));
        b.setText(getResources().getString(R.string.jd_nav));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(JobDetailsActivity.this);
                dialog.setTitle(getResources().getString(R.string.jd_nav_popup_title));
                dialog.setContentView(R.layout.error_one_button);
                TextView content = (TextView) dialog.findViewById(R.id.message);
                content.setText(getResources().getString(R.string.jd_nav_popup_message));
                Button b = (Button) dialog.findViewById(R.id.yes);
                // The button background is a selector built from two named colours, so it changes
                // colour when pressed.
                b.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(JobDetailsActivity.this, AppCssColors.getColor("button_lightblue", JobDetailsActivity.this), AppCssColors.getColor("button_mediumblue", JobDetailsActivity.this)));
                // The single button only dismisses the dialog; a failure to dismiss is logged
                // rather than thrown.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
                        }
                    }
                });
                try {
                    // Showing is guarded so that a dialog failing to attach to a closing window is
                    // logged instead of crashing the screen.
                    dialog.show();
                } catch (Exception e) {
                    AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);

                }
            }
        });
    }    // End showNavButton()

    /**
     * Function - Hide navigation button for Job Planned and Job Past
     */

    private void hideNavButton() {
        Button b = (Button) findViewById(R.id.nav);
        // GONE removes the button from the layout, so the surrounding views close up over its
        // space.
        b.setVisibility(View.GONE);
    }    // End hideNavButton()

    // Async Task

    /**
     * Class - Start the current job on the server with @ServerCommunications.startJob and check for 401 and 403 status code in case of problem
     */

    private class DoStartJobTask extends AsyncTask<Void, Integer, MyHttpResponse> {
        @Override
        protected void onPreExecute() {
            // This is the only place mDialog is created; the later tasks reuse this instance.
            mDialog = new ProgressDialog(JobDetailsActivity.this);
            mDialog.setMessage(getResources().getString(R.string.jd_start_progress));
            mDialog.setIndeterminate(true);
            // Cancelable lets the user dismiss the spinner with back, but no cancel listener is
            // set, so the background request keeps running.
            mDialog.setCancelable(true);
            try {
                mDialog.show();
            } catch (Exception e) {
                AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
            }
        }

        @Override
        protected MyHttpResponse doInBackground(Void... params) {
            // The current job id and the order are written locally before the server is asked.
            // These writes happen regardless of what the server later answers.
            SharedPrefsData.setCurrentJob(mOrder.getId());
            mOrder.setCurrent(true);
            /* write the selected job to SharedPrefs so it can be recovered */
            Order.saveCurrentOrderToPrefs(mOrder);

            // Runs on the background thread; the response is handed to onPostExecute on the UI
            // thread.
            MyHttpResponse response = ServerCommunications.startJob(JobDetailsActivity.this);
            // A 401 is first marked successful and only turned back to failure when invalidSession
            // reports true. A 401 with success left true misses the session branch in
            // onPostExecute and ends in the final branch, opening the started job.
            if (response.getStatusCode() == 401) {
                response.setSuccess(true);
                if (ServerCommunications.invalidSession(JobDetailsActivity.this)) {
                    response.setSuccess(false);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(MyHttpResponse response) {

            // The progress dialog is dismissed in every branch but the 403 one. There it stays
            // showing until DoVehicleOnRoadIdTask dismisses it.
            if (response.getStatusCode() == 401 && !response.isSuccess()) {
                try {
                    mDialog.dismiss();
                } catch (Exception e) {
                    AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
                }
                final Dialog dialog = new Dialog(JobDetailsActivity.this);
                dialog.setTitle(getResources().getString(R.string.err_session_title));
                dialog.setContentView(R.layout.loginerror);
                TextView content = (TextView) dialog.findViewById(R.id.errorContent);
                content.setText(getResources().getString(R.string.err_session));
                Button b = (Button) dialog.findViewById(R.id.ok);
                b.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(JobDetailsActivity.this, AppCssColors.getColor("button_lightblue", JobDetailsActivity.this), AppCssColors.getColor("button_mediumblue", JobDetailsActivity.this)));
                b.setText(getResources().getString(R.string.err_session_out));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout is started before this dialog is dismissed; DoLogoutTask shows
                        // mDialog again while it runs.
                        new DoLogoutTask().execute();
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
                        }
                    }
                });
                try {
                    dialog.show();
                } catch (Exception e) {
                    AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
                }
            } else if (response.getStatusCode() == 403) {

                // mDialog is left showing; DoVehicleOnRoadIdTask dismisses it once the vehicle
                // check finishes.
                new DoVehicleOnRoadIdTask().execute();

            } else if (!response.isSuccess()) {
                // Covers every remaining failure that is neither a 401 nor a 403.
                try {
                    mDialog.dismiss();
                } catch (Exception e) {
                    AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
                }
                // The server did not start the job, so the driver stays here and may try again.
                Toast.makeText(JobDetailsActivity.this, getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    mDialog.dismiss();
                } catch (Exception e) {
                    AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
                }
                // The order is handed on started, as CurrentJobDetailsActivity's own start does.
                mOrder.setStatus(2);
                Intent intent = new Intent(JobDetailsActivity.this, CurrentJobDetailsActivity.class);
                intent.putExtra("order", mOrder);
                // SINGLE_TOP reuses an existing CurrentJobDetailsActivity at the top of the stack;
                // finishing this screen afterwards keeps it out of the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }
    }    // End DoStartJobTask async class

    private class DoLogoutTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            try {
                // Reuses the progress dialog created by DoStartJobTask rather than building a new
                // one.
                mDialog.show();
            } catch (Exception e) {
                AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread; whatever it returns is ignored, and onPostExecute
            // always goes on to the login screen.
            ServerCommunications.logout(JobDetailsActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
            }
            // After logout, the login screen is opened and this screen is always finished, whether
            // or not the logout call succeeded.
            Intent i = new Intent(JobDetailsActivity.this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        }
    }    // End DoLogoutTask async class

    /**
     * Check whether the vehicle session is still valid, comparing the on-road id from the server with the stored one
     */

    private class DoVehicleOnRoadIdTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The stored vehicle session id is parsed with Integer.parseInt, so it must be a
            // decimal integer string. Matching ids count as a valid session without any further
            // check.
            int responseId = ServerCommunications.getVehicleOnRoadId();
            if (responseId == Integer.parseInt(SharedPrefsData.getVehicleSessionId())) {
                return true;
            }
            // When the ids differ, the session counts as valid only if invalidSession reports
            // false.
            return !ServerCommunications.invalidSession(JobDetailsActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean sessionValid) {
            try {
                // Dismisses the spinner that DoStartJobTask left showing for the 403 case.
                mDialog.dismiss();
            } catch (Exception e) {
                AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);

            }
            // An invalid session gets the same session-expired dialog and logout path as the 401
            // branch of DoStartJobTask.
            if (!sessionValid) {
                final Dialog dialog = new Dialog(JobDetailsActivity.this);
                dialog.setTitle(getResources().getString(R.string.err_session_title));
                dialog.setContentView(R.layout.loginerror);
                TextView content = (TextView) dialog.findViewById(R.id.errorContent);
                content.setText(getResources().getString(R.string.err_session));
                Button b = (Button) dialog.findViewById(R.id.ok);
                b.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(JobDetailsActivity.this, AppCssColors.getColor("button_lightblue", JobDetailsActivity.this), AppCssColors.getColor("button_mediumblue", JobDetailsActivity.this)));
                b.setText(getResources().getString(R.string.err_session_out));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DoLogoutTask().execute();
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
                        }
                    }
                });
                try {
                    dialog.show();
                } catch (Exception e) {
                    AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
                }
            } else {
                /* reset and go back to home */
                SharedPrefsData.setVehicleStatus(10);
                final Dialog dialog = new Dialog(JobDetailsActivity.this);
                dialog.setTitle(getResources().getString(R.string.err_403general_title));
                dialog.setContentView(R.layout.loginerror);
                TextView content = (TextView) dialog.findViewById(R.id.errorContent);
                content.setText(getResources().getString(R.string.err_403general));
                Button b = (Button) dialog.findViewById(R.id.ok);
                b.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(JobDetailsActivity.this, AppCssColors.getColor("button_lightblue", JobDetailsActivity.this), AppCssColors.getColor("button_mediumblue", JobDetailsActivity.this)));
                b.setText(getResources().getString(R.string.err_403general_out));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPrefsData.setVehicleStatus(10);
                        // Resets the current job id that DoStartJobTask stored before calling the
                        // server, so that job is no longer recorded as current.
                        SharedPrefsData.setCurrentJob(C.DefVal.INT);
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
                        }
                        Intent homeIntent = new Intent(JobDetailsActivity.this, HomeActivity.class);
                        // CLEAR_TOP opens HomeActivity. This screen is not finished explicitly
                        // here, unlike the success and logout paths.
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(homeIntent);
                    }
                });
                try {
                    dialog.show();
                } catch (Exception e) {
                    AppLogging.logDialogException(JobDetailsActivity.this.getClass(), e);
                }
            }
        }
    }
}    // End JobDetailsActivity class
