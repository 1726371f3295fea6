/*
 * Turns a latitude and longitude into a street address off the main thread and reports it to a
 * handler. execute cancels any earlier request, stores the context, handler and arguments in
 * fields, and starts a background task. That task reads the coordinates from those fields and
 * queries the server through executeGoogleQuery. On the main thread it then packs the outcome into
 * a Bundle for the handler. Because the fields are shared, each call replaces the previous call's
 * state, so the earlier task must be cancelled first.
 */
package com.mellabex.driverslibrary.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mellabex.driverslibrary.data.AddressTaskResult;
import com.mellabex.driverslibrary.data.PlaceData;
import com.mellabex.driverslibrary.networkutils.AsyncTaskExecutor;
import com.mellabex.driverslibrary.networkutils.NetworkCommandInterface;
import com.mellabex.driverslibrary.networkutils.NetworkCommandResponseInterface;
import com.mellabex.driverslibrary.utils.Logger;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;

import java.util.List;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressNetworkCommand implements NetworkCommandInterface {

    private Context mContext = null;
    private NetworkCommandResponseInterface mResponseHandler = null;
    private AsyncTask<Void, Void, AddressTaskResult> mGoogleReverseGeocode;
    private double mLatitude = 0;
    private double mLongitude = 0;
    private long mTimestamp = 0; // Returned with the result as TIMESTAMP
    private HttpGet mConnection = null;
    private static Random mRandom = new Random();

    @Override
    public void execute(Context c, NetworkCommandResponseInterface handler, Object... args) {

        // A cancelled AsyncTask does not run onPostExecute, so the earlier caller's handler gets
        // no reply for the superseded request.
        cancelAllPreviousRequests();

        mContext = c;
        mResponseHandler = handler;

        // Expects exactly a latitude and a longitude as Double and a timestamp as Long. A null
        // array, another argument count, or a coordinate of exactly 0 starts nothing, and the
        // handler is never called. A number boxed as another type, such as Integer, throws
        // ClassCastException on the cast.
        if (args != null && args.length == 3) {
            mLatitude = (double) args[0];
            mLongitude = (double) args[1];
            mTimestamp = (long) args[2];

            if (0 != mLatitude && 0 != mLongitude) {
                mGoogleReverseGeocode = new ReverseGeocodeCommand();
                AsyncTaskExecutor.execute(mGoogleReverseGeocode, new Void[0]);
            }
        }
    }

    /**
     * An inner class, so the background step can read mLatitude and mLongitude and the result step
     * can reach mTimestamp and mResponseHandler.
     */
    private class ReverseGeocodeCommand extends AsyncTask<Void, Void, AddressTaskResult> {

        @Override
        protected AddressTaskResult doInBackground(Void... args) {

            return getFreeAddressFromGoogle(mLatitude, mLongitude);
        }

        @Override
        protected void onPostExecute(AddressTaskResult result) {

            super.onPostExecute(result);

            // The status argument is always 0. Failure travels in HAS_ERROR, and PLACE_DATA is
            // null whenever no usable street was found.
            Bundle data = new Bundle();
            data.putParcelable("PLACE_DATA", result.place);
            data.putBoolean("HAS_ERROR", result.getHasError());
            data.putBoolean("NO_ADDRESS", result.getNoAddressAtCoordinate());
            data.putLong("TIMESTAMP", mTimestamp);
            mResponseHandler.onNetworkCommandCompletedExecution(0, data);
        }
    }

    private void cancelAllPreviousRequests() {

        if (mGoogleReverseGeocode != null) {
            mGoogleReverseGeocode.cancel(true);
        }
    }

    /**
     * Reverse geocoding through the server; returns an error result on failure.
     */
    private AddressTaskResult getAddressFromGoogleUsingApiKey(double latitude, double longitude) {

        try {
            new StringBuilder().append(String.format("?lat=%f", latitude))
                    .append(String.format("?long=%f", longitude)).append("?max=10");

            return executeGoogleQuery(latitude, longitude);

        } catch (JSONException e) {
            Logger.LOG("UbiC/GoogleGetAddressNetworkCommand", "getAddressFromGoogle: " + e.toString());
        } catch (Exception e) {
            Logger.LOG("UbiC/GoogleGetAddressNetworkCommand", "getAddressFromGoogle: " + e.toString());
        }

        return new AddressTaskResult(null, true);
    }

    /**
     * Reverse geocoding through the server; returns an error result on failure.
     */
    private AddressTaskResult getFreeAddressFromGoogle(double latitude, double longitude) {
        // Any exception, including a JSON parse failure, becomes an error result, so onPostExecute
        // always receives a non-null result.
        try {
            new StringBuilder().append(String.format("?lat=%f", latitude))
                    .append(String.format("&long=%f", longitude)).append("&max=10");

            return executeGoogleQuery(latitude, longitude);

        } catch (JSONException e) {
            Logger.LOG("UbiC/GoogleGetAddressNetworkCommand", "getAddressFromGoogle: " + e.toString());
        } catch (Exception e) {
            Logger.LOG("UbiC/GoogleGetAddressNetworkCommand", "getAddressFromGoogle: " + e.toString());
        }

        return new AddressTaskResult(null, true);
    }

    /**
     * Fetches the reverse geocoding result and uses the last place that has a street.
     *
     * @throws JSONException if the response can't be parsed
     */
    private AddressTaskResult executeGoogleQuery(double latitude, double longitude) throws JSONException {

        // A blocking network call; it runs on the background thread of ReverseGeocodeCommand.
        MyHttpResponse response = ServerCommunications.getReverseGeocodingResult(new LatLng(latitude, longitude));

        // A non-200 status or missing or empty content gives an error result.
        if (response.getStatusCode() == 200
                && response.getContent() != null
                && !response.getContent().equals("")) {

            JSONObject json = new JSONObject(response.getContent());
            List<PlaceData> places = PlaceData.processBackendApiResults(json);

            if (places.size() == 0) {
                return new AddressTaskResult(null, false);
            } else {
                // Only the last parsed place is checked. If it lacks a street, the result is empty
                // but not an error, even when earlier places have one. A usable place gets the
                // queried coordinates written over its own.
                PlaceData data = places.get(places.size() - 1);

                if (data.getStreet() != null && !data.getStreet().equals("")) {
                    data.setLatitude(latitude);
                    data.setLongitude(longitude);
                    return new AddressTaskResult(data, false);
                }
            }
            return new AddressTaskResult(null, false);
        }

        return new AddressTaskResult(null, true);
    }
}
