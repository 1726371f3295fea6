/*
 * Callback contract for place searches: a status equal to one of the three constants, plus the
 * results list.
 */
package com.mellabex.driverslibrary.search;

import com.mellabex.driverslibrary.data.PlaceData;

import java.util.ArrayList;

public interface SearchResponseInterface {
    int SUCCESS_STATUS = 0;
    int ERROR_STATUS = -1;
    int NO_RESULTS_STATUS = -2;

    public void onComplete(int code, ArrayList<PlaceData> searchResults);
}
