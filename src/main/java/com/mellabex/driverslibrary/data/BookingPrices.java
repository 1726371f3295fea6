/*
 * Plain holder for a booking's main price, one additional service's name and charge, and a parking
 * charge, all stored as strings exactly as given; every field is null until its setter runs.
 */
package com.mellabex.driverslibrary.data;

public class BookingPrices {
    private String additionalServiceName;
    /**
     * Kept as text like the other three fields, unlike the double of the same name in FareDetails,
     * so comparing or summing prices needs parsing by the caller.
     */
    private String mainOperatorPrice;
    private String additionalServiceCharge;
    private String additionalParkingCharge;

    public String getAdditionalParkingCharge() {
        return additionalParkingCharge;
    }

    public void setAdditionalParkingCharge(String additionalParkingCharge) {
        this.additionalParkingCharge = additionalParkingCharge;
    }

    public String getAdditionalServiceCharge() {
        return additionalServiceCharge;
    }

    public void setAdditionalServiceCharge(String additionalServiceCharge) {
        this.additionalServiceCharge = additionalServiceCharge;
    }

    public String getAdditionalServiceName() {
        return additionalServiceName;
    }

    public void setAdditionalServiceName(String additionalServiceName) {
        this.additionalServiceName = additionalServiceName;
    }

    public String getMainOperatorPrice() {
        return mainOperatorPrice;
    }

    public void setMainOperatorPrice(String mainOperatorPrice) {
        this.mainOperatorPrice = mainOperatorPrice;
    }

}
