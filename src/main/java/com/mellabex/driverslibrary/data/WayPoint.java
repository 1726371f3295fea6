/*
 * Holds a point's place in the route and its coordinates; sequence has no getter and is only
 * carried into the JSON.
 */
package com.mellabex.driverslibrary.data;

/**
 * One recorded point of a booking's route. The field names are the JSON (Gson) sent to the server.
 */
public class WayPoint {

    private int sequence;
    private double latitude;
    private double longitude;

    public WayPoint(int sequence, double latitude, double longitude) {
        this.sequence = sequence;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
