// Stand-in for Mapbox's CameraUpdate: turns the current camera into the new one, for a map of the
// given size in pixels and screen density.
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {
    CameraPosition getCameraPosition(CameraPosition current, int width, int height, float density);
}
