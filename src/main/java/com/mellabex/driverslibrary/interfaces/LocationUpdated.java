/*
 * No-argument callback fired after each received location fix is recorded.
 */
package com.mellabex.driverslibrary.interfaces;

public interface LocationUpdated {

    public void locationUpdated();
}
