package com.mellabex.driverslibrary.data;

import android.content.Context;

import com.mellabex.driverslibrary.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the place category data
 */
public class PlaceCategoryData {
    /** Id in the data source */
    private int mId;
    /** Name of the category */
    private String mName;
    /** List of places included in the category */
    private List<PlaceData> mPlaces;
    
    /** Recent locations identifier */
    public static final int RECENT_ID = -1;
    /** Favourite locations identifier */
    public static final int FAV_ID = -2;
    /** Home locations identifier */
    public static final int HOME_ID = -3;
    /** My location identifier */
    public static final int MYLOC_ID = -4;
    /** My places identifier */
    public static final int MYPLACES_ID = -5;
    /** Places identifier */
    public static final int PLACES_ID = -6;
    
    /** Office identifier */
    public static final int OFFICE_ID = -1935922468;
    /** Train identifier */
    public static final int TRAIN_ID = -258814244;
    /** Airport identifier */
    public static final int AIRPORT_ID = 672986283;

    
    /**
     * Basic constructor
     * @param id the unique id of the category
     * @param name the name of the category
     */
    public PlaceCategoryData (int id, String name) {
        mId = id;
        mName = name;
        mPlaces = new ArrayList<PlaceData>();
    }

    /**
     * Gets the id in the data source for the category
     * @return the id of the category
     */
    public int getId () {
        return mId;
    }

    /**
     * Gets the category name
     * @return the name of the category
     */
    public String getName () {
        return mName;
    }

    /**
     * Gets the places included in the category
     * @return the list of places
     */
    public List<PlaceData> getPlaces () {
        // Returns the live list, so callers' changes alter this category.
        return mPlaces;
    }
    
    /**
     * Adds one place to the category
     * @param place info of the place
     */
    public void addPlace (PlaceData place) {
        // Guards against an earlier setPlaces(null).
        if (mPlaces == null) {
            mPlaces = new ArrayList<PlaceData>();
        }
        mPlaces.add(place);
    }
    
    /**
     * Sets the list of places included in the category
     * @param places the list of places to set
     */
    public void setPlaces (List<PlaceData> places) {
        // Stores the caller's list itself, so later changes on either side are shared.
        mPlaces = places;
    }

    /**
     * Processes the locations retrieved from the server
     * @param jsonObject JSON object with the results
     * @return List of place category data
     */
    public static synchronized List<PlaceCategoryData> processMellaBexLocationsResult(List<PlaceCategoryData> result, Context context,
            JSONObject jsonObject, boolean recents) throws JSONException {
        JSONArray placesArr;
        PlaceData placeData;
        JSONObject placeObj;

        // A null list is replaced by a new one, so callers always get a non-null list back, even
        // when the JSON holds no places.
        if (result == null) {
            result = new ArrayList<PlaceCategoryData>();
        }

        // When both keys are present, "location" wins and "places" is ignored.
        if (jsonObject.has("location")
                            || jsonObject.has("places")) {

            if (jsonObject.has("location")) {
                placesArr = new JSONArray(jsonObject.getString("location"));
            } else {
                placesArr = new JSONArray(jsonObject.getString("places"));
            }

            // An empty array adds nothing, not even the placeholder category, so the result can
            // stay empty.
            for (int i = 0; i < placesArr.length(); i++) {
                placeData = new PlaceData();
                placeData.setGoogleSearchResult(false);
                // A non-object element throws JSONException and aborts the parse, leaving earlier
                // places already added to the caller's list.
                placeObj = placesArr.getJSONObject(i);

                if (placeObj.has("id")) {
                    // The same "id" field is stored as a location id or a place id, depending on
                    // which top-level key supplied the array.
                    if (jsonObject.has("location")) {
                        placeData.setLocationId(
                                placeObj.getInt("id"));
                    } else {
                        placeData.setPlaceId(
                                placeObj.getInt("id"));
                    }
                }
                if (placeObj.has("addressDetails")) {
                    placeData.setBuildingDetails(
                            placeObj.getString("addressDetails"));
                }
                if (placeObj.has("poi")) {
                    placeData.setPOI(
                            placeObj.getString("poi"));
                }
                // When both keys are present, "poiName" overrides "poi".
                if (placeObj.has("poiName")) {
                    placeData.setPOI(
                            placeObj.getString("poiName"));
                }
                if (placeObj.has("streetNumber")) {
                    placeData.setStreetNumber(
                            placeObj.getString("streetNumber"));
                }
                if (placeObj.has("street")) {
                    placeData.setStreet(
                            placeObj.getString("street"));
                }
                if (placeObj.has("city")) {
                    placeData.setCity(
                            placeObj.getString("city"));
                }
                if (placeObj.has("postcode")) {
                    placeData.setPostcode(
                            placeObj.getString("postcode"));
                }
                if (placeObj.has("country")) {
                    placeData.setCountry(
                            placeObj.getString("country"));
                }
                if (placeObj.has("category")) {
                    placeData.setId(placeObj.getString("category").hashCode());
                }
                if (placeObj.has("placeCategory")) {
                    // A placeCategory without "name" throws JSONException.
                    String name = placeObj.getJSONObject("placeCategory").getString("name");
                    // String.hashCode is fixed for a given string, so the same category name gives
                    // the same id on every run; the id may be negative.
                    placeData.setId(name.hashCode());
                }

                if (placeObj.has("isRecent")
                        && placeObj.getBoolean("isRecent") == true) {
                    placeData.setRecent(true);
                }
                if (placeObj.has("isFavourite")
                        && placeObj.getBoolean("isFavourite") == true) {
                    placeData.setIsFavourite(true);
                }
                if (placeObj.has("isHome")
                        && placeObj.getBoolean("isHome") == true) {
                    context.getResources().getString(R.string.b_s_home);
                }
                if (placeObj.has("latitude")) {
                    placeData.setLatitude(
                            placeObj.getDouble("latitude"));
                }
                if (placeObj.has("longitude")) {
                    placeData.setLongitude(
                            placeObj.getDouble("longitude"));
                }
                if (placeObj.has("distance")) {
                    placeData.setDistance(
                            placeObj.getDouble("distance"));
                }

                // Every parsed place goes into the first category. With a non-empty list passed
                // in, that is whatever category is already at index 0.
                if (result.size() == 0) {
                    // Placeholder category with id 0 and an empty name, created only on the first
                    // place.
                    result.add(new PlaceCategoryData(0, ""));
                }
                result.get(0).addPlace(placeData);
            }
        }
        return result;
    }    
}
