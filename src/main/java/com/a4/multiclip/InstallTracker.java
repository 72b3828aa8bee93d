/*
 * Sends tracking events that record how the app booted and which store referrer installed it.
 * Every event goes through logEvent as one event id with a single key/value parameter.
 */
package com.a4.multiclip;

import android.content.Context;
import android.content.Intent;

import com.common.android.app.flurry.FlurryUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs how the app was started and where it was installed from to the tracker (FlurryUtil,
 * which drops events until it is set up).
 */
public class InstallTracker {
    private final Context context;

    public InstallTracker(Context context) {
        this.context = context;
    }

    public void logEventOnFirstTimeBoot() {
        // The three boot events share the id "boot" and differ only in their "type" value.
        logEvent("boot", "type", "first_time");
    }

    public void logEventOnNormallyBoot() {
        logEvent("boot", "type", "normal");
    }

    public void logEventOnReturnedFromGRC() {
        logEvent("boot", "type", "returned_from_grc");
    }

    /**
     * A new map is built for each event, holding just the one parameter.
     */
    private void logEvent(String eventId, String key, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        FlurryUtil.getInstance().logEvent(eventId, params);
    }

    /**
     * Receives the store's INSTALL_REFERRER broadcast and logs the referrer.
     */
    public static class BroadcastReceiver extends android.content.BroadcastReceiver {
        /**
         * Runs without an app-level instance, so it builds its own tracker from the receiver's
         * context.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String referrer = intent.getStringExtra("referrer");
            // A missing referrer extra is logged as an empty string instead of null.
            new InstallTracker(context).logEvent("install", "referrer", referrer == null ? "" : referrer);
        }
    }
}
