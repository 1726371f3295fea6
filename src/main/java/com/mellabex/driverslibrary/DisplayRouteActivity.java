/*
 * Shows the waypoints stored for one booking as pins on a map, and lets the driver share them as
 * text or close the screen. onCreate reads the booking id from the intent, styles the title bar
 * and buttons, and asks the MapView for its map. Once the map is ready, a DrawWayPoints task loads
 * the waypoint JSON from MyDb off the main thread and parses it with Gson. Back on the main thread
 * it drops a pin for each point and moves the camera to fit them. The activity forwards each of
 * its lifecycle calls to the MapView.
 */
package com.mellabex.driverslibrary;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.WayPoint;
import com.mellabex.driverslibrary.data.WayPoints;
import com.mellabex.driverslibrary.utils.AppCssColors;

public class DisplayRouteActivity extends FragmentActivity {

    /**
     * Booking whose waypoints are read by both the share button and DrawWayPoints. onCreate
     * replaces it with the intent's BOOKING_ID extra, which is null when the extra is absent.
     */
    private String mBookingID = "";
    private ProgressBar mProgressBar;
    private MapView mapView;
    /**
     * Set only in the map-ready callback. DrawWayPoints is started from that same callback, so
     * onPostExecute always finds it assigned.
     */
    private MapboxMap mapboxMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_route);

        mBookingID = getIntent().getStringExtra("BOOKING_ID");

        RelativeLayout titleRL = (RelativeLayout)findViewById(R.id.titleRL);
        titleRL.setBackgroundColor(AppCssColors.getColor("navigation_bar_color", this));

        Button shareRoutesB = (Button)findViewById(R.id.dr_share_routes_b);
        shareRoutesB.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        shareRoutesB.setTextColor(AppCssColors.getColor("action_button_text_color", this));
        shareRoutesB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the raw JSON exactly as stored, not the parsed list, so the receiving app
                // gets the same text that DrawWayPoints parses.
                String waypointsJson = MyDb.getInstance().getWayPointsJSON(mBookingID);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, waypointsJson);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        Button backB = (Button)findViewById(R.id.dr_backB);
        backB.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        backB.setTextColor(AppCssColors.getColor("action_button_text_color", this));
        backB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayRouteActivity.this.finish();
            }
        });

        // Initialises the Mapbox singleton before the MapView below is configured and created.
        Mapbox.getInstance(this, "pk.NotNeeded");
        // Set up tileserverhosting mapbox routes
        mapView = (MapView) findViewById(R.id.mapview);
        // The style URL carries the key kept in the app preferences. When no key is stored, an
        // empty value is appended as is.
        String hostingkey = MyApp.app.getMyPrefs().getString("tilehosting_api_key", "");
        mapView.setStyleUrl("https://maps.tilehosting.com/styles/bright/style.json?key=" + hostingkey);
        // The MapView needs its own onCreate with the saved state before getMapAsync and the
        // lifecycle forwarding below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                DisplayRouteActivity.this.mapboxMap = mapboxMap;
                // Drawing waits for the map to exist, so each map-ready callback triggers one
                // fresh load from MyDb.
                new DrawWayPoints().execute();
            }
        });

        mProgressBar = (ProgressBar)findViewById(R.id.dr_progress_pb);
    }

    // The MapView gets each lifecycle call of the activity.
    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Runs in three steps: show the progress bar, read and parse the JSON in the background, then
     * clear and redraw the map on the main thread.
     */
    class DrawWayPoints extends AsyncTask<Void, Void, WayPoints> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected WayPoints doInBackground(Void... params) {
            // Stays null when Gson throws on malformed JSON, and onPostExecute reports that case
            // as "No Waypoints".
            WayPoints wayPoints = null;
            String wayPointsJSON = MyDb.getInstance().getWayPointsJSON(mBookingID);
            try {
                Gson gson = new Gson();
                wayPoints = gson.fromJson(wayPointsJSON, WayPoints.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return wayPoints;
        }

        @Override
        protected void onPostExecute(WayPoints wayPoints) {
            super.onPostExecute(wayPoints);
            mProgressBar.setVisibility(View.GONE);
            // reset the mapboxMap to initial state.
            mapboxMap.clear();
            // A null result (parse failure, or no stored JSON, since Gson returns null for null
            // input) and an empty list both end here. Either way the user sees a toast on an
            // already cleared map.
            if (wayPoints == null || wayPoints.getWaypoints().size() == 0) {
                Toast.makeText(DisplayRouteActivity.this, "No Waypoints", Toast.LENGTH_SHORT).show();
            } else {
                // The four extremes form the bounding box: north and south are the largest and
                // smallest latitudes, east and west the largest and smallest longitudes. For
                // example, points (10, 20) and (12, 18) give north 12, south 10, east 20 and west
                // 18. get() cannot fail here because the list is non-empty.
                double north = Stream.of(wayPoints.getWaypoints()).max((o1, o2) -> o1.getLatitude() > o2.getLatitude() ? 1 : (o1.getLatitude() < o2.getLatitude() ? -1 : 0)).get().getLatitude();
                double south = Stream.of(wayPoints.getWaypoints()).min((o1, o2) -> o1.getLatitude() > o2.getLatitude() ? 1 : (o1.getLatitude() < o2.getLatitude() ? -1 : 0)).get().getLatitude();
                double east = Stream.of(wayPoints.getWaypoints()).max((o1, o2) -> o1.getLongitude() > o2.getLongitude() ? 1 : (o1.getLongitude() < o2.getLongitude() ? -1 : 0)).get().getLongitude();
                double west = Stream.of(wayPoints.getWaypoints()).min((o1, o2) -> o1.getLongitude() > o2.getLongitude() ? 1 : (o1.getLongitude() < o2.getLongitude() ? -1 : 0)).get().getLongitude();
                // put map pin at each waypoint.
                for (WayPoint wayPoint : wayPoints.getWaypoints()) {
                    LatLng latLng = new LatLng(wayPoint.getLatitude(), wayPoint.getLongitude());
                    // The icon is rebuilt from the same drawable for every point.
                    Icon icon = IconFactory.getInstance(DisplayRouteActivity.this).fromResource(R.drawable.map_ping);
                    mapboxMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(icon)
                    );
                }
                // A single point would give a zero-size box, so the camera instead centres on that
                // point at zoom 16.
                if (wayPoints.getWaypoints().size() == 1) {
                    // Only one point in list, center on this point and lets move on.
                    LatLng latLng = new LatLng(wayPoints.getWaypoints().get(0).getLatitude(), wayPoints.getWaypoints().get(0).getLongitude());
                    CameraPosition.Builder cameraPosBuilder = new CameraPosition.Builder();
                    cameraPosBuilder.target(latLng);
                    cameraPosBuilder.zoom(16);
                    mapboxMap.setCameraPosition(cameraPosBuilder.build());
                } else {
                    // Animates over 500 ms to fit the north/east/south/west box, with 100 pixels
                    // of padding around it.
                    mapboxMap.easeCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                    LatLngBounds.from(north, east, south, west),
                                    100
                            ),
                            500
                    );
                }
            }
        }
    }

}
