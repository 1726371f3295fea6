/*
 * No-argument callback signalling that a marker movement has completed.
 */
package com.mellabex.driverslibrary.map;

public interface MarkerMovementListenerInterface {

    void onMovementComplete();
}
