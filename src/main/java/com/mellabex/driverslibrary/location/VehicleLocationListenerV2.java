/*
 * Singleton that gets the vehicle's position from the Google Play services fused location API and
 * writes each fix into SharedPrefsData, deriving a travel bearing when a fix carries none.
 * Creating the instance builds and connects a GoogleApiClient. onConnected then creates the
 * LocationRequest, starts updates and seeds stored values from the last cached location. Each
 * later fix passes through onLocationChanged, which updates preferences, saves the fix through
 * MyDb and notifies HomeActivity's LocationUpdated callback. Update requests need a connected
 * client and granted fine-location permission; without either, start and stop do nothing.
 */
package com.mellabex.driverslibrary.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.mellabex.driverslibrary.HomeActivity;
import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

// This singleton class determines the vehicle's location using the Google Play services fused location provider
public class VehicleLocationListenerV2 implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OCLocationListenerI {
    private static final String TAG = VehicleLocationListenerV2.class.getSimpleName();
    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    private static final int UPDATE_INTERVAL_IN_SECONDS = 20;
    // Update frequency in milliseconds
    private static final int INTERVAL_MS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds
    private static final int FASTEST_INTERVAL_IN_SECONDS = 10;
    // A fast frequency ceiling in milliseconds
    private static final int FASTEST_INTERVAL_MS = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

                                        private LocationRequest mLocationRequest = null;
                                        private Location mLocation = null;
                                        private GoogleApiClient mGoogleApiClient = null;
                                        /**
                                         * Static and replaced on every getInstance call, so
                                         * permission checks use the most recently supplied
                                         * context.
                                         */
                                        private static Context mContext;
                                        private boolean mIsGooglePlayServiceAvailable = false;
                                        private TextView mPrecision = null;
                                        /**
                                         * The single shared instance, created lazily by
                                         * getInstance.
                                         */
                                        public static VehicleLocationListenerV2 mVehicleLocationListenerV2;


    /**
     * connect() returns before the connection exists; the request and the updates are set up later
     * in onConnected.
     */
    private VehicleLocationListenerV2(Context context, TextView precision) {
        super();
        mPrecision = precision;
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS){
            mIsGooglePlayServiceAvailable = true;
            //context will serve as the context here
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
        else
        {
            // With no client, isProviderEnabled reports false and both starting and stopping
            // updates are skipped.
            mIsGooglePlayServiceAvailable = false;
            AppLogging.logLocationActivity( "Google Play Services Not Available");
        }
    }

    /**
     * The precision view only takes effect on the first call; later precision arguments go
     * nowhere, while their context still replaces mContext.
     */
    public static VehicleLocationListenerV2 getInstance(Context context, TextView precision){
        mContext = context;
        if(mVehicleLocationListenerV2 == null){
            mVehicleLocationListenerV2 =  new VehicleLocationListenerV2(context, precision);
        }
        return mVehicleLocationListenerV2;
    }

