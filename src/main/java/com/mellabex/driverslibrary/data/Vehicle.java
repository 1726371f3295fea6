/*
 * Holds one vehicle's id, make, model and plate, which Gson fills from the login reply's
 * "vehicles" array; the list is handed to VehicleActivity as Parcelables.
 */
package com.mellabex.driverslibrary.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A vehicle the driver may drive, as the login reply lists it. toString() is its label in the
 * vehicle chooser.
 */
public class Vehicle implements Parcelable {

    private String id;
    private String make;
    private String model;
    private String plate;

    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow writeToParcel's
            // order: id, make, model, plate.
            return new Vehicle(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    public Vehicle(String id, String make, String model, String plate) {
        this.id = id;
        this.make = make;
        this.model = model;
        this.plate = plate;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // For example, plate "AB12 CDE", make "Ford" and model "Focus" give "AB12 CDE - Ford
        // Focus"; a null field shows as "null".
        return plate + " - " + make + " " + model;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(plate);
    }
}
