/*
 * Contract for a command started with a context, a result handler and untyped arguments.
 */
package com.mellabex.driverslibrary.networkutils;

import android.content.Context;

public interface NetworkCommandInterface {

    public void execute(Context c, NetworkCommandResponseInterface handler, Object... args);
}
