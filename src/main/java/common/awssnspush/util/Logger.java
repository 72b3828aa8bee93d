/*
 * Debug logging under one tag; the arguments go through String.format first.
 */
package common.awssnspush.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "awssnspush";

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
