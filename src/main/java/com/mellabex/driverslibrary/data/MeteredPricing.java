/*
 * Holds the parts of a metered fare and passes them between Android components as a Parcelable.
 * The parts are a pickup price, a price per distance unit, a price per minute, the distance unit
 * and whether the meter is external. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, and CREATOR is how the platform rebuilds an instance from a parcel.
 */
package com.mellabex.driverslibrary.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MeteredPricing implements Parcelable {

    private float pickupPrice;
    private float pricePerDistance;
    private float pricePerMin;

    private String distanceUnit;
    private boolean fromExternalMeter;

    /**
     * Leaves every price at 0, the unit null and fromExternalMeter false until the setters run.
     */
    public MeteredPricing(){

    }

    public float getPickupPrice() {
        return pickupPrice;
    }

    public void setPickupPrice(float pickupPrice) {
        this.pickupPrice = pickupPrice;
    }

    public float getPricePerMin() {
        return pricePerMin;
    }

    public void setPricePerMin(float pricePerMin) {
        this.pricePerMin = pricePerMin;
    }

    public boolean isFromExternalMeter() {
        return fromExternalMeter;
    }

    public void setFromExternalMeter(boolean fromExternalMeter) {
        this.fromExternalMeter = fromExternalMeter;
    }

    public float getPricePerDistance() {
        return pricePerDistance;
    }

    public void setPricePerDistance(float pricePerDistance) {
        this.pricePerDistance = pricePerDistance;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(pickupPrice);
        dest.writeFloat(pricePerDistance);
        dest.writeFloat(pricePerMin);
        dest.writeString(distanceUnit);
        // The flag travels as a one-element array, and the Parcel constructor must read it back
        // into an array of the same length.
        dest.writeBooleanArray(new boolean[]{fromExternalMeter});
    }
    /**
     * Reads in the exact order writeToParcel wrote: three floats, the unit string, then the
     * boolean array. Any reordering would shift every later value.
     */
    public MeteredPricing(Parcel in) {
        this.pickupPrice = in.readFloat();
        this.pricePerDistance = in.readFloat();
        this.pricePerMin = in.readFloat();
        this.distanceUnit = in.readString();
        boolean temp[] = new boolean[1];
        in.readBooleanArray(temp);
        this.fromExternalMeter = temp[0];
    }
    public static final Parcelable.Creator<MeteredPricing> CREATOR = new Parcelable.Creator<MeteredPricing>() {
        @Override
        public MeteredPricing createFromParcel(Parcel in) {
            return new MeteredPricing(in);
        }

        @Override
        public MeteredPricing[] newArray(int size) {
            return new MeteredPricing[size];
        }
    };
}
