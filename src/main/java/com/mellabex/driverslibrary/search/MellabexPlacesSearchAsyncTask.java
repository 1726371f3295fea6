/*
 * Runs a place autocomplete query against the app's API off the main thread and passes a status
 * code plus a flat list of places to a SearchResponseInterface. doInBackground builds a GET URL
 * from the stored API base, the encoded query and the reference coordinates, sends it with the
 * stored token, parses a non-empty 200 body into categories, and joins their places. Any other
 * outcome ends as ERROR_STATUS. onPostExecute then hands the status and mSearchResults to the
 * handler on the main thread.
 */
package com.mellabex.driverslibrary.search;

import android.net.Uri;
import android.os.AsyncTask;

import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.data.PlaceCategoryData;
import com.mellabex.driverslibrary.data.PlaceData;
import com.mellabex.driverslibrary.utils.HTTPUtils;
import com.mellabex.driverslibrary.utils.Logger;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class MellabexPlacesSearchAsyncTask extends AsyncTask<Void, Void, Integer> {

    private HttpGet mConnection = null;

    private PlaceData mReferenceLocation = null;

    private SearchResponseInterface mResponseHandler = null;
    private String mSearchQuery = "";

    private boolean mIsPickup = true;

    /**
     * Stays null unless the success path runs, so the handler gets null together with ERROR_STATUS
     * or NO_RESULTS_STATUS.
     */
    private ArrayList<PlaceData> mSearchResults = null;

    public MellabexPlacesSearchAsyncTask(String query, PlaceData referenceLocation, boolean isPickup, SearchResponseInterface responseHandler) {
        mResponseHandler = responseHandler;
        mSearchQuery = query;
        mReferenceLocation = referenceLocation;
        mIsPickup = isPickup;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            // Example: query "king st" at 51.5, -0.1 gives base +
            // "maps/autocomplete/?q=king%20st&lat=51.5&long=-0.1". A null mReferenceLocation
            // throws here, and the final catch turns that into ERROR_STATUS.
            String url = SharedPrefsData.getApiUrl() + "maps/autocomplete/?q=" + Uri.encode(mSearchQuery)
                    + "&lat=" + mReferenceLocation.getLatitude()
                    + "&long=" + mReferenceLocation.getLongitude();

            Logger.LOG("UBI PLACES URL", url);

            MyHttpResponse apiResponse = HTTPUtils.doHTTPGetRequest(url, SharedPrefsData.getToken());

            Logger.LOG("UBI PLACES RESPONSE", "code = " + apiResponse.getStatusCode() + "content = " + apiResponse.getContent());

            // Only a 200 response with a non-empty body is parsed; any other code drops to the log
            // line below and then to ERROR_STATUS.
            if (apiResponse.getStatusCode() == 200 && apiResponse.getContent() != null && !apiResponse.getContent().equals("")) {

                JSONObject resultObject = new JSONObject(apiResponse.getContent());

                List<PlaceCategoryData> suggestions = PlaceCategoryData.processMellaBexLocationsResult(new ArrayList<PlaceCategoryData>(), MyApp.app, resultObject, false);

                // A parsed body with no categories counts as NO_RESULTS_STATUS, not as an error.
                if (suggestions != null && suggestions.size() > 0) {
                    mSearchResults = new ArrayList<>();

                    // Combine all results
                    for (PlaceCategoryData category : suggestions) {
                        // Places are appended in category order, and a place listed under two
                        // categories appears twice.
                        mSearchResults.addAll(category.getPlaces());
                    }

                    return SearchResponseInterface.SUCCESS_STATUS;
                } else {
                    // no results found
                    return SearchResponseInterface.NO_RESULTS_STATUS;
                }

            } else {
                Logger.LOG("UbiC/Search", "GetAddressForCoordinatesTask/code: " + apiResponse.getStatusCode());
            }

        } catch (JSONException e) {
            Logger.LOG("UbiC/B.Search", "GetAddressForCoordinatesTask/doInBackground: " + e.toString());
        } catch (IOException e) {
            Logger.LOG("UbiC/B.Search", "GetAddressForCoordinatesTask/doInBackground: " + e.toString());
        } catch (Exception e) {
            // The catch-all also turns runtime exceptions from parsing or from the data classes
            // into ERROR_STATUS instead of letting the task crash.
            Logger.LOG("UbiC/B.Search", "GetAddressForCoordinatesTask/doInBackground: " + e.toString());
        }

        return SearchResponseInterface.ERROR_STATUS;
    }

    @Override
    protected void onCancelled() {
        if (mConnection != null) {
            mConnection.abort();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Runs on the main thread, and mResponseHandler must be non-null. If the task is
        // cancelled, AsyncTask calls onCancelled instead, so the handler gets no call.
        mResponseHandler.onComplete(result, mSearchResults);
    }
}
