// Stand-in for Mapbox's CameraUpdateFactory. Fitting bounds centres the camera on them and takes
// the highest zoom (0 to 25.5) at which they fit in the map less the padding on each side, in the
// Web Mercator projection with 512 dp tiles; when the padding leaves no room, the map zooms out
// to 0. A map with no size yet keeps its zoom.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return (current, width, height, density) -> {
            if (width == 0 || height == 0) {
                return new CameraPosition(bounds.getCenter(), current.zoom);
            }
            double tile = 512 * density;
            double spanX = (bounds.getLonEast() - bounds.getLonWest()) / 360 * tile;
            double spanY = (y(bounds.getLatSouth()) - y(bounds.getLatNorth())) * tile;
            double scale = Math.min((width - 2.0 * padding) / spanX, (height - 2.0 * padding) / spanY);
            double zoom = scale > 0 ? Math.max(0, Math.min(25.5, Math.log(scale) / Math.log(2))) : 0;
            return new CameraPosition(bounds.getCenter(), zoom);
        };
    }

    /** Mercator y of a latitude, 0 at the top of the world and 1 at the bottom. */
    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
