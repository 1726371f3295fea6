package com.mellabex.driverslibrary.data;

public class AddressTaskResult {

    // mHasError marks a lookup that failed and gave no address,
    // as opposed to no address at the coordinate when it is false
    private boolean mHasError;
    public PlaceData place;

    /**
     * trouble only counts while place is null; a non-null place reports neither an error nor a
     * missing address.
     */
    public AddressTaskResult(PlaceData place, boolean trouble) {
        this.place = place;
        this.mHasError = trouble;
    }

    public boolean getHasError() {
        return place == null && mHasError;
    }

    public boolean getNoAddressAtCoordinate() {
        return place == null && !mHasError;
    }
}
