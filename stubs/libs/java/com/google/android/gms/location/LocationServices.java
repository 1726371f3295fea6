// Stand-in for Google Play services' LocationServices entry point.
package com.google.android.gms.location;

public class LocationServices {
    public static final Object API = "LocationServices.API";
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
