/*
 * Blends two map coordinates by a fraction, where 0 gives the first point and 1 the second, in
 * three interchangeable ways behind one method. The two linear forms treat latitude and longitude
 * as flat numbers in degrees, one of them taking the short way across the 180th meridian. The
 * spherical form converts both points to unit vectors, weights them by the angle between them and
 * converts the blend back to degrees.
 */
package com.mellabex.driverslibrary.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Computes intermediate positions between two coordinates, e.g. for moving markers on a map.
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng from, LatLng to);

    class LinearFixed
            implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {

            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;

            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180.0) {
                // Example: from 170 to -170 the delta is -340, so adding 360 gives 20, and a
                // fraction of 0.5 yields 180 rather than 0.
                lngDelta -= Math.signum(lngDelta) * 360.0;
            }

            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class Linear
            implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {

            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            // No meridian handling here: 170 to -170 at a fraction of 0.5 gives 0.
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class Spherical implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {

            double fromLatitude = Math.toRadians(from.latitude);
            double fromLongitude = Math.toRadians(from.longitude);
            double toLatitude = Math.toRadians(to.latitude);
            double toLongitude = Math.toRadians(to.longitude);

            double cosFromLatitude = Math.cos(fromLatitude);
            double cosToLatitude = Math.cos(toLatitude);

            // Computes Spherical interpolation coefficients.
            double angle = computeAngleBetween(fromLatitude, fromLongitude, toLatitude, toLongitude);
            double sinAngle = Math.sin(angle);

            // The haversine angle lies between 0 and pi, so a near-zero sine means the points
            // coincide or are antipodal. Both cases would divide by almost zero below, so the
            // start point is returned unchanged.
            if (sinAngle < 1E-6) {
                return from;
            }

            // Weights of spherical linear interpolation: fraction 0 gives a=1, b=0 and fraction 1
            // gives a=0, b=1, so the end points come out exactly.
            double a = Math.sin((1 - fraction) * angle) / sinAngle;
            double b = Math.sin(fraction * angle) / sinAngle;

            // Converts from polar to vector and interpolate.
            double x = a * cosFromLatitude * Math.cos(fromLongitude) + b * cosToLatitude * Math.cos(toLongitude);
            double y = a * cosFromLatitude * Math.sin(fromLongitude) + b * cosToLatitude * Math.sin(toLongitude);
            double z = a * Math.sin(fromLatitude) + b * Math.sin(toLatitude);

            // Converts interpolated vector back to polar.
            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            double lng = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
        }

        private double computeAngleBetween(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {

            // Haversine's formula
            double dLat = fromLatitude - toLatitude;
            double dLng = fromLongitude - toLongitude;
            // Central angle in radians on a unit sphere; two equator points 90 degrees apart give
            // 2*asin(sqrt(0.5)) = pi/2.
            return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) + Math.cos(fromLatitude) * Math.cos(toLatitude) * Math.pow(Math.sin(dLng / 2), 2)));
        }
    }
}
