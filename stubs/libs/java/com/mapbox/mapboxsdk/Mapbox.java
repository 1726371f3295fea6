// Stand-in for the Mapbox SDK's entry point; the stand-in map needs no access token.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static final Mapbox instance = new Mapbox();

    public static Mapbox getInstance(Context context, String accessToken) {
        return instance;
    }
}
