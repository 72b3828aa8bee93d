// Stand-in for Google Play services' InstanceID (play-services-gcm, not served): the push token
// source of a device's Play services, which no host here has, so it gives no token.
package com.google.android.gms.iid;

import android.content.Context;

public class InstanceID {

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    /** Returns null: no token source is available. */
    public String getToken(String authorizedEntity, String scope) {
        return null;
    }
}
