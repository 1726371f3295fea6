package com.mellabex.driverslibrary.location;

/**
 * Common interface implemented by the vehicle location listeners.
 */
public interface OCLocationListenerI {
    /**
     * VehicleLocationListenerV2 implements updateBestProvider and getLocation as empty methods.
     */
    public void updateBestProvider();
    public void getLocation();
    public boolean isProviderEnabled();
    public void startListening();
    public void stopListening();
}
