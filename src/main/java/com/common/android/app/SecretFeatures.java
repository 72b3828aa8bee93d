/*
 * Stores an unlocked flag together with the app version code that set it, so an app update can
 * lock the features again.
 */
package com.common.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.android.util.ApplicationVersionUtil;

/**
 * The unlock state, kept in the private preferences of the given name. Locked until set.
 */
public class SecretFeatures {
    private static final String KEY_UNLOCKED = "unlocked";
    private static final String KEY_VERSION_CODE = "versionCode";

    private final Context context;
    /**
     * Each name gives its own preferences file, so separate instances with different names keep
     * separate states.
     */
    private final SharedPreferences preferences;

    public SecretFeatures(Context context, String name) {
        this.context = context;
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean isUnlocked() {
        return preferences.getBoolean(KEY_UNLOCKED, false);
    }

    /**
     * Records the state against the running version.
     */
    public void setUnlocked(boolean unlocked) {
        // The version code comes from the running app.
        setUnlocked(unlocked, ApplicationVersionUtil.getApplicationVersionCode(context));
    }

    public void setUnlocked(boolean unlocked, int versionCode) {
        // Both keys are written in one commit, which writes synchronously, so the flag and its
        // version are never stored apart.
        preferences.edit().putBoolean(KEY_UNLOCKED, unlocked).putInt(KEY_VERSION_CODE, versionCode).commit();
    }

    /**
     * Locks again when the state was recorded by another version of the app.
     */
    public void resetOnUpdate() {
        // For example, a state unlocked at version 5 and read at version 6 is locked again. A
        // missing version reads as -1, so it always differs. A locked state is left as it is.
        if (isUnlocked() && preferences.getInt(KEY_VERSION_CODE, -1)
                != ApplicationVersionUtil.getApplicationVersionCode(context)) {
            // This records the current version too, so later calls at the same version leave the
            // state alone.
            setUnlocked(false);
        }
    }
}
