/*
 * Thin wrapper that turns session start and stop, screen views and UI actions into FlurryUtil
 * calls. Screen and action names travel as the single name entry of an event map, under the event
 * names screen and ui_action.
 */
package com.a4.multiclip;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.common.android.app.flurry.FlurryUtil;

import java.util.HashMap;
import java.util.Map;

public class XEasyTracker {

    /**
     * Each call builds a new tracker instead of returning a shared one.
     */
    public static XEasyTracker getInstance(Context ctx) {
        return new XEasyTracker(ctx);
    }

    private Context ctx;

    private XEasyTracker(Context ctx) {
        this.ctx = ctx;
    }

    public void activityStart(Activity activity) {
        FlurryUtil.getInstance().onStartSession(activity);
    }

    public void activityStop(Activity activity) {
        FlurryUtil.getInstance().onEndSession(activity);
    }

    public void trackScreen(String name) {
        // Null or empty names are dropped without logging anything.
        if (!TextUtils.isEmpty(name)) {
            FlurryUtil.getInstance().logEvent("screen", new FlurryMapBuilder().put("name", name).build());
        }
    }

    public void trackUIAction(String action) {
        if (!TextUtils.isEmpty(action)) {
            FlurryUtil.getInstance().logEvent("ui_action", new FlurryMapBuilder().put("name", action).build());
        }
    }

    private static class FlurryMapBuilder {

        private Map<String, String> map = new HashMap<String, String>();

        FlurryMapBuilder put(String key, String value) {
            map.put(key, value);
            return this;
        }

        Map<String, String> build() {
            // Returns a copy, so later put calls on the builder do not change a map already handed
            // out.
            return new HashMap<String, String>(map);
        }
    }
}
