/*
 * Thin gate around the Flurry analytics agent shared through one instance. Availability is found
 * once by looking the agent class up with reflection, and then cached. Sessions and event logging
 * go through only when isReady() holds, meaning the SDK class is present and a non-empty API key
 * is stored, so init() must come first.
 */
package com.common.android.app.flurry;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryUtil {
    private static FlurryUtil sharedInstance = new FlurryUtil();

    public static FlurryUtil getInstance() {
        return sharedInstance;
    }

    private FlurryUtil() {}

    /**
     * Null until the first check; afterwards it holds the cached result, so the reflection lookup
     * runs only once.
     */
    private Boolean isFlurrySdkAvailable;

    public boolean isFlurrySdkAvailable() {
        if (isFlurrySdkAvailable != null) {
            return isFlurrySdkAvailable.booleanValue();
        }

        try {
            isFlurrySdkAvailable = Class.forName("com.flurry.android.FlurryAgent") != null;
        }
        catch (ClassNotFoundException e) {
            isFlurrySdkAvailable = false;
        }

        return isFlurrySdkAvailable.booleanValue();
    }

    private String apiKey;

    /**
     * Stores the key only if the SDK is present and the key is non-empty; otherwise the old key
     * stays and the calls below keep doing nothing.
     */
    public void init(String apiKey) {
        if (isFlurrySdkAvailable() && !TextUtils.isEmpty(apiKey)) {
            setApiKey(apiKey);
        }
    }

    public void onStartSession(Context context) {
        if (isReady()) {
            FlurryAgent.onStartSession(context, apiKey);
        }
    }

    public void onEndSession(Context context) {
        if (isReady()) {
            FlurryAgent.onEndSession(context);
        }
    }

    /**
     * Stores the key with no checks, unlike init().
     */
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public String getApiKey() { return apiKey; }

    public boolean isReady() { return isFlurrySdkAvailable() && !TextUtils.isEmpty(getApiKey()); }


    public void logEvent(String eventId, Map<String, String> params) {
        if (isReady()) {
            FlurryAgent.logEvent(eventId, params);
        }
    }
}
