package com.mellabex.driverslibrary;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Adapts RouteCallback to the activity's static handler, carrying the activity and point it needs
 * as fields.
 */
final class RouteObtainedCallback implements CurrentJobDetailsActivity.RouteCallback {
  private final CurrentJobDetailsActivity activity;
  private final LatLng latLng;

  private RouteObtainedCallback(CurrentJobDetailsActivity activity, LatLng latLng) {
    this.activity = activity;
    this.latLng = latLng;
  }

  /**
   * A new instance per call, since the activity and point differ per request.
   */
  public static CurrentJobDetailsActivity.RouteCallback create(
          CurrentJobDetailsActivity activity, LatLng latLng) {
    return new RouteObtainedCallback(activity, latLng);
  }

  @Override
  public void routeObtained(CurrentJobDetailsActivity.RouteInfo p1) {
    CurrentJobDetailsActivity._lambda$getRouteMapzen$4(activity, latLng,p1);
  }
}
