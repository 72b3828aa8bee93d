// Stand-in for the AdColony SDK, which is not served: its activity hooks do nothing.
package com.jirbo.adcolony;

import android.app.Activity;

public final class AdColony {

    private AdColony() {}

    public static void pause() {
    }

    public static void resume(Activity activity) {
    }
}
