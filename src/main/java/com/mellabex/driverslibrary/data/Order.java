/*
 * Holds one booking for a driver: pickup and drop-off addresses and coordinates, customer details,
 * luggage, price and chosen ride options. fromJson fills it from a server JSON object and hands
 * the origin and destination sub-objects to setFrom and setTo. The formatted-address and price
 * getters then build display text from those fields. The same object moves between Android
 * components through the Parcelable methods, whose write and read order must match. It is also
 * stored as Gson JSON in shared preferences under two separate keys, one for the current order and
 * one for a newly offered order.
 */
package com.mellabex.driverslibrary.data;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.CommonUtils;
import com.mellabex.driverslibrary.utils.CurrencyUtils;
import com.mellabex.driverslibrary.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Parcelable {
    /**
     * Order id from the JSON id key, and the first value written to the parcel.
     */
    private int mId;
    /**
     * Taken from driver.id in fromJson; stays 0 when the driver key is absent or holds JSON null.
     */
    private int mDriverId;
    /**
     * setStatus derives this from the status and sets it true only for status 2. The parcel and
     * Gson paths restore it separately from mStatus.
     */
    private boolean mCurrent;

    /**
     * Free-text building details for each end; getFormattedAddress places them after the POI and
     * before the street line.
     */
    private String mDestinationAddressDetails;
    private String mOriginAddressDetails;

    private String mFromPOI;
    private String mToPOI;
    /**
     * Street line built by setFrom and setTo from streetNumber and then address, joined by a
     * space. For example, 12 and High St give 12 High St.
     */
    private String mFromAddress;
    private String mToAddress;
    private String mFromCity;
    private String mToCity;
    private String mFromPostcode;
    private String mToPostcode;

    private double mFromLat;
    private double mFromLong;
    private double mToLat;
    private double mToLong;
    /**
     * Journey distance as read from JSON; getDistanceMiles treats it as kilometres.
     */
    private double mDistance;
    private int mStatus;

    private String mCustomerFirstName;
    private String mCustomerLastName;
    private String mCustomerPhone;

    /**
     * Pickup date and time parsed from a yyyy-MM-dd HH:mm:ss string in fromJson; null until a date
     * key is seen.
     */
    private Date mDate;

    private int mPassengers;
    private int mSmallLug;
    private int mLargeLug;
    private String mComments;
    private String mFlightNumber;
    private double mPrice;
    /**
     * Defaults to false, so getFormattedPrice shows a dash unless the JSON sets showPrice to true.
     * Gson saves it under this field name.
     */
    private boolean showPrice;
    private String mCurrency;
    private String mPaymentType;

    private int mJourneyTime;
    /**
     * Starts at 0 and changes only through its setter; fromJson never writes it.
     */
    private int mLastDriverStatusForOrder = 0;

    /**
     * Like mLastDriverStatusForOrder, this is filled only by its setter and not by fromJson.
     */
    private String mNotifRef;
    private boolean mIsNext;

    private MeteredPricing mMeteredPricing;
    private String mFareType;
    private MessagingContact mMessagingContact;

    /**
     * fromJson fills these from the options.bookingOption array by matching each entry's name.
     */
    private String mSelectedRadioStation;
    private String mSelectedTemperature;


    public Order() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public boolean isCurrent() {
        return mCurrent;
    }

    public void setCurrent(boolean current) {
        mCurrent = current;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public String getFromPOI() {
        return mFromPOI;
    }

    public void setFromPOI(String fromPOI) {
        mFromPOI = fromPOI;
    }

    public String getToPOI() {
        return mToPOI;
    }

    public void setToPOI(String toPOI) {
        mToPOI = toPOI;
    }

    public String getFromAddress() {
        return mFromAddress;
    }

    public void setFromAddress(String fromAddress) {
        mFromAddress = fromAddress;
    }

    public String getToAddress() {
        return mToAddress;
    }

    public void setToAddress(String toAddress) {
        mToAddress = toAddress;
    }

    public String getFromCity() {
        return mFromCity;
    }

    public void setFromCity(String fromCity) {
        mFromCity = fromCity;
    }

    public String getToCity() {
        return mToCity;
    }

    public void setToCity(String toCity) {
        mToCity = toCity;
    }

    public String getFromPostcode() {
        return mFromPostcode;
    }

    public void setFromPostcode(String fromPostcode) {
        mFromPostcode = fromPostcode;
    }

    public String getToPostcode() {
        return mToPostcode;
    }

    public void setToPostcode(String toPostcode) {
        mToPostcode = toPostcode;
    }

    public String getFormattedFromAddress() {
        return getFormattedAddress(mFromPOI, mFromAddress, mFromCity, mFromPostcode, mOriginAddressDetails);
    }

    public String getFormattedToAddress() {
        return getFormattedAddress(mToPOI, mToAddress, mToCity, mToPostcode, mDestinationAddressDetails);
    }

    /**
     * Joins the non-empty parts in the order POI, building details, street line, city, postcode.
     * It skips the address, city or postcode when that text already appears somewhere in the
     * result. For example, no POI, details Flat 3, address 5 High St, city Leeds and postcode LS1
     * 4AB give Flat 3 5 High St, Leeds LS1 4AB after the final trim. All-null or empty parts give
     * an empty string.
     */
    private String getFormattedAddress(String poi, String address, String city, String postcode, String buildingDetails) {
        String formattedAddress = "";
        // The POI is followed by a space, which the final trim removes if nothing comes after it.
        if (poi != null && !poi.equals("") && !"".contains(poi))
            formattedAddress += poi + " ";
        // When a POI came first the details follow a comma; otherwise their leading space is
        // trimmed off at the end.
        if (buildingDetails != null && !buildingDetails.equals("")) {
            if (!formattedAddress.equals(""))
                formattedAddress += ", " + buildingDetails;
            else
                formattedAddress += " " + buildingDetails;
        }
        if (address != null && !address.equals("") && !formattedAddress.contains(address))
            formattedAddress += " " + address;
        // The contains checks are substring matches, so a city of Leeds is left out when the
        // street line already holds Leeds.
        if (city != null && !city.equals("") && !formattedAddress.contains(city))
            formattedAddress += ", " + city;
        if (postcode != null && !postcode.equals("") && !formattedAddress.contains(postcode))
            formattedAddress += " " + postcode;
        formattedAddress = formattedAddress.trim();
        return formattedAddress;
    }

    public double getFromLat() {
        return mFromLat;
    }

    public void setFromLat(double fromLat) {
        mFromLat = fromLat;
    }

    public double getFromLong() {
        return mFromLong;
    }

    public void setFromLong(double fromLong) {
        mFromLong = fromLong;
    }

    public double getToLat() {
        return mToLat;
    }

    public void setToLat(double toLat) {
        mToLat = toLat;
    }

    public double getToLong() {
        return mToLong;
    }

    public void setToLong(double toLong) {
        mToLong = toLong;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    /**
     * Converts the stored kilometre value through CommonUtils on each call and leaves mDistance
     * unchanged.
     */
    public double getDistanceMiles() {
        return CommonUtils.kmToMiles(mDistance);
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Status 2 is the only value that marks the order current. Every other status clears mCurrent,
     * overwriting any earlier setCurrent call.
     */
    public void setStatus(int status) {
        mStatus = status;
        if (mStatus == 2)
            this.mCurrent = true;
        else
            this.mCurrent = false;
    }

    public String getCustomerFirstName() {
        return mCustomerFirstName;
    }

    public void setCustomerFirstName(String customerFirstName) {
        mCustomerFirstName = customerFirstName;
    }

    public String getCustomerLastName() {
        return mCustomerLastName;
    }

    public void setCustomerLastName(String customerLastName) {
        mCustomerLastName = customerLastName;
    }

    /**
     * Joins first and last name with a single space.
     */
    public String getCustomerName() {
        return mCustomerFirstName + " " + mCustomerLastName;
    }

    public String getCustomerPhone() {
        return mCustomerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        mCustomerPhone = customerPhone;
    }

    public int getPassengers() {
        return mPassengers;
    }

    public void setPassengers(int passengers) {
        mPassengers = passengers;
    }

    public int getSmallLuggage() {
        return mSmallLug;
    }

    public void setSmallLuggage(int smallLug) {
        mSmallLug = smallLug;
    }

    public int getLargeLuggage() {
        return mLargeLug;
    }

    public void setLargeLuggage(int largeLug) {
        mLargeLug = largeLug;
    }

    public String getComments() {
        return mComments;
    }

    public void setComments(String comments) {
        mComments = comments;
    }

    public String getFlightNumber() {
        return mFlightNumber;
    }

    public void setFlightNumber(String flightNo) {
        mFlightNumber = flightNo;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public String getPaymentType() {
        return mPaymentType;
    }

    public void setPaymentType(String paymentType) {
        mPaymentType = paymentType;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    /**
     * Returns a dash instead of the amount while showPrice is false; otherwise CurrencyUtils
     * formats mPrice with the symbol for mCurrency.
     */
    public String getFormattedPrice() {
        if (!showPrice) {
            return "-";
        }
        return CurrencyUtils.getFormattedCurrencyWithSymbol(mPrice, mCurrency);
    }


    public int getJourneyTime() {
        return mJourneyTime;
    }

    public void setJourneyTime(int journeyTime) {
        mJourneyTime = journeyTime;
    }

    public int getLastDriverStatusForOrder() {
        return mLastDriverStatusForOrder;
    }

    public void setLastDriverStatusForOrder(int lastDriverStatusForOrder) {
        this.mLastDriverStatusForOrder = lastDriverStatusForOrder;
    }

    public String getNotifRef() {
        return mNotifRef;
    }

    public void setNotifRef(String notifRef) {
        this.mNotifRef = notifRef;
    }

    public boolean isNext() {
        return mIsNext;
    }

    public void setIsNext(boolean isNext) {
        mIsNext = isNext;
    }

    public int getDriverId() {
        return mDriverId;
    }

    public void setDriverId(int driverId) {
        mDriverId = driverId;
    }

    public String getOriginAddressDetails() {
        return mOriginAddressDetails;
    }

    public void setOriginAddressDetails(String originAddressDetails) {
        this.mOriginAddressDetails = originAddressDetails;
    }

    public String getDestinationAddressDetails() {
        return mDestinationAddressDetails;
    }

    public void setDestinationAddressDetails(String destinationAddressDetails) {
        this.mDestinationAddressDetails = destinationAddressDetails;
    }

    public MeteredPricing getMeteredPricing() {
        return mMeteredPricing;
    }

    public void setMeteredPricing(MeteredPricing meteredPricing) {
        mMeteredPricing = meteredPricing;
    }

    public String getFareType() {
        return mFareType;
    }

    public void setFareType(String fareType) {
        this.mFareType = fareType;
    }

    public MessagingContact getMessagingContact() {
        return mMessagingContact;
    }

    public void setMessagingContact(MessagingContact messagingContact) {
        mMessagingContact = messagingContact;
    }

    public String getSelectedRadioStation() {
        return mSelectedRadioStation;
    }

    public void setSelectedRadioStation(String selectedRadioStation) {
        this.mSelectedRadioStation = selectedRadioStation;
    }

    public String getSelectedTemperature() {
        return mSelectedTemperature;
    }

    public void setSelectedTemperature(String selectedTemperature) {
        this.mSelectedTemperature = selectedTemperature;
    }


    /**
     * Copies each key that is present onto its field and leaves the fields of absent keys
     * unchanged. Any exception inside is caught and logged, so nothing reaches the caller. Fields
     * set before the failing key keep their new values, and later keys are not read.
     */
    public void fromJson(JSONObject jsonOrder) throws NumberFormatException, JSONException, ParseException {
        try {
            // Numeric fields are read with getString and then parsed, so both quoted and bare JSON
            // numbers work; whitespace is trimmed first.
            if (jsonOrder.has("id"))
                setId(Integer.valueOf(jsonOrder.getString("id").trim()));

            // setFrom appends to any street line the order already holds rather than replacing it.
            if (jsonOrder.has("origin")) {
                JSONObject jsonOrigin = jsonOrder.getJSONObject("origin");
                setFrom(jsonOrigin);
            }

            if (jsonOrder.has("destination")) {
                JSONObject jsonDest = jsonOrder.getJSONObject("destination");
                setTo(jsonDest);
            }

            if (jsonOrder.has("date")) {
                // A SimpleDateFormat with no time zone set reads the string in the device's
                // default zone.
                Date parsedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonOrder.getString("date").trim());
                setDate(parsedDate);
            }

            // This runs after setTo, so a top-level destinationPOI replaces any poi given inside
            // the destination object.
            if (jsonOrder.has("destinationPOI"))
                setToPOI(jsonOrder.getString("destinationPOI").trim());

            if (jsonOrder.has("journeyDistance")) {
                setDistance(Double.valueOf(jsonOrder.getString("journeyDistance").trim()));
            }

            // Goes through setStatus so that mCurrent follows the new status.
            if (jsonOrder.has("statusId")) {
                setStatus(Integer.valueOf(jsonOrder.getString("statusId").trim()));
            }

            if (jsonOrder.has("customerFirstName")) {
                setCustomerFirstName(jsonOrder.getString("customerFirstName").trim());
            }

            if (jsonOrder.has("customerLastName")) {
                setCustomerLastName(jsonOrder.getString("customerLastName").trim());
            }

            if (jsonOrder.has("customerPhone")) {
                setCustomerPhone(jsonOrder.getString("customerPhone").trim());
            }

            if (jsonOrder.has("numPassengers")) {
                setPassengers(Integer.valueOf(jsonOrder.getString("numPassengers").trim()));
            }

            if (jsonOrder.has("numLargeItems")) {
                setLargeLuggage(Integer.valueOf(jsonOrder.getString("numLargeItems").trim()));
            }
            if (jsonOrder.has("numSmallItems")) {
                setSmallLuggage(Integer.valueOf(jsonOrder.getString("numSmallItems").trim()));
            }

            if (jsonOrder.has("comments")) {
                setComments(jsonOrder.getString("comments").trim());
            }

            if (jsonOrder.has("flightNumber")) {
                setFlightNumber(jsonOrder.getString("flightNumber").trim());
            }

            // Read as a JSON boolean rather than parsed from a string like the numeric fields; any
            // other value throws and ends the parse.
            if (jsonOrder.has("showPrice")) {
                setShowPrice(jsonOrder.getBoolean("showPrice"));
            }

            if (jsonOrder.has("price")) {
                setPrice(Double.valueOf(jsonOrder.getString("price").trim()));
            }

            if (jsonOrder.has("currency")) {
                setCurrency(jsonOrder.getString("currency").trim());
            }

            // org.json returns the text null for a JSON null, and this check skips that case.
            // Otherwise the value's text is parsed again as an object, and only its
            // shortDescription is kept.
            if (jsonOrder.has("paymentType") && !jsonOrder.getString("paymentType").equals("null")) {
                JSONObject paymentType = new JSONObject(jsonOrder.getString("paymentType"));
                if (paymentType.has("shortDescription")) {
                    setPaymentType(paymentType.getString("shortDescription"));
                }
            }

            // Same null handling as paymentType; only the driver's id is kept.
            if (jsonOrder.has("driver") && !jsonOrder.getString("driver").equals("null")) {
                JSONObject driver = new JSONObject(jsonOrder.getString("driver"));
                if (driver.has("id")) {
                    setDriverId(driver.getInt("id"));
                }
            }

            if (jsonOrder.has("journeyTimeMinutes")) {
                setJourneyTime(Integer.valueOf(jsonOrder.getString("journeyTimeMinutes").trim()));
            }

            if (jsonOrder.has("isNextOrder")) {
                setIsNext(jsonOrder.getBoolean("isNextOrder"));
            }

            // The nested value's JSON text is handed to Gson to build a MeteredPricing, assigned
            // straight to the field.
            if (jsonOrder.has("meteredPricing")) {
                String meteredPricingJson = jsonOrder.getString("meteredPricing");
                Gson gson = new Gson();
                mMeteredPricing = gson.fromJson(meteredPricingJson, MeteredPricing.class);
            }

            if (jsonOrder.has("fareType")) {
                setFareType(jsonOrder.getString("fareType"));
            }
            // Only the customer's messagingContact is read here; the customer's names come from
            // the top-level keys above.
            if (jsonOrder.has("customer")) {
                JSONObject customerObj = jsonOrder.getJSONObject("customer");
                if (customerObj.has("messagingContact")) {
                    JSONObject messagingContactObj = customerObj.getJSONObject("messagingContact");
                    Gson gson = new Gson();
                    MessagingContact messagingContact = gson.fromJson(messagingContactObj.toString(),
                            MessagingContact.class);
                    setMessagingContact(messagingContact);
                }
            }

            if (jsonOrder.has("options")) {
                JSONObject optionsObj = jsonOrder.getJSONObject("options");
                if (optionsObj.has("bookingOption")) {
                    JSONArray bookingOptionArr = optionsObj.getJSONArray("bookingOption");

                    // Only entries named requested_temperature or preferred_radio_station are
                    // kept, and others are ignored. An entry without a name, or a matching one
                    // without a value, throws and stops the parse there.
                    for (int i = 0; i < bookingOptionArr.length(); i++) {
                        JSONObject option = bookingOptionArr.getJSONObject(i);
                        if (option.getString("name").equals("requested_temperature")) {
                            setSelectedTemperature(option.getString("value"));
                        } else {
                            if (option.get("name").equals("preferred_radio_station")) {
                                setSelectedRadioStation(option.getString("value"));
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.LOG_E("Order/fromJson", e);
            AppLogging.logGeneralException(getClass(), e);
        }
    }

    /**
     * Private, so only fromJson, the parcel constructor and Gson's reflection set this flag.
     */
    private void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }

    /**
     * Fills the pickup fields from the origin object. streetNumber and address are each appended,
     * after a space, to whatever mFromAddress already holds. Building details are stored
     * untrimmed, while the other strings are trimmed.
     */
    private void setFrom(JSONObject jsonAddress) throws JSONException {
        if (jsonAddress.has("streetNumber")) {
            if (mFromAddress != null && !mFromAddress.trim().equals(""))
                setFromAddress(mFromAddress.trim() + " " + jsonAddress.getString("streetNumber").trim());
            else
                setFromAddress(jsonAddress.getString("streetNumber").trim());
        }
        if (jsonAddress.has("address")) {
            if (mFromAddress != null && !mFromAddress.trim().equals(""))
                setFromAddress(mFromAddress.trim() + " " + jsonAddress.getString("address").trim());
            else
                setFromAddress(jsonAddress.getString("address").trim());
        }

        if (jsonAddress.has("buildingDetails")) {
            setOriginAddressDetails(jsonAddress.getString("buildingDetails"));
        }
        if (jsonAddress.has("city"))
            setFromCity(jsonAddress.getString("city").trim());
        if (jsonAddress.has("latitude"))
            setFromLat(jsonAddress.getDouble("latitude"));
        if (jsonAddress.has("longitude"))
            setFromLong(jsonAddress.getDouble("longitude"));
        if (jsonAddress.has("poi"))
            setFromPOI(jsonAddress.getString("poi").trim());
        if (jsonAddress.has("postcode"))
            setFromPostcode(jsonAddress.getString("postcode").trim());
    }

    /**
     * Mirrors setFrom for the drop-off fields; keep the two in step so both ends are built the
     * same way.
     */
    private void setTo(JSONObject jsonAddress) throws JSONException {
        if (jsonAddress.has("streetNumber")) {
            if (mToAddress != null && !mToAddress.trim().equals(""))
                setToAddress(mToAddress.trim() + " " + jsonAddress.getString("streetNumber").trim());
            else
                setToAddress(jsonAddress.getString("streetNumber").trim());
        }
        if (jsonAddress.has("address")) {
            if (mToAddress != null && !mToAddress.trim().equals(""))
                setToAddress(mToAddress.trim() + " " + jsonAddress.getString("address").trim());
            else
                setToAddress(jsonAddress.getString("address").trim());
        }
        if (jsonAddress.has("buildingDetails")) {
            setDestinationAddressDetails(jsonAddress.getString("buildingDetails"));
        }
        if (jsonAddress.has("city"))
            setToCity(jsonAddress.getString("city").trim());
        if (jsonAddress.has("latitude"))
            setToLat(jsonAddress.getDouble("latitude"));
        if (jsonAddress.has("longitude"))
            setToLong(jsonAddress.getDouble("longitude"));
        if (jsonAddress.has("poi"))
            setToPOI(jsonAddress.getString("poi").trim());
        if (jsonAddress.has("postcode"))
            setToPostcode(jsonAddress.getString("postcode").trim());

    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Writes every field in a fixed order that Order(Parcel) reads back in exactly the same order.
     * Adding or moving a field needs the same change in both places, or each later value lands in
     * the wrong field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mId);
        parcel.writeInt(mDriverId);
        // Writes 0 for true and 1 for false, the reverse of showPrice and mIsNext. The constructor
        // reads 0 back as true, so both sides must change together.
        parcel.writeInt(mCurrent ? 0 : 1);
        // writeSerializable accepts a null date, and readSerializable returns it as null.
        parcel.writeSerializable(mDate);
        parcel.writeString(mFromPOI);
        parcel.writeString(mToPOI);
        parcel.writeString(mFromAddress);
        parcel.writeString(mToAddress);
        parcel.writeString(mFromCity);
        parcel.writeString(mToCity);
        parcel.writeString(mFromPostcode);
        parcel.writeString(mToPostcode);
        parcel.writeDouble(mFromLat);
        parcel.writeDouble(mFromLong);
        parcel.writeDouble(mToLat);
        parcel.writeDouble(mToLong);
        parcel.writeDouble(mDistance);
        parcel.writeInt(mStatus);
        parcel.writeString(mCustomerFirstName);
        parcel.writeString(mCustomerLastName);
        parcel.writeString(mCustomerPhone);
        parcel.writeInt(mPassengers);
        parcel.writeInt(mSmallLug);
        parcel.writeInt(mLargeLug);
        parcel.writeString(mComments);
        parcel.writeString(mFlightNumber);
        parcel.writeDouble(mPrice);
        parcel.writeInt(showPrice ? 1 : 0);
        parcel.writeString(mCurrency);
        parcel.writeString(mPaymentType);
        parcel.writeInt(mJourneyTime);
        parcel.writeInt(mLastDriverStatusForOrder);
        parcel.writeString(mNotifRef);
        parcel.writeInt(mIsNext ? 1 : 0);
        // A null MeteredPricing or MessagingContact is written as null and read back as null.
        parcel.writeParcelable(mMeteredPricing, 0);
        parcel.writeString(this.mFareType);
        parcel.writeParcelable(mMessagingContact, 0);
        parcel.writeString(mSelectedRadioStation);
        parcel.writeString(mSelectedTemperature);
        parcel.writeString(mOriginAddressDetails);
        parcel.writeString(mDestinationAddressDetails);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; mCurrent comes from the parcel and
     * is not recomputed from mStatus.
     */
    public Order(Parcel parcel) {
        mId = parcel.readInt();
        mDriverId = parcel.readInt();
        mCurrent = parcel.readInt() == 0;
        mDate = (Date) parcel.readSerializable();
        mFromPOI = parcel.readString();
        mToPOI = parcel.readString();
        mFromAddress = parcel.readString();
        mToAddress = parcel.readString();
        mFromCity = parcel.readString();
        mToCity = parcel.readString();
        mFromPostcode = parcel.readString();
        mToPostcode = parcel.readString();
        mFromLat = parcel.readDouble();
        mFromLong = parcel.readDouble();
        mToLat = parcel.readDouble();
        mToLong = parcel.readDouble();
        mDistance = parcel.readDouble();
        mStatus = parcel.readInt();
        mCustomerFirstName = parcel.readString();
        mCustomerLastName = parcel.readString();
        mCustomerPhone = parcel.readString();
        mPassengers = parcel.readInt();
        mSmallLug = parcel.readInt();
        mLargeLug = parcel.readInt();
        mComments = parcel.readString();
        mFlightNumber = parcel.readString();
        mPrice = parcel.readDouble();
        showPrice = parcel.readInt() == 1;
        mCurrency = parcel.readString();
        mPaymentType = parcel.readString();
        mJourneyTime = parcel.readInt();
        mLastDriverStatusForOrder = parcel.readInt();
        mNotifRef = parcel.readString();
        mIsNext = parcel.readInt() == 1;
        mMeteredPricing = parcel.readParcelable(MeteredPricing.class.getClassLoader());
        mFareType = parcel.readString();
        mMessagingContact = parcel.readParcelable(MessagingContact.class.getClassLoader());
        mSelectedRadioStation = parcel.readString();
        mSelectedTemperature = parcel.readString();
        mOriginAddressDetails = parcel.readString();
        mDestinationAddressDetails = parcel.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild orders and arrays of them from a parcel; Gson
     * skips it because it is static.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Creator<Order>() {
        public Order createFromParcel(Parcel parcel) {
            return new Order(parcel);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     * Stores the order as Gson JSON under the "ORDER" key. Gson keys the JSON by field name, so
     * renaming a field drops that value from orders saved earlier. commit() writes synchronously
     * on the calling thread.
     */
    public static synchronized void saveCurrentOrderToPrefs(Order order) {
        if (order == null)
            return;

        try {
            Gson gson = new Gson();
            // Gson walks the instance fields by reflection, including the nested MeteredPricing
            // and MessagingContact objects.
            String orderJson = gson.toJson(order);
            if (orderJson == null || orderJson.equalsIgnoreCase(""))
                return;

            // Any failure here is caught and only logged, so the caller cannot tell whether the
            // save happened.
            SharedPreferences.Editor spEditor = MyApp.app.getMyPrefs().edit();
            spEditor.putString("ORDER", orderJson);
            spEditor.commit();
        } catch (Exception e) {
            Logger.LOG_E("Order/saveCurrentOrderToPrefs", e);
        }
    }

    /**
     * Returns null when the ORDER entry is missing or empty, or when reading or parsing fails.
     * Gson fills the stored fields by reflection, and fields absent from the JSON keep their
     * defaults.
     */
    public static synchronized Order createCurrentOrderFromPrefs() {
        Order order = null;
        try {
            String orderJson = MyApp.app.getMyPrefs().getString("ORDER", "");
            // An empty string is also the default when the key is absent, so a missing entry and
            // an empty one both return null.
            if (orderJson == null || orderJson.equalsIgnoreCase(""))
                return order;

            Gson gson = new Gson();
            order = gson.fromJson(orderJson, Order.class);
        } catch (Exception e) {
            Logger.LOG_E("Order/createCurrentOrderFromPrefs", e);
        }
        return order;
    }

    /**
     * Same format as saveCurrentOrderToPrefs under its own "NEW_ORDER" key, so an offered order
     * leaves the current one stored. Not synchronized, so it does not take the class lock that the
     * Current methods share.
     */
    public static void saveNewOrderToPrefs(Order order) {
        if (order == null)
            return;

        try {
            Gson gson = new Gson();
            String orderJson = gson.toJson(order);
            if (orderJson == null || orderJson.equalsIgnoreCase("")) {
                return;
            }
            SharedPreferences.Editor spEditor = MyApp.app.getMyPrefs().edit();
            spEditor.putString("NEW_ORDER", orderJson);
            spEditor.commit();
        } catch (Exception e) {
            Logger.LOG_E("Order/saveNewOrderToPrefs", e);
        }
    }

    /**
     * Reads the "NEW_ORDER" entry that saveNewOrderToPrefs writes and returns null in the same
     * cases as createCurrentOrderFromPrefs.
     */
    public static Order createNewOrderFromPrefs() {
        Order order = null;
        try {
            String orderJson = MyApp.app.getMyPrefs().getString("NEW_ORDER", "");
            if (orderJson == null || orderJson.equalsIgnoreCase(""))
                return order;

            Gson gson = new Gson();
            order = gson.fromJson(orderJson, Order.class);
        } catch (Exception e) {
            Logger.LOG_E("Order/createNewOrderFromPrefs", e);
        }
        return order;
    }

    /**
     * Exposes the flag that getFormattedPrice checks before formatting the amount.
     */
    public boolean isShowPrice() {
        return showPrice;
    }
}
