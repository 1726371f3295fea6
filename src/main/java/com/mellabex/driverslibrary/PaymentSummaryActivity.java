/*
 * Shows the end-of-job summary for the Order passed in the "ORDER" intent extra and lets the
 * driver finish the job. For metered orders the base fare comes either from the server, computed
 * from the route stored for the order, or from the driver when an external meter is used. For
 * other fare types the order's fixed price is shown. A parking and tolls amount typed by the
 * driver is added to the total. The finish button runs UpdateBookingPrices, which sends the prices
 * for metered orders and then starts DoEndJobTask; that task ends the job, returns to HomeActivity
 * and clears the stored locations. The fare fields, payment type and geocoded destination are
 * shared state that the background tasks and the dialog callbacks read and write, and every task
 * toggles mProgressPB.
 */
package com.mellabex.driverslibrary;

import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.driverslibrary.data.BookingPrices;
import com.mellabex.driverslibrary.data.DialogResponseHandlerInterface;
import com.mellabex.driverslibrary.data.FareDetails;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.data.PlaceData;
import com.mellabex.driverslibrary.data.WayPoint;
import com.mellabex.driverslibrary.data.WayPoints;
import com.mellabex.driverslibrary.location.VehicleLocationListenerV2;
import com.mellabex.driverslibrary.networkutils.NetworkCommandResponseInterface;
import com.mellabex.driverslibrary.networkutils.commands.GetAddressNetworkCommand;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.CommonUtils;
import com.mellabex.driverslibrary.utils.CurrencyUtils;
import com.mellabex.driverslibrary.utils.DialogUtils;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.chat.UnReadInformerActivity;
import com.mellabex.driverslibrary.views.IconView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PaymentSummaryActivity extends UnReadInformerActivity
{
    /**
     * Deletes stored driver locations on a worker thread so the database work stays off the UI
     * thread. It is started only after a successful end-job response. The call takes no order id,
     * so MyDb decides which rows are removed.
     */
    public static class DeleteDriverLocationsForOrderFromDb extends Thread
    {   
        @Override
        public void run()
        {
            MyDb.getInstance().deleteLocationsForOrder();
        }
    }

    /**
     * Only CASH and CARD are assigned in this class. updatePaymentType maps any non-empty payment
     * string other than "cash" to CARD.
     */
    private enum PaymentType
    {
        CARD,
        CASH,
        PREPAID
    }

    /**
     * Asks the server to switch this order's payment to cash. It is run only from the card-payment
     * error dialog shown when UpdateBookingPrices fails.
     */
    private class ChangePaymentType extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            mProgressPB.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... arg0)
        {
            return ServerCommunications.changePaymentType("" + mCurrentOrder.getId());
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);

            mProgressPB.setVisibility(View.GONE);

            // The local order is also set to "Cash", so updatePaymentType reads it straight from
            // the order instead of falling back to prefs. Its case-insensitive check then keeps
            // mCurrentPaymentType as CASH.
            if (success)
            {
                mCurrentPaymentType = PaymentType.CASH;
                mCurrentOrder.setPaymentType("Cash");
                updatePaymentType();
            }
            else
            {
                Toast.makeText(PaymentSummaryActivity.this, getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Gets the metered fare from the server using the route recorded for the order.
     * applyBusinessLogic starts it only for metered orders whose pricing is not from an external
     * meter.
     */
    private class ComputeMeteredFare extends AsyncTask<Void, Void, FareDetails>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            mProgressPB.setVisibility(View.VISIBLE);
        }

        @Override
        protected FareDetails doInBackground(Void... params)
        {
            String orderId = "" + mCurrentOrder.getId();

            String encodedWaypoints = MyDb.getInstance().getWayPointsJSON(orderId);
            // Comparing on the literal also tolerates a null result; a null is sent unchanged.
            // When no route is stored, a two-point route at the last known vehicle position is
            // built so the server still gets waypoints. Both points share the same coordinates, so
            // the route length is zero. Without a last known location, the empty string is sent as
            // is.
            if ("".equals(encodedWaypoints))
            {
                Location lastKnowloc =
                    VehicleLocationListenerV2.getInstance(getApplicationContext(), null).getLastKnownLocation();
                if (lastKnowloc != null)
                {
                    WayPoints wayPoints = new WayPoints();
                    wayPoints.getWaypoints().add(
                        new WayPoint(0, lastKnowloc.getLatitude(), lastKnowloc.getLongitude()));
                    wayPoints.getWaypoints().add(
                        new WayPoint(1, // im considering here the user actually slept on the spot :)
                            lastKnowloc.getLatitude(), lastKnowloc.getLongitude()));

                    encodedWaypoints = CommonUtils.waypointsToJson(wayPoints);
                }
            }

            return ServerCommunications.computeMeteredPrice(orderId, encodedWaypoints);
        }

        @Override
        protected void onPostExecute(FareDetails result)
        {
            mProgressPB.setVisibility(View.GONE);

            super.onPostExecute(result);

            // The server's main operator price becomes the base fare, which updateFares shows and
            // UpdateBookingPrices later sends back. On failure the base fare stays at its previous
            // value, normally 0.0.
            if (result != null)
            {
                mCurrentFareFromServer = result.getMainOperatorPrice();
                updateFares();

                updateFareDetails(result);
            }
            else
            {
                Toast.makeText(PaymentSummaryActivity.this, "ERROR : computeMeteredPrice failed", Toast.LENGTH_SHORT)
                    .show();
            }
        }
    }

    /**
     * Ends the job on the server. endJob receives no order id here, so the order id is saved as
     * the current job in SharedPrefsData just before the call.
     */
    private class DoEndJobTask extends AsyncTask<Void, Integer, MyHttpResponse>
    {
        @Override
        protected void onPreExecute()
        {
            mProgressPB.setVisibility(View.VISIBLE);
        }

        @Override
        protected MyHttpResponse doInBackground(Void... arg0)
        {
            SharedPrefsData.setCurrentJob(mCurrentOrder.getId());
            return ServerCommunications.endJob(PaymentSummaryActivity.this, false);
        }

        @Override
        protected void onPostExecute(MyHttpResponse result)
        {

            super.onPostExecute(result);

            mProgressPB.setVisibility(View.GONE);

            // Only status 200 counts as success. FLAG_ACTIVITY_CLEAR_TOP removes activities
            // stacked above an existing HomeActivity in the task, and finish closes this screen.
            // Any other code, or a null response, shows a toast and leaves the screen open so the
            // driver can press finish again.
            if (result != null && result.getStatusCode() == 200)
            {
                Log.e("RESPONSE", "code = " + result.getStatusCode() + " content=" + result.getContent());
                Intent i = new Intent(PaymentSummaryActivity.this, HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                new DeleteDriverLocationsForOrderFromDb().start();

                finish();
            }
            else if (result != null)
            {

                Toast.makeText(PaymentSummaryActivity.this,
                    "ERROR : endJob response code = " + result.getStatusCode() + " response = " + result.getContent(),
                    Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(PaymentSummaryActivity.this, "ERROR : endJob response null", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the geocoded current address as the order's actual destination, then hides the prompt
     * once the server has it; a failed send keeps the prompt for another try.
     */
    private class SendDestinationToServerAsync extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            mProgressPB.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... arg0)
        {
            // mActualDestination is set only by displayActualDestination, so the task reports
            // failure without a network call until a geocoded address has been shown.
            if (mActualDestination != null)
            {
                return ServerCommunications.sendDestinationToServer("" + mCurrentOrder.getId(), mActualDestination);
            }
            else
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);

            if (!success)
            {
                Toast.makeText(PaymentSummaryActivity.this, getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
                mProgressPB.setVisibility(View.GONE);
                return;
            }

            // On success the destination line switches to the geocoded address and the prompt row
            // is hidden. Only the text view changes here; mCurrentOrder is not touched.
            mDestinationAddressTV.setText(mActualDestination.getFullAddress());
            hideActualDestination();

            Toast.makeText(PaymentSummaryActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();

            mProgressPB.setVisibility(View.GONE);
        }
    }

    /**
     * Runs first in the finish chain so that the final prices reach the server before the job is
     * ended. Fixed-fare orders make no network call here and go straight to DoEndJobTask.
     */
    private class UpdateBookingPrices extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean success = false;
            if (mCurrentOrder.getFareType().equalsIgnoreCase("metered"))
            {
                BookingPrices bookingPrices = new BookingPrices();
                // Doubles are sent as strings by concatenation, so 12.5 becomes "12.5" and 0.0
                // becomes "0.0". The service charge is always sent as "0.0" with the name
                // "service".
                bookingPrices.setAdditionalParkingCharge("" + mCurrentParkingAndTollsFareSetByDriver);
                bookingPrices.setAdditionalServiceCharge("0.0");
                bookingPrices.setAdditionalServiceName("service");
                bookingPrices.setMainOperatorPrice("" + mCurrentFareFromServer);

                success = ServerCommunications.updateBookingPrice("" + mCurrentOrder.getId(), bookingPrices);
            }
            else
            {
                success = true; // this not metered -> no need to update booking
                // price
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean result)
        {
            super.onPostExecute(result);

            // The progress bar shown by the finish button stays visible through the chained
            // DoEndJobTask, which hides it when it completes.
            if (result)
            {
                new DoEndJobTask().execute();
            }
            else
            {
                mProgressPB.setVisibility(View.GONE);

                // For card payments, a failed price update offers a switch to cash. The dialog's
                // single button runs ChangePaymentType, and the driver then has to press finish
                // again.
                if (mCurrentPaymentType == PaymentType.CARD)
                {
                    DialogUtils.showOneButtonDialog(PaymentSummaryActivity.this, getString(R.string.error),
                        getString(R.string.card_payment_error_message),
                        getString(R.string.card_payment_error_dialog_button_text), new DialogResponseHandlerInterface()
                        {
                            @Override
                            public void onConfirmationSelection(Object results)
                            {
                                new ChangePaymentType().execute();
                            }

                            @Override
                            public void onCancellationSelection()
                            {
                            }
                        });
                }
                else
                {
                    Toast.makeText(PaymentSummaryActivity.this, getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Base fare in the order's currency. It is set by ComputeMeteredFare's result or by the base
     * fare dialog. While it is 0.0, the finish button refuses to end external-meter jobs.
     */
    private double mCurrentFareFromServer = 0.0;
    /**
     * Amount typed by the driver in the parking dialog. It is added to the base fare for metered
     * orders or to the order price for fixed orders, and it is sent as the additional parking
     * charge.
     */
    private double mCurrentParkingAndTollsFareSetByDriver = 0.0;

    private TextView mPassengerNamesTV;
    private TextView mOriginAddressTV;
    private TextView mDestinationAddressTV;
    private TextView mStartTimeTV;
    private TextView mEndTimeTV;
    private TextView mTimeForJourneyTV;
    private TextView mDistanceTV;
    private TextView mBaseFareTV;
    private TextView mParkingAndTollsTV;
    private TextView mTotalFareTV;

    private View mStartTimeLbl;
    private View mEndTimeLbl;
    private View mTimeForJourneyLbl;
    private View mDistanceLbl;
    private TextView mBaseFareLbl;
    private View mParkingAndTollsLbl;

    private TextView mPaymentTypeTV;

    private IconView mSaveDestinationB;
    private IconView mCancelDestinationB;

    private Button mCompleteTransactionB;

    private Order mCurrentOrder;

    private ProgressBar mProgressPB;

    /**
     * Overwritten by updatePaymentType inside initialize, before applyBusinessLogic reads it to
     * choose the button label.
     */
    private PaymentType mCurrentPaymentType = PaymentType.CASH;

    /**
     * Geocoded current address offered as the real destination. It stays null until the geocode
     * callback shows the prompt.
     */
    private PlaceData mActualDestination = null;

    private View mJorneyDetails;
    private View llParkingAndTolls;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order must be read before initialize, which dereferences it throughout.
        // applyBusinessLogic runs last because it needs the bound views and the payment type
        // resolved there.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_summary_activity);

        // There is no null check after this, so whoever starts this activity must supply the order
        // under "ORDER".
        mCurrentOrder = getIntent().getParcelableExtra("ORDER");

        initialize();

        applyBusinessLogic();
    }

    /**
     * Picks the fare mode. For a metered order from an external meter, the base fare is underlined
     * and tappable so the driver can type it. For other metered orders the fare is fetched from
     * the server. For any other fare type, the fixed total is shown and the metered views are
     * hidden. initialize attaches a click listener to mBaseFareTV, which makes the view clickable,
     * so these setClickable calls must run after it to take effect.
     */
    private void applyBusinessLogic()
    {
        String fareType = mCurrentOrder.getFareType();
        boolean fromExternalMeter =
            ((mCurrentOrder.getMeteredPricing() != null) && mCurrentOrder.getMeteredPricing().isFromExternalMeter());

        if (fareType.equalsIgnoreCase("metered"))
        {
            showMeteredRelatedViews();

            if (fromExternalMeter)
            {
                mBaseFareTV.setClickable(true);
                mBaseFareTV.setPaintFlags(mBaseFareTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            else
            {
                mBaseFareTV.setClickable(false);
                // compute metered fare (asynchroniously)
                new ComputeMeteredFare().execute();
            }
        }
        else
        {
            mBaseFareTV.setClickable(false);
            updateFaresForFixedJob();
            hideMeteredRelatedViews();
        }

        // Chooses the button label from the payment type resolved during initialize. For example,
        // "Card" gives "Take payment & finish job".
        if (mCurrentPaymentType == PaymentType.CASH)
        {
            mCompleteTransactionB.setText("Finish job");
        }
        else
        {
            mCompleteTransactionB.setText("Take payment & finish job");
        }
    }

    /**
     * Offers the geocoded current position as the actual destination. Coordinates of 0,0 count as
     * "no destination", so geocoding always runs in that case. Otherwise the straight-line
     * distance decides: 1500 m starts geocoding, while 800 m hides the prompt row. The position
     * used is the one saved in SharedPrefsData, not a fresh fix.
     */
    private void displayActualDestinationIfRequired()
    {
        // check if the destination is empty or different the the current
        // position
        if (mCurrentOrder.getToLat() == 0 && mCurrentOrder.getToLong() == 0)
        {
            geocodeCurrentLocationAddress();
        }
        else
        {
            float distToOrigDest =
                getDistanceBetweenLatLngsInMeters(new LatLng(mCurrentOrder.getToLat(), mCurrentOrder.getToLong()),
                    new LatLng(SharedPrefsData.getLatitude(), SharedPrefsData.getLongitude()));

            if (distToOrigDest > 1000.0) // we are alot far form the original
                                         // destination (more then 1 km) -> let
                                         // the user confirm the fact he wants
                                         // to use this address as his
                                         // destination in the backend
            {
                geocodeCurrentLocationAddress();
            }
            else
            {
                // just hide the actual destination view
                hideActualDestination();
            }
        }
    }

    private void geocodeCurrentLocationAddress()
    {
        // Reverse-geocodes the saved latitude and longitude asynchronously, passing the current
        // time in milliseconds.
        final GetAddressNetworkCommand getAddressNetworkCommand = new GetAddressNetworkCommand();

        getAddressNetworkCommand.execute(this, new NetworkCommandResponseInterface()
        {
            @Override
            public void onNetworkCommandCompletedExecution(int iRequestCode, Object... result)
            {
                // The first result is cast to a Bundle and its "PLACE_DATA" entry may be null,
                // which is checked below. For fixed orders, or an empty address, nothing is
                // changed on screen.
                Bundle data = (Bundle) result[0];
                PlaceData pd = data.getParcelable("PLACE_DATA");
                if (mCurrentOrder.getFareType().equalsIgnoreCase("metered") && pd != null &&
                    !pd.getFullAddress().equalsIgnoreCase(""))
                {
                    // update ui
                    displayActualDestination(pd);
                }
            }
        }, SharedPrefsData.getLatitude(), SharedPrefsData.getLongitude(), Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Stores the place so SendDestinationToServerAsync can send it, then shows the prompt row with
     * its full address.
     */
    private void displayActualDestination(PlaceData placeData)
    {
        mActualDestination = placeData;

        RelativeLayout actualDestinationRL = (RelativeLayout) findViewById(R.id.payment_summary_actual_destination_rl);
        TextView addressTV = (TextView) findViewById(R.id.payment_summary_actual_destination_address_tv);

        addressTV.setText(placeData.getFullAddress());

        actualDestinationRL.setVisibility(View.VISIBLE);
    }

    private void hideActualDestination()
    {
        RelativeLayout actualDestinationRL = (RelativeLayout) findViewById(R.id.payment_summary_actual_destination_rl);
        actualDestinationRL.setVisibility(View.GONE);
    }

    /**
     * Wraps both points in Location objects and uses Location.distanceTo, which returns an
     * approximate distance in meters. The provider strings only label the objects.
     */
    private float getDistanceBetweenLatLngsInMeters(LatLng latlng1, LatLng latlng2)
    {
        Location fromLoc = new Location("FROM");
        fromLoc.setLatitude(latlng1.latitude);
        fromLoc.setLongitude(latlng1.longitude);

        Location toLoc = new Location("TO");
        toLoc.setLatitude(latlng2.latitude);
        toLoc.setLongitude(latlng2.longitude);

        return fromLoc.distanceTo(toLoc);
    }

    /**
     * Binds the views, applies theme colours and wires the listeners. It also resolves the payment
     * type and may start reverse geocoding through displayActualDestinationIfRequired.
     */
    private void initialize()
    {
        findViewById(R.id.mainRL).setBackgroundColor(AppCssColors.getColor(
            "screen_background_color", this));
        findViewById(R.id.titleRL).setBackgroundColor(AppCssColors.getColor(
            "navigation_bar_color", this));
        Button backButton = ((Button) findViewById(R.id.back));
        backButton.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        backButton.setTextColor(AppCssColors.getColor("action_button_text_color", this));

        mPassengerNamesTV = (TextView) findViewById(R.id.payment_summary_passenger_names_tv);
        mOriginAddressTV = (TextView) findViewById(R.id.payment_summary_origin_tv);
        mDestinationAddressTV = (TextView) findViewById(R.id.payment_summary_destination_tv);

        mStartTimeTV = (TextView) findViewById(R.id.payment_summary_start_time_tv);
        mStartTimeLbl = findViewById(R.id.payment_summary_start_time_lbl);

        mEndTimeTV = (TextView) findViewById(R.id.payment_summary_end_time_tv);
        mEndTimeLbl = findViewById(R.id.payment_summary_end_time_lbl);

        mTimeForJourneyTV = (TextView) findViewById(R.id.payment_summary_time_journey_tv);
        mTimeForJourneyLbl = findViewById(R.id.payment_summary_time_journey_lbl);

        mDistanceTV = (TextView) findViewById(R.id.payment_summary_dist_tv);
        mDistanceLbl = findViewById(R.id.payment_summary_dist_lbl);

        mBaseFareTV = (TextView) findViewById(R.id.payment_summary_basefare_tv);
        mBaseFareLbl = (TextView) findViewById(R.id.payment_summary_basefare_lbl);

        mParkingAndTollsTV = (TextView) findViewById(R.id.payment_summary_parking_and_tolls_tv);
        mParkingAndTollsLbl = findViewById(R.id.payment_summary_parking_and_tolls_lbl);

        mTotalFareTV = (TextView) findViewById(R.id.payment_summary_total_fare_tv);

        mPaymentTypeTV = (TextView) findViewById(R.id.payment_summary_payment_type_tv);

        mCompleteTransactionB = (Button) findViewById(R.id.payment_summary_complete_transaction_b);
        mCompleteTransactionB.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        mCompleteTransactionB.setTextColor(AppCssColors.getColor("action_button_text_color", this));

        mProgressPB = (ProgressBar) findViewById(R.id.payment_summary_progressPB);

        mSaveDestinationB = (IconView) findViewById(R.id.payment_summary_actual_destination_save_destination_b);
        mCancelDestinationB = (IconView) findViewById(R.id.payment_summary_actual_destination_cancel_destination_b);

        mSaveDestinationB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new SendDestinationToServerAsync().execute();
            }
        });

        mCancelDestinationB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideActualDestination();
            }
        });

        // The dialog is prefilled with the current base fare. Text that fails Double.parseDouble
        // shows "Invalid fare" and keeps the old value.
        mBaseFareTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogUtils.showPriceInputPromptDialog(PaymentSummaryActivity.this, "Base Fare",
                    "input base fare from external meter", "" + mCurrentFareFromServer,
                    new DialogResponseHandlerInterface()
                    {
                        @Override
                        public void onConfirmationSelection(Object input)
                        {
                            try
                            {
                                // For example, typing "25.5" sets the base fare to 25.5, and the
                                // totals are redrawn by the routine that matches the fare type.
                                mCurrentFareFromServer = Double.parseDouble((String) input);

                                if (mCurrentOrder.getFareType().equalsIgnoreCase("metered"))
                                {
                                    updateFares();
                                }
                                else
                                {
                                    updateFaresForFixedJob();
                                }
                            }
                            catch (NumberFormatException ex)
                            {
                                Toast.makeText(PaymentSummaryActivity.this, "Invalid fare", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancellationSelection()
                        {
                        }
                    });
            }
        });

        // The parking amount is always styled as editable. For fixed orders its row is hidden by
        // hideMeteredRelatedViews and by llParkingAndTolls.
        mParkingAndTollsTV.setPaintFlags(mParkingAndTollsTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mParkingAndTollsTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogUtils.showPriceInputPromptDialog(PaymentSummaryActivity.this, "Parking and tolls",
                    "input fare for parking and tolls", "" + mCurrentParkingAndTollsFareSetByDriver,
                    new DialogResponseHandlerInterface()
                    {
                        @Override
                        public void onConfirmationSelection(Object input)
                        {
                            try
                            {
                                // For example, with a base fare of 20.0, typing "3.5" here makes
                                // updateFares show a total of 23.5.
                                mCurrentParkingAndTollsFareSetByDriver = Double.parseDouble((String) input);

                                if (mCurrentOrder.getFareType().equalsIgnoreCase("metered"))
                                {
                                    updateFares();
                                }
                                else
                                {
                                    updateFaresForFixedJob();
                                }
                            }
                            catch (NumberFormatException ex)
                            {
                                Toast.makeText(PaymentSummaryActivity.this, "Invalid fare", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancellationSelection()
                        {
                        }
                    });
            }
        });

        mCompleteTransactionB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An external-meter metered job whose base fare is still 0 cannot be finished; its
                // error dialog has no action. Every other case starts the UpdateBookingPrices then
                // DoEndJobTask chain.
                if (mCurrentOrder.getFareType().equalsIgnoreCase("metered") && mCurrentOrder.getMeteredPricing() != null &&
                    mCurrentOrder.getMeteredPricing().isFromExternalMeter() && mCurrentFareFromServer == 0)
                {
                    DialogUtils.showOneButtonDialog(PaymentSummaryActivity.this, getString(R.string.error),
                        getString(R.string.price_error_message), getString(R.string.alert_dialog_ok),
                        new DialogResponseHandlerInterface()
                        {

                            @Override
                            public void onConfirmationSelection(Object input)
                            {

                            }

                            @Override
                            public void onCancellationSelection()
                            {

                            }
                        });
                }
                else
                {
                    // UpdateBookingPrices has no onPreExecute, so the progress bar is shown here.
                    // A failed price update or DoEndJobTask's onPostExecute hides it again.
                    mProgressPB.setVisibility(View.VISIBLE);
                    new UpdateBookingPrices().execute();
                }
            }
        });

        // Fills the passenger, origin and destination text as the order provides them.
        mPassengerNamesTV.setText(mCurrentOrder.getCustomerName());
        mOriginAddressTV.setText(mCurrentOrder.getFormattedFromAddress());
        mDestinationAddressTV.setText(mCurrentOrder.getFormattedToAddress());

        initBlinkButton();

        setBlinkingButtonTextAndSize();

        // The inherited blinking button closes this screen without ending the job.
        getBlinkingButton().setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        ((TextView) findViewById(R.id.title)).setText("Job #" + mCurrentOrder.getId());
        ((TextView) findViewById(R.id.title)).setTextColor(AppCssColors.getColor("navigation_bar_text_color",
            this));

        // Shows placeholder texts such as "EUR 0" until updateFares or updateFaresForFixedJob
        // replaces them.
        mParkingAndTollsTV.setText(mCurrentOrder.getCurrency() + " " + 0);
        mBaseFareTV.setText(mCurrentOrder.getCurrency() + " " + 0);
        mTotalFareTV.setText(mCurrentOrder.getCurrency() + " " + 0);

        // Must run before applyBusinessLogic, which reads mCurrentPaymentType for the button
        // label.
        updatePaymentType();

        Button showRoutesB = (Button) findViewById(R.id.showRoutesB);
        showRoutesB.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        showRoutesB.setTextColor(AppCssColors.getColor("action_button_text_color", this));

        showRoutesB.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(PaymentSummaryActivity.this, DisplayRouteActivity.class);
                intent.putExtra("BOOKING_ID", "" + mCurrentOrder.getId());
                startActivity(intent);
            }
        });

        // May start an asynchronous geocode whose callback arrives after this method has returned.
        displayActualDestinationIfRequired();

        mJorneyDetails = findViewById(R.id.payment_summary_journey_details_include);
        llParkingAndTolls = findViewById(R.id.llParkingAndTolls);
        // The journey-details block is visible only for metered orders priced from the app's own
        // route, since only those fetch FareDetails. External-meter and non-metered orders hide
        // it.
        if (mCurrentOrder.getFareType().equalsIgnoreCase("metered"))
        {
            llParkingAndTolls.setVisibility(View.VISIBLE);
            if (mCurrentOrder.getMeteredPricing() != null && mCurrentOrder.getMeteredPricing().isFromExternalMeter())
            {
            	mJorneyDetails.setVisibility(View.GONE);
            }
            else 
            {
            	mJorneyDetails.setVisibility(View.VISIBLE);
			}
            
        }
        else
        {
        	llParkingAndTolls.setVisibility(View.GONE);
        	mJorneyDetails.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the payment type from the order, falling back to the order rebuilt from prefs. For
     * example, null on the order and "Card" in prefs shows "(Card)" and sets CARD. If both are
     * empty, the label is hidden and CASH is assumed.
     */
    private void updatePaymentType()
    {
        mPaymentTypeTV.setVisibility(View.VISIBLE);

        String paymentType = mCurrentOrder.getPaymentType();

        if (paymentType == null || paymentType.equalsIgnoreCase(""))
        {
            Order o = Order.createCurrentOrderFromPrefs();
            if (o != null)
            {
                paymentType = o.getPaymentType();
            }
        }

        if (paymentType == null || paymentType.equalsIgnoreCase(""))
        {
            mPaymentTypeTV.setVisibility(View.INVISIBLE);

            mCurrentPaymentType = PaymentType.CASH;
        }
        else
        {
            mPaymentTypeTV.setText("(" + paymentType + ")");

            if (!paymentType.equalsIgnoreCase("CASH"))
            {
                mCurrentPaymentType = PaymentType.CARD;
            }
            else
            {
                mCurrentPaymentType = PaymentType.CASH;
            }
        }
    }

    /**
     * Fills the journey block from the server's FareDetails. The distance is rounded to two
     * decimals and followed by the unit the server reports.
     */
    private void updateFareDetails(FareDetails fareDetails)
    {
        mDistanceTV.setText(CommonUtils.roundToTwoDecimalPlaces(fareDetails.getJourneyDistance()) + " " +
            fareDetails.getJourneyDistanceUnit());
        mTimeForJourneyTV.setText(formatJourneyTime(fareDetails.getJourneyTimeMinutes()));

        mStartTimeTV.setText(formatJourneyDates(fareDetails.getJobStartTime()));
        mEndTimeTV.setText(formatJourneyDates(fareDetails.getJobEndTime()));
    }

    /**
     * Formats a number of minutes as HH:MM. For example, 45 gives "00:45", 135 gives 2 h 15 min as
     * "02:15", and 6000 gives "100:00", since hours are not capped at two digits.
     */
    private String formatJourneyTime(int journeyTimeInMinutes)
    {
        if (journeyTimeInMinutes < 60)
        {
            return "00:" + String.format("%02d", journeyTimeInMinutes);
        }
        else
        {
            int hours = journeyTimeInMinutes / 60;
            int minutes = journeyTimeInMinutes % 60;

            return "" + String.format("%02d", hours) + ":" + String.format("%02d", minutes);
        }
    }

    /**
     * Parses the server timestamp pattern "yyyy-MM-dd HH:mm:ss" and keeps only hour and minute, so
     * a value ending in " 14:05:33" shows "14:05". A ParseException leaves the field blank.
     */
    private String formatJourneyDates(String serverDate)
    {
        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat uiDateFormat = new SimpleDateFormat("HH:mm");

        try
        {
            Date date = serverDateFormat.parse(serverDate);

            return uiDateFormat.format(date);
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
            return "";
        }
    }

    
    /**
     * Makes every label and value in the metered block visible. It is called only for metered
     * orders, from applyBusinessLogic.
     */
    private void showMeteredRelatedViews()
    {
        mStartTimeLbl.setVisibility(View.VISIBLE);
        mEndTimeLbl.setVisibility(View.VISIBLE);
        mTimeForJourneyLbl.setVisibility(View.VISIBLE);
        mDistanceLbl.setVisibility(View.VISIBLE);
        mBaseFareLbl.setVisibility(View.VISIBLE);
        mParkingAndTollsLbl.setVisibility(View.VISIBLE);

        mStartTimeTV.setVisibility(View.VISIBLE);
        mEndTimeTV.setVisibility(View.VISIBLE);
        mTimeForJourneyTV.setVisibility(View.VISIBLE);
        mDistanceTV.setVisibility(View.VISIBLE);
        mBaseFareTV.setVisibility(View.VISIBLE);
        mParkingAndTollsTV.setVisibility(View.VISIBLE);
    }
    
    /**
     * Time and distance views become INVISIBLE and keep their layout space. Base fare and parking
     * views become GONE and collapse.
     */
    private void hideMeteredRelatedViews()
    {
        mStartTimeLbl.setVisibility(View.INVISIBLE);
        mEndTimeLbl.setVisibility(View.INVISIBLE);
        mTimeForJourneyLbl.setVisibility(View.INVISIBLE);
        mDistanceLbl.setVisibility(View.INVISIBLE);
        mBaseFareLbl.setVisibility(View.GONE);
        mParkingAndTollsLbl.setVisibility(View.GONE);

        mStartTimeTV.setVisibility(View.INVISIBLE);
        mEndTimeTV.setVisibility(View.INVISIBLE);
        mTimeForJourneyTV.setVisibility(View.INVISIBLE);
        mDistanceTV.setVisibility(View.INVISIBLE);
        mBaseFareTV.setVisibility(View.GONE);
        mParkingAndTollsTV.setVisibility(View.GONE);
    }

    /**
     * Fixed total is the order price plus parking; for example, price 30 and parking 5 show 35
     * formatted in the order's currency. When isShowPrice is false the total shows "-" while the
     * parking amount is still written. The base fare view is not updated here.
     */
    private void updateFaresForFixedJob()
    {
        String currency = mCurrentOrder.getCurrency();
        if (!mCurrentOrder.isShowPrice())
        {
            mTotalFareTV.setText("-");
        }
        else
        {
            mTotalFareTV.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(mCurrentOrder.getPrice() +
                mCurrentParkingAndTollsFareSetByDriver, currency));
        }

        mParkingAndTollsTV.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(
            mCurrentParkingAndTollsFareSetByDriver, currency));
    }

    /**
     * Metered total is the base fare plus parking; for example, 18.40 plus 2.00 shows 20.40. When
     * both are zero, all three fields show a formatted zero.
     */
    private void updateFares()
    {
        String currency = mCurrentOrder.getCurrency();
        if (mCurrentFareFromServer == 0 && mCurrentParkingAndTollsFareSetByDriver == 0)
        {
            mBaseFareTV.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(0D, currency));
            mParkingAndTollsTV.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(0D, currency));
            mTotalFareTV.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(0D, currency));
        }
        else
        {
            mBaseFareTV.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(mCurrentFareFromServer, currency));
            mParkingAndTollsTV.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(mCurrentParkingAndTollsFareSetByDriver,
                currency));
            double totalFare = (mCurrentFareFromServer + mCurrentParkingAndTollsFareSetByDriver);

            mTotalFareTV.setText(CurrencyUtils.getFormattedCurrencyWithSymbol(totalFare, currency));
        }
    }
}
