// Stand-in for Mapbox's CameraUpdate: turns the current camera into the new one.
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {
    CameraPosition getCameraPosition(CameraPosition current);
}
