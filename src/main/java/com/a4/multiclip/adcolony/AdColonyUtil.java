/*
 * Passes activity pause and resume on to the AdColony SDK, but only when that SDK's class can be
 * loaded at run time. The availability check runs once, under a class lock, and its result is
 * cached. register adds a listener to the given hooks that sends state 5 to the resume path and
 * state 6 to the pause path.
 */
package com.a4.multiclip.adcolony;

import android.app.Activity;

import com.a4.multiclip.AdViewHooks;
import com.jirbo.adcolony.AdColony;

public class AdColonyUtil {
    private static boolean isConfigured;

    /**
     * Null means the check has not run yet; after the first call it stays true or false for the
     * life of the process.
     */
    private static Boolean isAdColonySdkAvailable;

    public static boolean isAdColonySdkAvailable() {
        synchronized (AdColonyUtil.class) {
            if (isAdColonySdkAvailable == null) {
                // Set to false before the lookup so that a ClassNotFoundException leaves a cached
                // false and the lookup is not tried again.
                isAdColonySdkAvailable = false;
                try {
                    isAdColonySdkAvailable = Class.forName("com.jirbo.adcolony.AdColony") != null;
                } catch (ClassNotFoundException e) {
                    // NOP
                }
            }
        }
        return isAdColonySdkAvailable;
    }

    public static void onActivityPaused(Activity activity) {
        if (AdColonyUtil.isAdColonySdkAvailable()) {
            AdColony.pause();
        }
    }

    public static void onActivityResumed(Activity activity) {
        if (AdColonyUtil.isAdColonySdkAvailable()) {
            AdColony.resume(activity);
        }
    }

    public static void register(AdViewHooks hooks) {
        if (isAdColonySdkAvailable()) {
            hooks.addListener(new AdViewHooks.Listener() {
                @Override
                public void onActivityStateChange(Activity activity, int state) {
                    switch (state) {
                    case 5: // resumed
                        onActivityResumed(activity);
                        break;
                    case 6: // paused
                        onActivityPaused(activity);
                        break;
                    default:
                        break;
                    }
                }
            });
        }
    }
}
