package com.mellabex.driverslibrary.location;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.widget.DriverService;

/**
 * Works on the platform LocationManager. It picks the best enabled fine-accuracy provider, copies
 * each fix into SharedPrefsData, and moves between GPS and network in getLocation.
 */
public class VehicleLocationListener implements LocationListener, OCLocationListenerI {
    private Location mLocation;
    private LocationManager mLocationManager;
    private boolean mProviderEnabled;
    private String mBestProvider;
    private TextView mPrecision;
    private Criteria mCriteria = new Criteria();
    private String mOriginalBestProvider;
    private long mTimeGPSDowngraded;
    private long mLastLocationUpdate;

    /**
     * Constructor that initializes the location listener and registers for notification of location changes.
     *
     * @param context the application, activity or service context
     * @param precision the TextView where the location precision will be displayed
     */
    public VehicleLocationListener(Context context, TextView precision){
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Define the criteria you want to use to get a bestProvider
        mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        mBestProvider = mLocationManager.getBestProvider(mCriteria, true);
        // The provider chosen at setup. getLocation retries GPS only when this is GPS, and
        // updateBestProvider resets it only when the current provider becomes unusable.
        mOriginalBestProvider = mLocationManager.getBestProvider(mCriteria, true);

        // Best provider will be null if all providers are disabled
        if(mBestProvider != null){
            AppLogging.logLocationActivity( "Best provider: " + mBestProvider);

            mLocation = mLocationManager.getLastKnownLocation(mBestProvider);
            if(mLocation != null) {
                SharedPrefsData.setAccuracy(mLocation.getAccuracy());
                SharedPrefsData.setLatitude(mLocation.getLatitude());
                SharedPrefsData.setLongitude(mLocation.getLongitude());
                SharedPrefsData.setBearing(mLocation.getBearing());
                SharedPrefsData.setSpeed(mLocation.getSpeed());
            }
            else{
                // When the best provider has no cached fix, the network provider's last fix is
                // used instead, but only if that provider is enabled.
                if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                {
                    mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(mLocation != null) {
                        SharedPrefsData.setAccuracy(mLocation.getAccuracy());
                        SharedPrefsData.setLatitude(mLocation.getLatitude());
                        SharedPrefsData.setLongitude(mLocation.getLongitude());
                        SharedPrefsData.setBearing(mLocation.getBearing());
                        SharedPrefsData.setSpeed(mLocation.getSpeed());
                    }
                }
            }

            // Sent whenever some provider exists, even if no cached fix was found.
            context.sendBroadcast(new Intent(DriverService.BROADCAST_VEHICLE_SENT));

            mProviderEnabled = true;
            mPrecision = precision;
            // Starting the clock here gives the first provider a full minute before getLocation
            // may downgrade GPS.
            mLastLocationUpdate =  System.currentTimeMillis();
            startListening();
        }else{
            AppLogging.logLocationActivity( "No location provider enabled.");
            mProviderEnabled = false;
        }
    }

    /**
     * Update the best provider in case a better location provider has become enabled.
     */
    public void updateBestProvider(){
        String bestProvider = mLocationManager.getBestProvider(mCriteria, true);
        if(bestProvider != null){
            if(bestProvider.equals(LocationManager.GPS_PROVIDER))
            {
                // Moves to GPS only when GPS was not the setup choice. When it was, the downgrade
                // and retry timers in getLocation decide instead; when there was none, the block
                // below chooses both from scratch.
                if(mOriginalBestProvider != null && !mOriginalBestProvider.equals(LocationManager.GPS_PROVIDER))
                {
                    mBestProvider = bestProvider;
                    stopListening();
                    startListening();
                }
            }
        }
        // When the current provider is missing or disabled, both the current and the setup
        // provider are chosen again from scratch.
        if((mBestProvider == null) || (!mLocationManager.isProviderEnabled(mBestProvider))){
            stopListening();

            // Define the criteria you want to use to get a bestProvider
            mCriteria = new Criteria();
            mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            mBestProvider = mLocationManager.getBestProvider(mCriteria, true);
            mOriginalBestProvider = mLocationManager.getBestProvider(mCriteria, true);

            // Best provider will be null if all providers are disabled
            if(mBestProvider != null){
                mLocation = mLocationManager.getLastKnownLocation(mBestProvider);

                mProviderEnabled = true;
                // The new provider gets a fresh minute before any downgrade.
                mLastLocationUpdate =  System.currentTimeMillis();
                startListening();
            }
            else{
                mProviderEnabled = false;
            }

        }

        // Records whether GPS is in use after any switch above.
        if ((mBestProvider != null) && (mBestProvider.equals(LocationManager.GPS_PROVIDER))) {
            SharedPrefsData.setLocationProviderGPS(true);
        }
        else {
            SharedPrefsData.setLocationProviderGPS(false);
        }
    }


