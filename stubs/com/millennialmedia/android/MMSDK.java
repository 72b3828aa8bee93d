// Stand-in for the Millennial Media SDK, which is not served: initialising it does nothing.
package com.millennialmedia.android;

import android.content.Context;

public final class MMSDK {

    private MMSDK() {}

    public static void initialize(Context context) {
    }
}
