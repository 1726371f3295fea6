/*
 * Carries a route's point list, distance and journey time between Android components as a
 * Parcelable. writeToParcel writes the points as a typed list, then the distance, then the time,
 * and the protected Parcel constructor reads them back in that same order through LatLng.CREATOR.
 */
package com.mellabex.driverslibrary.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class GoogleRouteResult implements Parcelable {

    private List<LatLng> points;
    private double distance;
    private int timeForJourney;

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getTimeForJourney() {
        return timeForJourney;
    }

    public void setTimeForJourney(int timeForJourney) {
        this.timeForJourney = timeForJourney;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null points list is written as a null marker by writeTypedList, and
        // createTypedArrayList reads it back as null.
        dest.writeTypedList(this.points);
        dest.writeDouble(this.distance);
        dest.writeInt(this.timeForJourney);
    }

    public GoogleRouteResult() {
    }

    protected GoogleRouteResult(Parcel in) {
        // Reads into a new ArrayList, so the rebuilt object never shares the list of the one that
        // was written.
        this.points = in.createTypedArrayList(LatLng.CREATOR);
        this.distance = in.readDouble();
        this.timeForJourney = in.readInt();
    }

    public static final Parcelable.Creator<GoogleRouteResult> CREATOR = new Parcelable.Creator<GoogleRouteResult>() {
        @Override
        public GoogleRouteResult createFromParcel(Parcel source) {
            return new GoogleRouteResult(source);
        }

        @Override
        public GoogleRouteResult[] newArray(int size) {
            return new GoogleRouteResult[size];
        }
    };
}
