package com.mellabex.driverslibrary;

import rx.functions.Action1;

/**
 * Forwards each emitted RouteInfo to the stored callback through the activity's static handler.
 */
final class RouteInfoAction implements Action1 {
  private final CurrentJobDetailsActivity.RouteCallback callback;

  private RouteInfoAction(CurrentJobDetailsActivity.RouteCallback callback) {
    this.callback = callback;
  }

  public static Action1 create(CurrentJobDetailsActivity.RouteCallback callback) {
    return new RouteInfoAction(callback);
  }

  @Override
  public void call(Object p1) {
    // An item that is not a RouteInfo fails the cast.
    CurrentJobDetailsActivity._lambda$getRouteMapzen$7(callback, (CurrentJobDetailsActivity.RouteInfo) p1);
  }
}
