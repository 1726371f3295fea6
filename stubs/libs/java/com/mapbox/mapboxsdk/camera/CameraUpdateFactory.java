// Stand-in for Mapbox's CameraUpdateFactory. Fitting bounds centres the camera on them; the zoom
// that would fit them needs the renderer, so it stays as it was.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return current -> new CameraPosition(bounds.getCenter(), current.zoom);
    }
}
