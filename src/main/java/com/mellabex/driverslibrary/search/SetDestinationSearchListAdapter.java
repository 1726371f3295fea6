/*
 * Backs a list view of place search results. add merges a batch into mSearchResultsList and clear
 * empties it, and each one notifies the view. getView builds one row per place, with an icon
 * chosen from the place id and two address lines.
 */
package com.mellabex.driverslibrary.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.data.PlaceData;
import com.mellabex.driverslibrary.utils.Logger;
import com.mellabex.driverslibrary.views.IconFontUtils;
import com.mellabex.driverslibrary.views.IconView;

import java.util.ArrayList;

public class SetDestinationSearchListAdapter extends BaseAdapter {

    private ArrayList<PlaceData> mSearchResultsList = new ArrayList<>();

    /**
     * getIconFromPlaceId compares place ids against these three values; a place whose id matches
     * one gets a special icon.
     */
    public static final int TRAIN_ID = -258814244;
    public static final int AIRPORT_ID = 672986283;
    public static final int OFFICE_ID = -1935922468;

    private Context mContext = null;

    public SetDestinationSearchListAdapter(Context c) {
        mContext = c;
    }

    @Override
    public int getCount() {
        return mSearchResultsList.size();
    }

    @Override
    public PlaceData getItem(int i) {
        return mSearchResultsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the row position, so it changes when add or clear reorders the list.
        return i;
    }

    public void add(ArrayList<PlaceData> searchResults) {
        // Existing entries equal to incoming ones are removed first, by PlaceData equality. A
        // repeated place therefore moves to the end instead of appearing twice.
        mSearchResultsList.removeAll(searchResults);

        for (PlaceData nextItem : searchResults) {
            // Places with an empty full address are skipped, but they have already removed any
            // equal existing entry above. A null full address throws out of add.
            if (!nextItem.getFullAddress().equalsIgnoreCase("")) {
                mSearchResultsList.add(nextItem);
            }
        }

        notifyDataSetChanged();
    }

    public void clear() {
        mSearchResultsList.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            // A fresh row is inflated every time; the recycled view is only returned if inflation fails
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.set_destination_list_row, null);

            PlaceData place = getItem(i);

            IconView icon = (IconView) view.findViewById(R.id.icon);
            // The icon is a string drawn by IconView, picked from the place id.
            icon.setText(getIconFromPlaceId(place.getId()));

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(place.getFullAddressLine1());

            TextView description = (TextView) view.findViewById(R.id.description);
            description.setText(place.getFullAddressLine2());

        } catch (Exception e) {
            // An exception after inflation returns the new row partly filled, with the fields set
            // so far.
            Logger.LOG_E("SetDestinationSearchListAdapter", e);
        }

        return view;
    }

    /**
     * Example: an id equal to AIRPORT_ID gives the airport icon; any id matching none of the three
     * gives the default icon.
     */
    private String getIconFromPlaceId(int i) {
        if (i == TRAIN_ID) {
            return IconFontUtils.getSearchTrainStation();
        } else if (i == AIRPORT_ID) {
            return IconFontUtils.getSearchAirport();
        } else if (i == OFFICE_ID) {
            return IconFontUtils.getSearchBusinessPark();
        } else {
            return IconFontUtils.getSearchDefaultIcon();
        }
    }
}
