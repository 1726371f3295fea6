package com.mellabex.driverslibrary;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Comparator;

/**
 * Stateless LatLng ordering shared as a singleton; the rule lives in the activity.
 */
final class LatLngComparator2 implements Comparator {
  private static final LatLngComparator2 instance = new LatLngComparator2();

  private LatLngComparator2() {
  }

  public static Comparator getInstance() {
    return instance;
  }

  @Override
  public int compare(Object p1, Object p2) {
    // Both arguments must be LatLng, or the cast throws.
    return CurrentJobDetailsActivity._lambda$null$1((LatLng) p1, (LatLng) p2);
  }
}
