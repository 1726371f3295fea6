// Stand-in for Mapbox's MapView, a renderer with native code: a plain View holding one MapboxMap,
// handed to getMapAsync callbacks on the main thread.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

    private final MapboxMap map = new MapboxMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The stand-in draws no map, so it loads no style.
    public void setStyleUrl(String styleUrl) {
    }

    /**
     * Mapbox's MapView drives its renderer from onCreate through onDestroy; this stub ignores all
     * of these calls.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
