// Stand-in for Mapbox's MapboxMap: draws nothing, but keeps the markers, lines and camera it is
// given, for a test to read.
package com.mapbox.mapboxsdk.maps;

import android.view.View;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {

    private final View view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();

    MapboxMap(View view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void removeAnnotations() {
        markers.clear();
        polylines.clear();
    }

    public void clear() {
        removeAnnotations();
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    /**
     * Mapbox eases the camera over durationMs; this stub ignores the duration and sets the new
     * position at once, so getCameraPosition returns it straight away.
     */
    public void easeCamera(CameraUpdate update, int durationMs) {
        cameraPosition = update.getCameraPosition(cameraPosition, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public void setZoom(double zoom) {
        cameraPosition = new CameraPosition.Builder().target(cameraPosition.target).zoom(zoom).build();
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
