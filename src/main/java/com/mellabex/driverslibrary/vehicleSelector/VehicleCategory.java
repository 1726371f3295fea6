/*
 * Holds one vehicle category's settings and carries it between Android components as a Parcelable.
 * Instances are built either by the no-argument constructor and setters, or by CREATOR, which
 * rebuilds one through the protected Parcel constructor from what writeToParcel flattened. Those
 * two methods must handle the same twelve fields in the same order, because a Parcel is read back
 * in sequence with no field names. Adding, removing or reordering a field on one side only shifts
 * every later value.
 */
package com.mellabex.driverslibrary.vehicleSelector;

import android.os.Parcel;
import android.os.Parcelable;

public class VehicleCategory implements Parcelable {

    private int     id;
    /**
     * Defaults to -1 only for objects made with the no-argument constructor; the Parcel
     * constructor always replaces it with the written value.
     */
    private int     requiredNoticeTime = -1;
    private boolean defaultCategoryForCountry;
    private int     rank;
    private String  commonName;
    private String  descriptionLong;
    private String  descriptionShort;
    private int capacityLargeLuggage;
    private int capacityPassengers;
    private int capacitySmallLuggage;
    private String name;
    private boolean enabled;

    /**
     * Parcelable requires this static field named CREATOR; the framework calls createFromParcel to
     * rebuild one instance and newArray to size arrays of them.
     */
    public static final Parcelable.Creator<VehicleCategory> CREATOR = new Parcelable.Creator<VehicleCategory>() {
        public VehicleCategory createFromParcel(Parcel parcel) {
            return new VehicleCategory(parcel);
        }

        public VehicleCategory[] newArray(int size) {
            return new VehicleCategory[size];
        }
    };

    public VehicleCategory() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: ints as ints, strings as
     * strings, and each boolean as a single byte.
     */
    protected VehicleCategory(Parcel in) {
        this.id = in.readInt();
        this.requiredNoticeTime = in.readInt();
        // Any non-zero byte counts as true, which matches the 0x01 written for true.
        this.defaultCategoryForCountry = in.readByte() != 0x00;
        this.rank = in.readInt();
        this.commonName = in.readString();
        this.descriptionLong = in.readString();
        this.descriptionShort = in.readString();
        this.capacityLargeLuggage = in.readInt();
        this.capacityPassengers = in.readInt();
        this.capacitySmallLuggage = in.readInt();
        this.name = in.readString();
        this.enabled = in.readByte() != 0x00;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRequiredNoticeTime() {
        return requiredNoticeTime;
    }

    public void setRequiredNoticeTime(int requiredNoticeTime) {
        this.requiredNoticeTime = requiredNoticeTime;
    }

    public boolean isDefaultCategoryForCountry() {
        return defaultCategoryForCountry;
    }

    public void setDefaultCategoryForCountry(boolean defaultCategoryForCountry) {
        this.defaultCategoryForCountry = defaultCategoryForCountry;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getDescriptionLong() {
        return descriptionLong;
    }

    public void setDescriptionLong(String descriptionLong) {
        this.descriptionLong = descriptionLong;
    }

    public String getDescriptionShort() {
        return descriptionShort;
    }

    public void setDescriptionShort(String descriptionShort) {
        this.descriptionShort = descriptionShort;
    }

    public int getCapacityLargeLuggage() {
        return capacityLargeLuggage;
    }

    public void setCapacityLargeLuggage(int capacityLargeLuggage) {
        this.capacityLargeLuggage = capacityLargeLuggage;
    }

    public int getCapacityPassengers() {
        return capacityPassengers;
    }

    public void setCapacityPassengers(int capacityPassengers) {
        this.capacityPassengers = capacityPassengers;
    }

    public int getCapacitySmallLuggage() {
        return capacitySmallLuggage;
    }

    public void setCapacitySmallLuggage(int capacitySmallLuggage) {
        this.capacitySmallLuggage = capacitySmallLuggage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns 0 because no field holds a file descriptor, so no special parcel contents are
     * flagged.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract with the Parcel constructor: id, notice time, default
     * flag, rank, three strings, three capacities, name, enabled. Booleans go out as 0x01 or 0x00
     * because Parcel writes them here as bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.requiredNoticeTime);
        dest.writeByte(this.defaultCategoryForCountry ? (byte) 0x01 : (byte) 0x00);
        dest.writeInt(this.rank);
        // Null strings are allowed, since writeString and readString carry null through.
        dest.writeString(this.commonName);
        dest.writeString(this.descriptionLong);
        dest.writeString(this.descriptionShort);
        dest.writeInt(this.capacityLargeLuggage);
        dest.writeInt(this.capacityPassengers);
        dest.writeInt(this.capacitySmallLuggage);
        dest.writeString(this.name);
        dest.writeByte(this.enabled ? (byte) 0x01 : (byte) 0x00);
    }
}
