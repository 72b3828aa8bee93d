/*
 * Checks once whether the MoPub SDK is on the classpath and caches the answer.
 */
package com.common.android.app.mopub;

public class MopubUtil {

    /**
     * Null means not checked yet.
     */
    private static Boolean isSdkAvailable = null;

    public static boolean isSdkAvailable() {
        if (isSdkAvailable != null) {
            return isSdkAvailable;
        }
        // Set before the lookup, so a missing class leaves false cached and the lookup is never
        // retried.
        isSdkAvailable = false;
        try {
            isSdkAvailable = (Class.forName("com.mopub.mobileads.MoPubView") != null);
        } catch (ClassNotFoundException e) {
            // skip
        }

        return isSdkAvailable;
    }
}