    @Override
    public void onLocationChanged(Location location) {

        // A null location is ignored entirely: nothing is stored, saved or notified.
        if(location != null) {

            AppLogging.logLocationActivity("Location changed");

            mLocation = location;

            SharedPrefsData.setAccuracy(mLocation.getAccuracy());
            SharedPrefsData.setLatitude(mLocation.getLatitude());
            SharedPrefsData.setLongitude(mLocation.getLongitude());

            // A stored last-known bearing whose text form is exactly -1.0 is replaced with
            // C.SharedPref.NO_BEARING.
            if (("" + SharedPrefsData.getLastKnownBearing()).equalsIgnoreCase("-1.0")) {
                SharedPrefsData.setLastKnownBearing(C.SharedPref.NO_BEARING);
            }

            // A fix with its own bearing is used directly and becomes the new reference point for
            // later derived bearings.
            if (mLocation.hasBearing()) {
                SharedPrefsData.setBearing(mLocation.getBearing());
                SharedPrefsData.setLastKnownBearing(mLocation.getBearing());
                SharedPrefsData.setLastKnownLatitude(mLocation.getLatitude());
                SharedPrefsData.setLastKnownLongitude(mLocation.getLongitude());
            } else {
                // An unset (C.DefVal.INT) reference coordinate takes the current value.
                if (SharedPrefsData.getLastKnownLatitude() == C.DefVal.INT) {
                    SharedPrefsData.setLastKnownLatitude(SharedPrefsData.getLatitude());
                }
                if (SharedPrefsData.getLastKnownLongitude() == C.DefVal.INT) {
                    SharedPrefsData.setLastKnownLongitude(SharedPrefsData.getLongitude());
                }
                LatLng lastKnownLocation = new LatLng(SharedPrefsData.getLastKnownLatitude(), SharedPrefsData.getLastKnownLongitude());
                LatLng currentLocation = new LatLng(SharedPrefsData.getLatitude(), SharedPrefsData.getLongitude());
                // A bearing is derived only when both latitude and longitude differ from the
                // reference. With reference (10.0, 20.0) and current (10.001, 20.0), the longitude
                // matches, so the previous bearing is reused even though the vehicle moved north.
                if (SharedPrefsData.getLastKnownLatitude() != SharedPrefsData.getLatitude() && SharedPrefsData.getLastKnownLongitude() != SharedPrefsData.getLongitude()) {
                    float bearing = Math.abs(getBearingBetweenNew(lastKnownLocation, currentLocation));
                    SharedPrefsData.setBearing(bearing);
                    SharedPrefsData.setLastKnownBearing(bearing);
                } else {
                    SharedPrefsData.setBearing(SharedPrefsData.getLastKnownBearing());
                }
                // The reference point advances only once the movement exceeds this fix's accuracy
                // radius. With accuracy 15 m, a 10 m shift keeps the old reference, so the next
                // bearing spans the accumulated movement; a 20 m shift moves the reference here.
                float distance = getDistanceBetweenLatLngs(lastKnownLocation, currentLocation);
                if (distance > mLocation.getAccuracy()) {
                    SharedPrefsData.setLastKnownLatitude(mLocation.getLatitude());
                    SharedPrefsData.setLastKnownLongitude(mLocation.getLongitude());
                }
            }
            SharedPrefsData.setSpeed(mLocation.getSpeed());

            // Stamped with the time of receipt, not with the fix's own time.
            SharedPrefsData.setLocationTime(Calendar.getInstance().getTimeInMillis());

            if (mPrecision != null) {
                mPrecision.setText(String.valueOf(location.getAccuracy()) + " m");
            }
            // Every accepted fix is written to the database after the preference values have been
            // updated.
            MyDb.getInstance().addLocationToDb(location);
            // The static callback is notified last, so a listener reading SharedPrefsData sees
            // this fix.
            if (HomeActivity.mLocationUpdated != null) {
                HomeActivity.mLocationUpdated.locationUpdated();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // This only removes updates; nothing here retries the connection.
        stopLocationUpdates();
    }

    /**
     * Runs once the client connects, the first point at which the update request can be
     * registered.
     */
    @Override
    public void onConnected(Bundle bundle) {

        /*
         * Create the location request to start receiving updates
         */
        mLocationRequest = LocationRequest.create();
        // Preferred interval is 20000 ms (1000 × 20), and fixes are accepted no more often than
        // every 10000 ms.
        mLocationRequest.setInterval(INTERVAL_MS);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL_MS);

        // C.ENABLE_GPS selects high-accuracy priority; otherwise balanced power accuracy is
        // requested.
        if(C.ENABLE_GPS){
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        else
        {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        startLocationUpdates();


        // The last known location can only be read with the location permission granted
        if (ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // The seed stores the raw bearing. Unlike onLocationChanged, it does not touch the
            // database, the location time or the callback.
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mLocation != null) {

                SharedPrefsData.setAccuracy(mLocation.getAccuracy());
                SharedPrefsData.setLatitude(mLocation.getLatitude());
                SharedPrefsData.setLongitude(mLocation.getLongitude());
                SharedPrefsData.setBearing(mLocation.getBearing());
                SharedPrefsData.setSpeed(mLocation.getSpeed());
            } else {
                AppLogging.logLocationActivity("Waiting for location.");
            }
        }

    }

    /**
     * Stop receiving location updates
     */
    private void stopLocationUpdates() {
        // Without Play services there is no client, and an unconnected one has no updates to remove.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }
    }

    /**
     * Start receiving location updates
     */
    private void startLocationUpdates() {
        // Without fine-location permission this returns silently and does not request the
        // permission.
        if (ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Without Play services there is no client. Before connection the request is skipped,
        // and onConnected calls this method again.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        //if disconnected, do nothing
    }

    /**
     * No-op: the choice of source is left to the priority set in onConnected.
     */
    @Override
    public void updateBestProvider() {
        //do nothing
    }

    /**
     * Nothing to poll; fixes arrive only through onLocationChanged.
     */
    @Override
    public void getLocation() {
    }

    /**
     * Reflects only Play services availability at construction, not permission, connection state
     * or device location settings.
     */
    @Override
    public boolean isProviderEnabled() {
        return mIsGooglePlayServiceAvailable;
    }

    @Override
    public void startListening() {
        AppLogging.logLocationActivity( "Start Listening");
        startLocationUpdates();
    }

    @Override
    public void stopListening() {
        AppLogging.logLocationActivity( "Stop Listening");
        stopLocationUpdates();
    }

    /**
     * Returns the most recent fix or connection seed, or null until either arrives.
     */
    public Location getLastKnownLocation(){
        return mLocation;
    }

    /**
     * Uses Android's Location.bearingTo on two Location objects built from the points; the
     * provider names are only labels.
     */
    private float getBearingBetween(LatLng start, LatLng end){

        Location startLocation = new Location("FROM");
        startLocation.setLatitude(start.latitude);
        startLocation.setLongitude(start.longitude);

        Location endLocation = new Location("TO");
        endLocation.setLatitude(end.latitude);
        endLocation.setLongitude(end.longitude);

        return startLocation.bearingTo(endLocation);
    }

    // Initial great-circle bearing from start to end, in degrees within [0, 360), rounded to two decimals
    private float getBearingBetweenNew(LatLng start, LatLng end){
        double startLongitude= start.longitude;
        double endLongitude=end.longitude;
        double startLatitude = Math.toRadians(start.latitude);
        double endLatitude = Math.toRadians(end.latitude);
        // Longitudes are subtracted in degrees and converted once; the latitudes are converted
        // separately for the trigonometry.
        double longitudeDifference = Math.toRadians(endLongitude-startLongitude);


        double y = Math.sin(longitudeDifference) * Math.cos(endLatitude);
        double x = Math.cos(startLatitude) * Math.sin(endLatitude) - Math.sin(startLatitude) * Math.cos(endLatitude) * Math.cos(longitudeDifference);
        // Worked case: start (0, 0) and end (0, 1) give x = 0 and y = sin 1° > 0, so atan2 returns
        // 90°, due east. End (0, -1) gives -90°.
        double angle = Math.atan2(y, x); // get bearing

        // Maps the atan2 result into [0, 360), so -90 becomes 270 and 90 stays 90.
        angle = (Math.toDegrees(angle) + 360.0) % 360.0;

        // new BigDecimal(double) keeps the exact binary value, and setScale(2, HALF_UP) then
        // rounds it, e.g. 270.12345 to 270.12.
        BigDecimal bd = new BigDecimal(angle);
        bd = bd.setScale(2, RoundingMode.HALF_UP);

        // floatValue may not hold the two-decimal value exactly.
        return bd.floatValue();
    }

    /**
     * Gives the straight-line distance in meters via Location.distanceTo; onLocationChanged uses
     * it to decide whether the bearing reference point moves.
     */
    private float getDistanceBetweenLatLngs(LatLng start, LatLng end){
        Location startLocation = new Location("FROM");
        startLocation.setLatitude(start.latitude);
        startLocation.setLongitude(start.longitude);

        Location endLocation = new Location("TO");
        endLocation.setLatitude(end.latitude);
        endLocation.setLongitude(end.longitude);

        return startLocation.distanceTo(endLocation);
    }
}
