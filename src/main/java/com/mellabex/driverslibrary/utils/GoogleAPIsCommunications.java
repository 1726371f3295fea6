/*
 * Fetches a driving route between two coordinates from the Google Directions web service and turns
 * the JSON answer into a GoogleRouteResult. getRoute sends the request through HTTPUtils.
 * parseRoute reads the distance and duration of the first leg of the first route and decodes its
 * overview polyline with decodePoly. The two unit helpers turn the readable distance and duration
 * texts into kilometres and minutes. Failures are logged and reported rather than thrown, so
 * callers get a default or partly filled result.
 */
package com.mellabex.driverslibrary.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.driverslibrary.data.GoogleRouteResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleAPIsCommunications {
    /**
     * Get Route between the start and final coordinates
     * @param pContext
     * @param startLat
     * @param startLng
     * @param finalLat
     * @param finalLng
     * @return
     */
  public static GoogleRouteResult getRoute(Context pContext, double startLat, double startLng, double finalLat, double finalLng) {

        GoogleRouteResult returnResult = new GoogleRouteResult();

        try {
                // The API key comes from the application's manifest meta-data under the maps key
                // name, so the request depends on that entry being present.
                ApplicationInfo ai = pContext.getPackageManager().getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);

                String urlWithoutKey = "https://maps.googleapis.com/maps/api/directions/json?"+"&origin="+startLat+","+startLng+"&destination="+finalLat+","+finalLng+"&sensor=true&key=";
                String url = urlWithoutKey
                        + ai.metaData.getString("com.google.android.maps.v2.API_KEY");
            MyHttpResponse response = HTTPUtils.doHTTPGetRequest (url, null);

            // the API key is left out of the log
            Logger.LOG("DEBUG", "url " + urlWithoutKey + " route: " + response.toString());

            // Only a 200 status is parsed; any other status keeps the empty result created above.
            if (response.getStatusCode() == 200)
            {
                returnResult = parseRoute(response.getContent());
            }
        } catch (ClientProtocolException e)
        {
            new SystemReport(e, "GoogleAPIsCommunications.getRoute()", SystemReport.SEVERE);
            AppLogging.logServerCallException(e);
        } catch (IOException e) {
            AppLogging.logServerCallException(e);
        } catch (Exception e) {
            new SystemReport(e, "GoogleAPIsCommunications.getRoute()", SystemReport.SEVERE);
            AppLogging.logServerCallException(e);
        }

        // Every exception, including a null meta-data bundle, is caught above, so the result
        // returned here is never null.
        return returnResult;

    }

    private static  GoogleRouteResult parseRoute (String routeToParse) {
        GoogleRouteResult result = new GoogleRouteResult();

        try {
            JSONObject jsonObject = new JSONObject(routeToParse);

            // Only the first route and, below, its first leg are used; an empty routes array
            // throws here, and the catch then returns the result still empty.
            JSONObject route = jsonObject.getJSONArray("routes").getJSONObject(0);

            JSONArray legs = route.getJSONArray("legs");
            if (legs != null && legs.length() > 0) {
                String distance = (legs.getJSONObject(0)).getJSONObject("distance").getString("text");
                String time = (legs.getJSONObject(0)).getJSONObject("duration").getString("text");

                result.setDistance(removeUnitsFromDoubleValue(distance));
                result.setTimeForJourney(removeUnitsFromIntValue(time));
            }

            String polylineEncoded = route.getJSONObject("overview_polyline").getString("points");

            // Points are set last, so a missing or malformed polyline keeps the distance and time
            // already set above but leaves the points unset.
            result.setPoints(decodePoly(polylineEncoded));
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Parses the leading number of a distance followed by units, in km, 1 on failure
     * @param pString
     * @return
     */
    private static double removeUnitsFromDoubleValue(String pString) {
        // This takes the number before the first space, so "12.3 km" gives 12.3 and "850 m" 0.85.
        // Double.parseDouble expects '.' in every locale, so "12,3 km" falls back to 1.
        double returnValue = 1;
        try {
            String[] distanceToParse = pString.split(" ");
            returnValue = Double.parseDouble(distanceToParse [0]);
            // Only the exact unit "m" is converted; any other unit word, such as "km", leaves the
            // number as read.
            if (distanceToParse.length > 1 && distanceToParse [1].equals("m")) {
                returnValue /= 1000;
            }

        } catch (Exception e) {
            AppLogging.logServerCallException(e);
            returnValue = 1;
        }
        return returnValue;
    }

    /**
     * Parses a duration of integers each followed by its unit, in minutes, 1 on failure
     * @param pString
     * @return
     */
    private static int removeUnitsFromIntValue(String pString) {
        // "25 mins" gives 25, "1 hour 5 mins" 65 and "1 day 2 hours" 1560. A fractional or empty
        // part falls back to 1.
        int returnValue = 1;
        try {
            String[] durationToParse = pString.split(" ");
            // Reset from the fallback 1 to 0, because the loop sums each number-unit pair into
            // this value.
            returnValue = 0;
            for (int i = 0; i < durationToParse.length; i += 2) {
                int count = Integer.parseInt(durationToParse [i]);
                String unit = i + 1 < durationToParse.length ? durationToParse [i + 1] : "";
                // A unit that starts with neither "day" nor "hour", or a trailing number with no
                // unit, counts as minutes.
                returnValue += unit.startsWith("day") ? count * 1440 : unit.startsWith("hour") ? count * 60 : count;
            }
        } catch (Exception e) {
            AppLogging.logServerCallException(e);
            returnValue = 1;
        }
        return returnValue;
    }

    /**
     * Builds a flat list from the first leg: the end location of every step as {lat, lng}, with 0
     * for a missing coordinate. When the leg has a distance text, a leading {distance, 0} entry is
     * added, holding the number before its first space, or 1 if that fails to parse.
     */
    private static List<double[]> parseRouteOld(String routeToParse) {
        List<double[]> returnValue = new ArrayList<double[]>();

        try {
            JSONObject jsonObject = new JSONObject(routeToParse);

            if (jsonObject.has("routes")) {
                JSONArray routes = new JSONArray(jsonObject.getString("routes"));

                if (routes.length() > 0) {
                    JSONObject routesObject = routes.getJSONObject(0);

                    if (routesObject.has("legs")) {
                        JSONArray legsArray = new JSONArray(routesObject.getString("legs"));
                        if (legsArray.length() > 0) {
                            JSONObject legsObject = legsArray.getJSONObject(0);

                            if (legsObject.has("steps")) {
                                JSONArray stepsArray = new JSONArray(legsObject.getString("steps"));

                                JSONObject tempJSONStep = null;
                                JSONObject tempJSONPoint = null;
                                for (int i = 0; i < stepsArray.length(); i++) {
                                    tempJSONStep = stepsArray.getJSONObject(i);

                                    if (tempJSONStep.has("end_location")) {
                                        tempJSONPoint = new JSONObject(tempJSONStep.getString("end_location"));
                                        double lat = tempJSONPoint.has("lat") ? tempJSONPoint.getDouble("lat") : 0;
                                        double lng = tempJSONPoint.has("lng") ? tempJSONPoint.getDouble("lng") : 0;
                                        returnValue.add(new double[]{lat, lng});
                                    }

                                }
                            }

                            // Get distance from google's response
                            if (legsObject.has("distance")) {
                                JSONObject distanceObj = new JSONObject(legsObject.getString("distance"));
                                if (distanceObj.has("text")) {
                                    String distanceToParse = distanceObj.getString("text");
                                    double distance = 1;
                                    try {
                                        String[] distanceValue = distanceToParse.split(" ");
                                        distance = Double.parseDouble(distanceValue [0]);
                                    } catch (Exception e) {
                                        AppLogging.logServerCallException(e);
                                    }
                                    // Inserted at index 0 after the step points are added, so the
                                    // distance entry comes first in the returned list.
                                    returnValue.add(0, new double[] { distance, 0 });
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogging.logServerCallException(e);
        }

        return returnValue;
    }

    /**
     * Decodes an encoded polyline string, in which each point is stored as the change in latitude
     * and longitude from the previous point, scaled by 100000.
     */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();

        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 carries 5 data bits, lowest chunk first, and a value of
                // 0x20 or more means another chunk follows; e.g. "A" is 65, giving 2 with no
                // continuation.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // the lowest bit marks a negative value, which is stored inverted
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            // Deltas accumulate, so lat is the running value in 1E-5 degrees: result 2 has a clear
            // low bit and gives dlat 1, adding 0.00001, while "@" gives result 1, whose set low
            // bit yields ~0 = -1.
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng =(((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // A string that ends mid-value, or holds a latitude with no longitude after it, makes
            // charAt throw, and parseRoute catches that.
            LatLng p = new LatLng(
                    (((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }

}
