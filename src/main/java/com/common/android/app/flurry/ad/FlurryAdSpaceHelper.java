/*
 * Works out Flurry ad-space names for each kind of ad. A name comes from a string resource named
 * "flurry_adspace" plus a key, and if that is empty it falls back to the package name plus a fixed
 * suffix. A null context gives null.
 */
package com.common.android.app.flurry.ad;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.app.ResUtil;

public class FlurryAdSpaceHelper {
    private static final String AD_SPACE_SUFFIX_BANNER          = ".banner";
    private static final String AD_SPACE_SUFFIX_EXIT            = ".exit";
    private static final String AD_SPACE_SUFFIX_BACKFLIP        = ".splash";
    private static final String AD_SPACE_SUFFIX_MIDDLEFLIP      = ".interstitial";

    /**
     * For example, package com.example.game gives com.example.game.banner here, or
     * com.example.game.exit for the exit ad.
     */
    public static String getDefaultBannerAdSpace(Context context)       { return getDefaultAdSpace(context, AD_SPACE_SUFFIX_BANNER); }
    public static String getDefaultExitAdSpace(Context context)         { return getDefaultAdSpace(context, AD_SPACE_SUFFIX_EXIT); }
    /**
     * Backflip uses the ".splash" suffix and middleflip uses ".interstitial".
     */
    public static String getDefaultBackflipAdSpace(Context context)     { return getDefaultAdSpace(context, AD_SPACE_SUFFIX_BACKFLIP); }
    public static String getDefaultMiddleflipAdSpace(Context context)   { return getDefaultAdSpace(context, AD_SPACE_SUFFIX_MIDDLEFLIP); }

    public static String getDefaultAdSpace(Context context, String suffix) {
        String adSpace = null;

        if (context != null) {
            String packageName = context.getPackageName();
            if (packageName != null) {
                adSpace = packageName + suffix;
            }
        }

        return adSpace;
    }

    public static String getBannerAdSpace(Context context) { return getAdSpace(context, "_banner", AD_SPACE_SUFFIX_BANNER); }
    public static String getBackflipAdSpace(Context context) { return getAdSpace(context, "_back", AD_SPACE_SUFFIX_BACKFLIP); }
    public static String getMiddleflipAdSpace(Context context) { return getAdSpace(context, "_midl", AD_SPACE_SUFFIX_MIDDLEFLIP); }
    public static String getExitAdSpace(Context context) { return getAdSpace(context, "_exit", AD_SPACE_SUFFIX_EXIT); }

    /**
     * For example, a key of "_banner" looks up the resource flurry_adspace_banner. If that
     * resource is missing or empty, the package name plus ".banner" is used.
     */
    public static String getAdSpace(Context context, String key, String defaultAdSpaceSuffix) {
        String adSpace = null;
        if (context != null) {
            String keyValue = ResUtil.getString(context, "flurry_adspace" + key, null);
            if (TextUtils.isEmpty(keyValue)) {
                keyValue = getDefaultAdSpace(context, defaultAdSpaceSuffix);
            }
            adSpace = keyValue;
        }
        return adSpace;
    }
}
