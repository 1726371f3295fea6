// Stand-in for Google Play services' ConnectionResult: only the success code that callers compare with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
