/*
 * Reads string resources by name so code can handle values that a build does not define.
 */
package com.common.android.app;

import android.content.Context;

/**
 * Looks up resources by name, for values that a build may leave out.
 */
public class ResUtil {

    /**
     * @return the string resource of that name, or fallback when the app has none
     */
    public static String getString(Context context, String name, String fallback) {
        // getIdentifier returns 0 when the app has no string of that name.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? fallback : context.getString(id);
    }
}
