/*
 * Holds one address with its coordinates, ids and flags, builds display strings from whichever
 * address parts are non-empty, and checks whether enough parts are present to use the place.
 * Static helpers turn geocoder Address objects, search-result fields, backend place lists and
 * postcode lookup JSON into strings or new PlaceData lists. Instances travel between components as
 * Parcels, and the Parcel constructor must read fields in exactly the order writeToParcel writes
 * them. A flat JSON string form covers only the address parts and coordinates. Equality, hashing
 * and toString all use the getFullAddress text, so two places with the same address text match
 * whatever their coordinates.
 */
package com.mellabex.driverslibrary.data;

import android.content.Context;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.driverslibrary.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable record with plain setters and no checks, so any string part may be null or empty; every
 * address builder and check below treats null and empty the same way.
 */
public class PlaceData implements Parcelable {

	private int mId;
	private String mName;
    private String mBuildingDetails;
    private String mPOI;
	private String mStreet;
	private String mStreetNumber;
	private String mCity;
	private String mCountry;
	private String mCountryFullName;
	private String mPostcode;
	/**
	 * Boxed Doubles, so setLatitude or setLongitude can store null; the default constructor starts
	 * both at 0.0.
	 */
	private Double mLatitude; 
	private Double mLongitude;
	
	/**
	 * Starts as an empty string rather than null, and mType starts at -1, so unset values differ
	 * from the int and null defaults of the other fields.
	 */
	private String mPlaceTypes = "";
	private int mType = -1;
	
    /**
     * These three flags and isFavourite travel through the Parcel packed into one boolean array
     * rather than as separate values.
     */
    private boolean mIsRecent;
    private boolean mIsGoogleSearchResult = false;
    private boolean mIsSimpleGeoSearchResult;
    
    /**
     * Both ids stay 0 unless set.
     */
    private int mPlaceId;
    private int mLocationId;
    
    private boolean isFavourite = false;
    /**
     * Filled only by setDistance, for example from the "distance" key in processBackendApiResults;
     * otherwise 0.0.
     */
    private double distance;
    
    private String googlePlaceId;
    
    //This value should only be used when the PlaceData is for a specific destination, otherwise it stays 0
    private int timeOfJourneryIfDestination;

	/**
	 * Separator the API helpers split full address strings on, such as "12 High St, Leeds, LS1"
	 * into three parts.
	 */
	private static final String SEP = ", ";

