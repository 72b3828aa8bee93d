// Stand-in for Google Play services, whose host app no machine here has: the result code its
// callers name.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
