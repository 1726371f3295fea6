/*
 * getWaypoints returns the held list itself, never null, so points added to it become part of the
 * JSON.
 */
package com.mellabex.driverslibrary.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered route points of a booking, as Gson JSON: {"waypoints":[{sequence, latitude, longitude}, ...]}.
 */
public class WayPoints {

    private List<WayPoint> waypoints = new ArrayList<>();

    public List<WayPoint> getWaypoints() {
        return waypoints;
    }
}