    /**
     * Coordinates start at 0.0 so getLatitude and getLongitude return numbers, not null, until
     * they are set; every other field keeps its Java default.
     */
    public PlaceData() {
        mLatitude = 0.0;
        mLongitude = 0.0;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; a new field must be added at the
     * same position in both methods, or every later value is read from the wrong place.
     */
    public PlaceData(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mBuildingDetails = in.readString();
        mPOI = in.readString();
        mStreetNumber = in.readString();
        mStreet = in.readString();
        mCity = in.readString();
        mPostcode = in.readString();
        mCountry = in.readString();
        mCountryFullName = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mType = in.readInt();
        mPlaceId = in.readInt();
        mLocationId = in.readInt();
        mPlaceTypes = in.readString();
        // The array length must equal the four booleans written, because the Parcel checks the
        // stored length against this array when reading it.
        boolean[] booleans = new boolean[4]; //add new booleans here
        in.readBooleanArray(booleans);
        mIsRecent = booleans[0];
        mIsGoogleSearchResult = booleans[1];
        mIsSimpleGeoSearchResult = booleans[2];
        isFavourite = booleans[3];
        // These last three values follow the boolean array, matching their position in
        // writeToParcel.
        distance = in.readDouble();
        timeOfJourneryIfDestination = in.readInt();
        googlePlaceId = in.readString();
    }

	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getStreet() {
		return mStreet;
	}
	public void setStreet(String street) {
		this.mStreet = street;
	}
	
	public String getStreetNumber() {
		return mStreetNumber;
	}
	public void setStreetNumber(String streetNumber) {
		this.mStreetNumber = streetNumber;
	}
	
	public String getCity() {
		return mCity;
	}
	public void setCity(String city) {
		this.mCity = city;
	}
	
	public String getCountry() {
		return mCountry;
	}
	public void setCountry(String country) {
		this.mCountry = country;
	}
	public String getCountryFullName() {
		return mCountryFullName;
	}
	public void setCountryFullName(String countryFullName) {
		this.mCountryFullName = countryFullName;
	}
	
	public String getPostcode() {
		return mPostcode;
	}
	public void setPostcode(String postalCode) {
		this.mPostcode = postalCode;
	}
	
	/**
	 * Returns null if setLatitude(null) was called; isAtSameLocationAsPlace checks for that before
	 * using the value.
	 */
	public Double getLatitude() {
		return mLatitude;
	}
	public void setLatitude(Double latitude) {
		this.mLatitude = latitude;
	}
	
	public Double getLongitude() {
		return mLongitude;
	}
	public void setLongitude(Double longitude) {
		this.mLongitude = longitude;
	}

    public boolean isRecent() { return mIsRecent; }
    public void setRecent(boolean isRecent) { this.mIsRecent = isRecent; }
    
    public boolean isGoogleSearchResult() { return mIsGoogleSearchResult; }
    public void setGoogleSearchResult(boolean isGoogleSearchResult) { this.mIsGoogleSearchResult = isGoogleSearchResult; }
    
    public boolean isSimpleGeoSearchResult() { return mIsSimpleGeoSearchResult; }
    public void setSimpleGeoSearchResult(boolean isSimpleGeoSearchResult) { this.mIsSimpleGeoSearchResult = isSimpleGeoSearchResult; }

	public int getType() {
		return mType;
	}
	
	public void setType(int type) {
		this.mType = type;
	}
	
	public String getPlaceTypes() {
		return mPlaceTypes;
	}
	
	public void setPlaceTypes(String placeTypes) {
		this.mPlaceTypes = placeTypes;
	}

    public String getBuildingDetails() {
        return mBuildingDetails;
    }

    public void setBuildingDetails(String buildingDetails) {
        this.mBuildingDetails = buildingDetails;
    }

    public String getPOI() {
        return mPOI;
    }

    public void setPOI(String POI) {
        this.mPOI = POI;
    }
	
    public int getPlaceId() {
        return mPlaceId;
    }

    public void setPlaceId(int placeId) {
        this.mPlaceId = placeId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public void setLocationId(int locationId) {
        this.mLocationId = locationId;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getGooglePlaceId() {
        return googlePlaceId;
    }

    public void setGooglePlaceId(String googlePlaceId) {
        this.googlePlaceId = googlePlaceId;
    }
    
    public int getTimeOfJourneryIfDestination() {
		return timeOfJourneryIfDestination;
	}
    
    public void setTimeOfJourneryIfDestination(int timeOfJourneryIfDestination) {
		this.timeOfJourneryIfDestination = timeOfJourneryIfDestination;
	}

    /**
     * Each non-empty part carries its own trailing separator: a comma after POI, building details,
     * street and city, a space after the street number, and nothing after the postcode. For number
     * "12", street "High St", city "Leeds", postcode "LS1" and no POI or building details, the
     * result is "12 High St, Leeds, LS1". With no postcode the text ends in the city's ", ".
     */
    public String getFullAddress() {
    	
    	String address = new StringBuilder()
		.append((mPOI==null || mPOI.length()<=0)?"":mPOI + ", ")
        .append((mBuildingDetails==null || mBuildingDetails.length()<=0)?"":mBuildingDetails + ", ")
		.append((mStreetNumber==null || mStreetNumber.length()<=0)?"":mStreetNumber + " ")
		.append((mStreet==null || mStreet.length()<=0)?"":mStreet + ", ")
		.append((mCity==null || mCity.length()<=0)?"":mCity + ", ")
		.append((mPostcode==null || mPostcode.length()<=0)?"":mPostcode)
		.toString();
    	
    	return address;
    }
    
    /**
     * Same pattern as getFullAddress, but it stops at the street, so the city and postcode never
     * appear.
     */
    public String getFullAddressWithoutPostcodeAndCity() {
    	
    	String address = new StringBuilder()
		.append((mPOI==null || mPOI.length()<=0)?"":mPOI + ", ")
        .append((mBuildingDetails==null || mBuildingDetails.length()<=0)?"":mBuildingDetails + ", ")
		.append((mStreetNumber==null || mStreetNumber.length()<=0)?"":mStreetNumber + " ")
		.append((mStreet==null || mStreet.length()<=0)?"":mStreet)
		.toString();
    	
    	// When only building details or a POI come before an empty street number and street, the
    	// text ends in ", ". The last two characters are cut so that building details "Flat 2"
    	// alone give "Flat 2". The length test keeps substring from going negative.
    	if (mBuildingDetails!=null && mBuildingDetails.length()>0 && 
        		(mStreetNumber==null || mStreetNumber.length()==0) && (mStreet==null || mStreet.length()==0) && address.length() > 2) {
        	address = address.substring(0, address.length()-2);
        } else if (mPOI!=null && mPOI.length()>0 && 
    			(mStreetNumber==null || mStreetNumber.length()==0) && (mStreet==null || mStreet.length()==0) && address.length() > 2) {
    		address = address.substring(0, address.length()-2);
    	}
    	
    	return address;
    }
    
    /**
     * Leaves out building details and street number but keeps POI, street, city and postcode, each
     * joined with ", ".
     */
    public String getFullAddressWithoutRefineDetails() {
    	
    	String address = new StringBuilder()
		.append((mPOI==null || mPOI.length()<=0)?"":mPOI + ", ")
		.append((mStreet==null || mStreet.length()<=0)?"":mStreet + ", ")
		.append((mCity==null || mCity.length()<=0)?"":mCity + ", ")
		.append((mPostcode==null || mPostcode.length()<=0)?"":mPostcode)
		.toString();
    	
    	return address;
    }
    
    /**
     * Street, city and postcode only. An empty postcode leaves a trailing ", ".
     */
    public String getAddressStreetCityPostcode() {
    	
    	String address = new StringBuilder()
		.append((mStreet==null || mStreet.length()<=0)?"":mStreet + ", ")
		.append((mCity==null || mCity.length()<=0)?"":mCity + ", ")
		.append((mPostcode==null || mPostcode.length()<=0)?"":mPostcode)
		.toString();
    	
    	return address;
    }
    
    /**
     * For city "Leeds" and postcode "LS1" this gives "Leeds, LS1"; with only a city it gives
     * "Leeds, ".
     */
    public String getAddressCityPostcode() {
    	
    	String address = new StringBuilder()
		.append((mCity==null || mCity.length()<=0)?"":mCity + ", ")
		.append((mPostcode==null || mPostcode.length()<=0)?"":mPostcode)
		.toString();
    	
    	return address;
    }
    
    /**
     * First display line, used together with getFullAddressLine2. Building details take priority
     * and are followed by number and street: "Unit 4" with street "Mill Lane" gives "Unit 4, Mill
     * Lane". A POI alone is returned unchanged. With neither, the line is just "number street".
     */
    public String getFullAddressLine1() {
    	
    	if ((mBuildingDetails!=null && !mBuildingDetails.equals("")) || (mPOI!=null && !mPOI.equals(""))) {
    		if (mBuildingDetails!=null && !mBuildingDetails.equals("")) {
    			return new StringBuilder()
    			.append(mBuildingDetails + ", ")
				.append((mStreetNumber==null || mStreetNumber.length()<=0)?"":mStreetNumber + " ")
				.append((mStreet==null || mStreet.length()<=0)?"":mStreet)
				.toString();
    		} else {
    			return mPOI;
    		}
    	} else {
        	
        	return new StringBuilder()
			.append((mStreetNumber==null || mStreetNumber.length()<=0)?"":mStreetNumber + " ")
			.append((mStreet==null || mStreet.length()<=0)?"":mStreet)
			.toString();
    	}
    }

    /**
     * Second display line. If building details or a POI are set, the street is repeated here with
     * city and postcode, for example "4 Mill Lane, Leeds, LS1". Otherwise line one already holds
     * the street, so only "city, postcode" is returned.
     */
    public String getFullAddressLine2() {
        	
        if (((mBuildingDetails!=null && !mBuildingDetails.equals("")) || (mPOI!=null && !mPOI.equals("")))) {
        	return new StringBuilder()
        	.append((mStreetNumber==null || mStreetNumber.length()<=0)?"":mStreetNumber + " ")
        	.append((mStreet==null || mStreet.length()<=0)?"":mStreet + ", ")
        	.append((mCity==null || mCity.length()<=0)?"":mCity + ", ")
        	.append((mPostcode==null || mPostcode.length()<=0)?"":mPostcode)
        	.toString();
        } else {
        	return new StringBuilder()
        	.append((mCity==null || mCity.length()<=0)?"":mCity + ", ")
        	.append((mPostcode==null || mPostcode.length()<=0)?"":mPostcode)
        	.toString();
        }
    }

    /**
     * Needs a non-empty city and postcode in every case, plus one of three combinations: a street
     * with either building details or a street number, a POI, or building details. A street, city
     * and postcode with no number, building details or POI return false.
     */
    public boolean isComplete(Context context) {
		if (mStreet!=null && mStreet.length()>0 && mCity!=null && mCity.length()>0 && mPostcode!=null && mPostcode.length()>0) {
    		if ((mBuildingDetails!=null && mBuildingDetails.length()>0) ||
					(mStreetNumber!=null && mStreetNumber.length()>0)) {
	        	return true;
	        }
    	}
		
		if ((mPOI!=null && mPOI.length()>0 && mCity!=null && mCity.length()>0 && mPostcode!=null && mPostcode.length()>0)) {
    		return true;
    	}
		
		return (mBuildingDetails!=null && mBuildingDetails.length()>0 && mCity!=null && mCity.length()>0 && mPostcode!=null && mPostcode.length()>0);
    }

    /**
     * Looser than isComplete: any non-empty POI is enough on its own. Otherwise it needs a street,
     * or building details, together with both a city and a postcode.
     */
    public boolean isValid(Context context) {
    	
    	if (mPOI!=null && mPOI.length()>0) {
    		return true;
    	}
		
    	if (mStreet!=null && mStreet.length()>0 && mCity!=null && mCity.length()>0 && mPostcode!=null && mPostcode.length()>0) {
        	return true;
    	} 
    	
    	if (mBuildingDetails!=null && mBuildingDetails.length()>0 && mCity!=null && mCity.length()>0 && mPostcode!=null && mPostcode.length()>0){
    		return true;
    	}
    	
    	return (mPOI!=null && mPOI.length()>0 && mCity!=null && mCity.length()>0 && mPostcode!=null && mPostcode.length()>0);
    }
    
    /**
     * Looks only at city and postcode, so a place holding just a street or a POI still counts as
     * empty.
     */
    public boolean isEmpty() {
       	return ((mCity==null || mCity.length()==0) && (mPostcode==null || mPostcode.length() == 0));
    }
    
    //<editor-fold desc="Google Places Helper Methods">
	//----------------------------------------------------------------------------------------
    
    public static String getCityDetailsFromGeocodeAddress(Address address) {
		String cityDetails = "";
		
		//This is normally AddressLine[1] - Thoroughtfare (street) is normally AddressLine[0]
		//Use this to find city details
		if (address.getMaxAddressLineIndex() > 2) {
			if (address.getThoroughfare()!=null) {
				if (!address.getAddressLine(1).contains(address.getThoroughfare()) && !address.getThoroughfare().contains(address.getAddressLine(1))) {
					cityDetails = address.getAddressLine(1) + ", ";
				}
			} else {
				cityDetails = address.getAddressLine(1) + ", ";
			}
		}
		
		// Containment is tested both ways, so if either name holds the other, only the locality is
		// added.
		if (address.getSubAdminArea()!=null && address.getLocality()!=null) {

			if (!address.getSubAdminArea().contains(address.getLocality()) && !address.getLocality().contains(address.getSubAdminArea())) {
				cityDetails += address.getLocality() + ", " + address.getSubAdminArea() + ", "; //this is city or small town
			} else {
				cityDetails += address.getLocality() + ", "; //this is city or small town
			}
		} else if (address.getLocality() != null) {
			cityDetails += address.getLocality()  + ", ";
		} else if (address.getSubAdminArea() != null) {
			cityDetails += address.getSubAdminArea()  + ", ";
		}

		// The admin area is added alone when there is no locality, and skipped when it overlaps
		// the locality.
		if (address.getLocality() != null && address.getAdminArea() != null) {

			if (!address.getAdminArea().contains(address.getLocality()) && !address.getLocality().contains(address.getAdminArea())) {
				cityDetails += address.getAdminArea() + ", ";
			}
		} else if (address.getAdminArea()!=null) { //this is region or county therefore optional
			cityDetails += address.getAdminArea() + ", ";
		}

		// Every piece ends with ", ", so cutting at the last comma removes the final separator; an
		// empty result has no comma and stays "".
		if (cityDetails.contains(",")) {
			cityDetails = cityDetails.substring(0, cityDetails.lastIndexOf(','));
		}
		
		return cityDetails;
	}
	
	
	public static String getAddressDetailsFromGeocodeAddress(Address address) {
		String addressDetails = "";

		if (address.getThoroughfare()!=null) {
			if (address.getAddressLine(0)!=null && !address.getAddressLine(0).contains(address.getThoroughfare())) {
				addressDetails = address.getAddressLine(0);
			}
		}
		
		return addressDetails;
	}
	
	
	/**
	 * With thoroughfare "High St" and feature name "12", neither contains the other, so the result
	 * is "12 High St". A feature name "High St" gives just "High St", and a missing thoroughfare
	 * gives "".
	 */
	public static String getStreetDetailsFromGeocodeAddress(Address address) {
		
		String streetDetails = "";
		
		if (address.getThoroughfare()!=null) {
			if (address.getFeatureName()!=null && !address.getFeatureName().contains(address.getThoroughfare())
					&& !address.getThoroughfare().contains(address.getFeatureName())) {
				streetDetails = address.getFeatureName() + " " + address.getThoroughfare();
			} else {
				streetDetails = address.getThoroughfare();
			}
		}
		
		return streetDetails;
	}


	/**
	 * Returns feature_name when it is non-empty, else name when non-empty, else "".
	 */
	public static String getAddressDetailsFromGoogleAPI(String fullAddress, String feature_name, String name) {
		
		// fullAddress is split before any test, so a null fullAddress throws even when
		// feature_name is set.
		String streetNumberLine1 = fullAddress.split(SEP)[0];
		
		if (feature_name!=null && !feature_name.equals("")) {
			return feature_name;
		} else if (name!=null && !name.equals("")) {
			return name;
		} else {
			//Check if the place POI is at streetNumberLine1
			if (feature_name!=null && !feature_name.equals("") && streetNumberLine1!=null && !streetNumberLine1.equals("")) {
				if (streetNumberLine1.contains(feature_name)) {
					return streetNumberLine1;
				}
			}
		}
		
		return "";
	}


	/**
	 * Picks the first non-empty value in this order: postal_town, locality, country,
	 * administrative_area_level_2. Only if all of them are empty does it fall back to the address
	 * text.
	 */
	public static String getCityFromGoogleAPI(String fullAddress, String administrative_area_level_3, String administrative_area_level_2, String administrative_area_level_1, String postal_town, String locality, String country) {
		
		String city = "";
		
		if (postal_town!=null && !postal_town.equals("")) {
			city = postal_town;
		} else if (locality!=null && !locality.equals("")) {
			city = locality;
		} else if (country!=null && !country.equals("")) {
			city = country;
		} else if (administrative_area_level_2!=null && !administrative_area_level_2.equals("")) {
			city = administrative_area_level_2;
		}
		
		if (city.length() > 0) {
			return city;
		} else {
			//Split the fullAddress and return its last part
			String[] addressSplit = fullAddress.split(SEP);
			if (addressSplit.length > 3) 
				return addressSplit[addressSplit.length-1];
		}
		return "";
	}

	
	/**
	 * Reads the "places" value as text, parses it into an array, and turns each element into a
	 * PlaceData, copying each key that is present. A "places" value that cannot be read as a
	 * string returns the empty list. Malformed array text or elements throw JSONException to the
	 * caller. With no "places" key the list is empty.
	 */
	public static List<PlaceData> processBackendApiResults(JSONObject googleAPIResults) throws JSONException {

		List<PlaceData> foundPlaces = new ArrayList<PlaceData>();

		//----------------------------------------------------------------------------------------
		if (googleAPIResults.has("places")) {
			String placesJson = null;
			try {
				placesJson = googleAPIResults.getString("places");
			} catch (Exception e) {
                Logger.LOG("UbiC/PlaceData", "processGoogleAPIResults: 0 results");
				return foundPlaces;
			}

			JSONArray results = new JSONArray(placesJson);

			// Keys missing from an element leave the defaults, so a place without latitude or
			// longitude keeps 0.0.
			for (int i=0; i<results.length(); i++) {
				
                PlaceData place = new PlaceData();
                JSONObject jsonPlace = results.getJSONObject(i);

				if (jsonPlace.has("poi")) {
					place.setPOI(jsonPlace.getString("poi"));
				}
				if (jsonPlace.has("addressDetails")) {
					place.setBuildingDetails(jsonPlace.getString("addressDetails"));

				}
				if (jsonPlace.has("streetNumber")) {
					place.setStreetNumber(jsonPlace.getString("streetNumber"));

				}
				if (jsonPlace.has("street")) {
					place.setStreet(jsonPlace.getString("street"));

				}
				if (jsonPlace.has("postcode")) {
					place.setPostcode(jsonPlace.getString("postcode"));

				}
				if (jsonPlace.has("city")) {
					place.setCity(jsonPlace.getString("city"));
				}
				if (jsonPlace.has("country")) {
					place.setCountry(jsonPlace.getString("country"));
				}
				if (jsonPlace.has("latitude")) {
					place.setLatitude(jsonPlace.getDouble("latitude"));
				}
				if (jsonPlace.has("longitude")) {
					place.setLongitude(jsonPlace.getDouble("longitude"));
				}
                if (jsonPlace.has("distance")) {
                    place.setDistance(jsonPlace.getDouble("distance"));
                }
				
				// Every place built here is flagged as a search result, whichever keys were
				// present.
				place.setGoogleSearchResult(true);
				
				foundPlaces.add(place);
				
			}
		}
		
		//----------------------------------------------------------------------------------------
		
		return foundPlaces;
	}

	/**
	 * Builds one PlaceData per entry in data.premise_data. All of them share the street from
	 * "address_1", the city from "town", the same postcode and a fixed country. A missing "ok"
	 * key, ok false, a missing "data" or a missing "premise_data" each give an empty list.
	 */
	public static List<PlaceData> processPostcodeAPIResults(JSONObject postcodeAPIResults) throws JSONException {
		List<PlaceData> foundAddresses = new ArrayList<PlaceData>();

		//----------------------------------------------------------------------------------------
		if (postcodeAPIResults.has("ok")) {
			// getBoolean throws JSONException if "ok" is not a boolean or a "true"/"false" string,
			// and the exception reaches the caller.
			Boolean ok = postcodeAPIResults.getBoolean("ok");

			if (ok && postcodeAPIResults.has("data")) {

				JSONObject data = new JSONObject(postcodeAPIResults.getString("data"));

				String lineOne = null;
				String lineThree = null;
				String postcode = null;

				if (data.has("address_1")) {
					lineOne = data.getString("address_1");
				}
				if (data.has("town")) {
					lineThree = data.getString("town");
				}
				if (data.has("postcode")) {
					postcode = data.getString("postcode");
				}

				if (data.has("premise_data")) {
					JSONArray premiseData = new JSONArray(data.getString("premise_data"));

					for (int j=0; j<premiseData.length(); j++) {
						JSONObject jsonPlace = premiseData.getJSONObject(j);

						String buildingDetails = null;
						String buildingNumber = null;

						// The organisation and building name are trimmed and joined: org "Acme
						// Ltd" with building "Unit 3" gives "Acme Ltd, Unit 3", and a building
						// alone gives "Unit 3".
						if (jsonPlace.has("org")) {
							buildingDetails = jsonPlace.getString("org").trim();
						}

						if (jsonPlace.has("building")) {
							if (buildingDetails!=null && !buildingDetails.equals("")) {
								buildingDetails += ", " + jsonPlace.getString("building").trim();
							} else {
								buildingDetails = jsonPlace.getString("building").trim();
							}
						}

						if (jsonPlace.has("number")) {
							buildingNumber = jsonPlace.getString("number");
						}

						// ... OK, time to put it together
						PlaceData addressFromPostcode = new PlaceData();

						// Empty building details are not stored, so the field stays null, which
						// the address builders treat as absent.
						if (buildingDetails!=null && !buildingDetails.equals("")) {
							addressFromPostcode.setBuildingDetails(buildingDetails);
						}
						addressFromPostcode.setCity(lineThree);
						addressFromPostcode.setCountry("United Kingdom");
						addressFromPostcode.setPostcode(postcode);
						addressFromPostcode.setStreet(lineOne);
						addressFromPostcode.setStreetNumber(buildingNumber);
						addressFromPostcode.setGoogleSearchResult(true);


						// Push to the list
						foundAddresses.add(addressFromPostcode);

					}
				}
			}
		}
		else {
			// Logged only when the "ok" key is absent; ok false returns the empty list with no
			// log.
			Log.d("DEBUG", "No postcode results found");
		}
		//----------------------------------------------------------------------------------------

		return foundAddresses;
	}
		
    //----------------------------------------------------------------------------------------
    //</editor-fold>

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor field for field, because Parcels carry no
        // field names.
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mBuildingDetails);
        dest.writeString(mPOI);
        dest.writeString(mStreetNumber);
        dest.writeString(mStreet);
        dest.writeString(mCity);
        dest.writeString(mPostcode);
        dest.writeString(mCountry);
        dest.writeString(mCountryFullName);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mType);
        dest.writeInt(mPlaceId);
        dest.writeInt(mLocationId);
        dest.writeString(mPlaceTypes);
        // Packed as one array in the order the constructor unpacks it (recent, search result,
        // simple-geo result, favourite); a new flag must be appended at the same index on both
        // sides.
        dest.writeBooleanArray(new boolean[]{ 
                        mIsRecent,
                        mIsGoogleSearchResult,
                        mIsSimpleGeoSearchResult,
                        isFavourite //add new booleans here
        });
        dest.writeDouble(distance);
        dest.writeInt(timeOfJourneryIfDestination);
        dest.writeString(googlePlaceId);
	}

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }
    
    /**
     * Parcelable requires this static CREATOR; it rebuilds instances through the Parcel
     * constructor and makes typed arrays.
     */
    public static final Parcelable.Creator<PlaceData> CREATOR = new Parcelable.Creator<PlaceData>() {
        @Override
        public PlaceData createFromParcel(Parcel in) {
            return new PlaceData(in);
        }

        @Override
        public PlaceData[] newArray(int size) {
            return new PlaceData[size];
        }

    };
    
    /**
     * A null place, or one with a null latitude or longitude, returns false; otherwise the
     * coordinates are compared as in isAtCoordinate.
     */
    public boolean isAtSameLocationAsPlace(PlaceData place) {
    	if (place==null || place.getLatitude()==null || place.getLongitude()==null)
    		return false;
    	else 
    		return isAtCoordinate(new LatLng(place.getLatitude(), place.getLongitude()));
    }

    public boolean isAtCoordinate(LatLng position){
    	
    	if (position==null)
    		return false;
    	
    	// Each axis must differ by less than 0.000001 degrees: 51.5000001 against 51.5 differs by
    	// 0.0000001, so it counts as the same.
    	boolean sameLat = Math.abs(position.latitude - mLatitude) < 0.000001;
        boolean sameLng = Math.abs(position.longitude - mLongitude) < 0.000001;
    	
        return (sameLat && sameLng);
    }
    
    // Method to check if two addresses are the same
    @Override
    public boolean equals(Object aThat) {
    	
    	// Only getFullAddress text is compared, ignoring case, so ids, coordinates, flags and name
    	// play no part. Two places "12 High St, Leeds" at different coordinates are equal.
    	// Anything not a PlaceData, including null, is unequal.
    	boolean sameLocation = false;
    	
    	if (aThat!=null && aThat instanceof PlaceData) {
    		
    		String compAddress = ((PlaceData) aThat).getFullAddress();

    		sameLocation = this.getFullAddress().equalsIgnoreCase(compAddress);
    	}
    	
    	return sameLocation;
    	    	
    }

    // Equal places, by equals above, give the same hash.
    @Override
    public int hashCode() {
    	// Folding to upper case and then lower case brings strings that equalsIgnoreCase matches,
    	// which compares per character in both cases, to the same text before hashing. Locale.ROOT
    	// keeps the result independent of the device language.
    	return getFullAddress().toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * Writes the seven address parts and the two coordinates under "place_" keys that
     * createFromJSONString reads back; ids, name, types, flags and distance are not included. On
     * JSONException it logs the error and returns "".
     */
    public String toJSONString() {
    	
    	try {
            JSONObject jObjPlace = new JSONObject();
            
            // Android's JSONObject.put drops the key for a null value, so those keys are left out.
            jObjPlace.put("place_postcode", getPostcode());
            jObjPlace.put("place_city", getCity());
            jObjPlace.put("place_country", getCountry());
            jObjPlace.put("place_poi", getPOI());
            jObjPlace.put("place_building_details", getBuildingDetails());
            jObjPlace.put("place_street", getStreet());
            jObjPlace.put("place_street_number", getStreetNumber());
            jObjPlace.put("place_latitude", getLatitude());
            jObjPlace.put("place_longitude", getLongitude());

    		return jObjPlace.toString();

    	} catch (JSONException e) {
    		Logger.LOG_E("PlaceData: toJSONString", e);	
    	}

		return "";
    }

	/**
	 * Fills this existing object rather than making a new one: only keys that are present
	 * overwrite fields, and missing keys leave current values. Malformed text fails in the
	 * JSONObject constructor before any field changes, but a bad value mid-way leaves the fields
	 * already set.
	 */
	public void createFromJSONString(String placeJSONString){

		try {
			JSONObject jObjPlace = new JSONObject(placeJSONString);

			if (jObjPlace.has("place_latitude")) {
                setLatitude(jObjPlace.getDouble("place_latitude"));
			}

			if (jObjPlace.has("place_longitude")) {
                setLongitude(jObjPlace.getDouble("place_longitude"));
			}

			if (jObjPlace.has("place_postcode")) {
				setPostcode(jObjPlace.getString("place_postcode"));
			}

			if (jObjPlace.has("place_city")) {
				setCity(jObjPlace.getString("place_city"));
			}

			if (jObjPlace.has("place_country")) {
				setCountry(jObjPlace.getString("place_country"));
			}

			if (jObjPlace.has("place_poi")) {
				setPOI(jObjPlace.getString("place_poi"));
			}

			if (jObjPlace.has("place_building_details")) {
				// The "" + prefix keeps the stored value a String built from the JSON text.
				setBuildingDetails("" + jObjPlace.getString("place_building_details"));
			}

			if (jObjPlace.has("place_street")) {
				setStreet("" + jObjPlace.getString("place_street"));
			}

			if (jObjPlace.has("place_street_number")) {
				setStreetNumber("" + jObjPlace.getString("place_street_number"));
			}


		} catch (JSONException e) {
			Logger.LOG_E("PlaceData: toJSONString", e);
		}
	}
    
    @Override
    public String toString(){
    	// Returns the same text equals and hashCode use, so two places that print the same,
    	// ignoring case, are equal.
    	return this.getFullAddress();
    }

}
