package com.mellabex.driverslibrary;

import rx.functions.Func1;

/**
 * Stateless, so one shared instance serves every error mapping.
 */
final class ErrorToNullFunc implements Func1 {
  private static final ErrorToNullFunc instance = new ErrorToNullFunc();

  private ErrorToNullFunc() {
  }

  public static Func1 getInstance() {
    return instance;
  }

  @Override
  public Object call(Object p1) {
    // Only Throwables are expected; anything else throws ClassCastException.
    return CurrentJobDetailsActivity._lambda$getRouteMapzen$6((Throwable) p1);
  }
}