    /**
     * Falls back from GPS to network when GPS has not delivered updates for a minute,
     * and retries GPS ten minutes after such a downgrade.
     */
    public void getLocation() {
        // These checks run only when this method is called. If the last fix is more than 60000 ms
        // old, GPS gives way to network. For example, with the last fix at t=0, the first call
        // after t=60000 ms switches.
        if(mBestProvider.equals(LocationManager.GPS_PROVIDER))
        {
            if(mLastLocationUpdate + 60000L < System.currentTimeMillis()){
                //The location has timed out, so switch over to network.
                mBestProvider = LocationManager.NETWORK_PROVIDER;
                stopListening();
                startListening();
                // Starts the 600000 ms (ten minute) wait before GPS is tried again.
                mTimeGPSDowngraded = System.currentTimeMillis();
                AppLogging.logLocationActivity("Provider changed from GPS to Network due to lack of updates");
            }
        }

        if(mOriginalBestProvider.equals(LocationManager.GPS_PROVIDER))
        {
            if(!mBestProvider.equals(LocationManager.GPS_PROVIDER))
            {
                // For example, after a downgrade at t=60 s, GPS is retried at the first call after
                // t=660 s.
                if(mTimeGPSDowngraded + 600000L < System.currentTimeMillis()){
                    mBestProvider = LocationManager.GPS_PROVIDER;
                    // GPS gets a fresh minute before it may be downgraded again.
                    mLastLocationUpdate = System.currentTimeMillis();
                    stopListening();
                    startListening();
                    AppLogging.logLocationActivity("Provider changed back from Network to GPS, to see if GPS is working better now.");
                }
            }
        }
    }

    public String getBestProvider(){
        return mBestProvider;
    }

    /**
     * Starts listening for location changes
     */
    public void startListening(){
        AppLogging.logLocationActivity( "Start Listening for " + mBestProvider);
        // Asks for updates at least 10000 ms and 50 m apart. The same listener object is used each
        // time, so switches call stopListening first to drop the old registration.
        mLocationManager.requestLocationUpdates(mBestProvider, 10000, 50, this);
    }

    /**
     * Stops listening for location changes by unregistering for updates.
    */
    public void stopListening(){
        AppLogging.logLocationActivity( "Stop Listening for " + mBestProvider);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }

    }

    /**
     * Method used to check if there is a location provider available.
     *
     * @return true or false depending on location providers are available
     */
    public boolean isProviderEnabled() {
        return mProviderEnabled;
    }

    /**
     * Method that runs when there is a location change notification.
     *
     * @param location a location object containing the current location and other extra information.
     */
    public void onLocationChanged(final Location location) {
        AppLogging.logLocationActivity( "Location changed");

        mLocation = location;

        SharedPrefsData.setAccuracy(mLocation.getAccuracy());
        SharedPrefsData.setLatitude(mLocation.getLatitude());
        SharedPrefsData.setLongitude(mLocation.getLongitude());

        // Location.getBearing returns 0 when there is no bearing, so C.SharedPref.NO_BEARING is
        // stored instead to keep "no bearing" apart from due north.
        if(mLocation.hasBearing())
        {
            SharedPrefsData.setBearing(mLocation.getBearing());
        }
        else
        {
            SharedPrefsData.setBearing(C.SharedPref.NO_BEARING);
        }
        SharedPrefsData.setSpeed(mLocation.getSpeed());

        //save the fact that we have just received a location update in the member variable
        mLastLocationUpdate = System.currentTimeMillis();

        //save the fact that we have just received a location update in the sharedpref
        SharedPrefsData.setLocationTime(mLastLocationUpdate);

        // mPrecision is set only when the constructor found a provider, and the caller may also
        // pass null.
        if( mPrecision != null) {
            mPrecision.setText( String.valueOf( location.getAccuracy()) + " m");
        }
    }

    /**
     * Method triggered when user disables the app's location provider in the device's settings.
     *
     * @param provider the location provider
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Method triggered when user enables the app's location provider in the device's settings.
     *
     * @param provider the location provider
     */
    @Override
    public void onProviderEnabled(String provider) {

    }


    /**
     * Method used to define any status changes to the device's location providers.
     *
     * @param provider the location provider
     * @param status an integer with values of LocationProvider.AVAILABLE, TEMPORARILY_UNAVAILABLE and OUT_OF_SERVICE
     * @param extras a bundle or null if the location source does not define any reason codes or extra information in new values.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
