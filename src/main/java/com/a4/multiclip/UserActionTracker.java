/*
 * Forwards a named UI action to XEasyTracker through one shared instance created when the class
 * loads.
 */
package com.a4.multiclip;

import android.content.Context;

/**
 * Sends user UI actions to the tracker.
 */
public class UserActionTracker {

    private static UserActionTracker sharedInstance = new UserActionTracker();

    public static UserActionTracker getInstance() {
        return sharedInstance;
    }

    public void sendUIAction(Context ctx, String uiAction) {
        // The tracker is looked up for the given context on every call.
        XEasyTracker tracker = XEasyTracker.getInstance(ctx);
        tracker.trackUIAction(uiAction);
    }
}
