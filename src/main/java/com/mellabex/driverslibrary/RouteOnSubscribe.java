package com.mellabex.driverslibrary;

import com.mapbox.mapboxsdk.geometry.LatLng;

import rx.Observable;
import rx.Subscriber;

/**
 * Subscription body for a route request; on every subscribe, the three points and the subscriber
 * go to the activity's static handler.
 */
final class RouteOnSubscribe implements Observable.OnSubscribe {
  private final CurrentJobDetailsActivity activity;
  private final LatLng first;
  private final LatLng second;
  private final LatLng third;

  private RouteOnSubscribe(
          CurrentJobDetailsActivity activity, LatLng first, LatLng second, LatLng third) {
    this.activity = activity;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  public static Observable.OnSubscribe create(
          CurrentJobDetailsActivity activity, LatLng first, LatLng second, LatLng third) {
    return new RouteOnSubscribe(activity, first, second, third);
  }

  @Override
  public void call(Object p1) {
    CurrentJobDetailsActivity._lambda$getRouteMapzen$5(
            activity, first, second, third, (Subscriber) p1);
  }
}
