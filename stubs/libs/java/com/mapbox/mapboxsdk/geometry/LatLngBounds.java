// Stand-in for Mapbox's LatLngBounds: a box given by its four edges.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {

    private final double north;
    private final double east;
    private final double south;
    private final double west;

    private LatLngBounds(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    public static LatLngBounds from(double north, double east, double south, double west) {
        return new LatLngBounds(north, east, south, west);
    }

    public double getLatNorth() {
        return north;
    }

    public double getLonEast() {
        return east;
    }

    public double getLatSouth() {
        return south;
    }

    public double getLonWest() {
        return west;
    }

    public LatLng getCenter() {
        return new LatLng((north + south) / 2, (east + west) / 2);
    }
}
