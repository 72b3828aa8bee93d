/*
 * Reads drawable resource ids for the interstitial background and close button from the
 * application's manifest meta-data. Both public getters go through getApplicationMetaData. It asks
 * the PackageManager for this package's ApplicationInfo with GET_META_DATA and falls back to an
 * empty Bundle. So a missing package entry or absent meta-data makes a getter return 0 instead of
 * throwing.
 */
package com.common.android.interstitialad.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

/**
 * 从应用的meta-data中读取资源配置的工具类。
 */
public class ResourceMetadataUtil {

    /**
     * Meta-data keys whose integer values the two getters return; the manifest entry must hold a
     * resource reference for getInt to yield a drawable id.
     */
    public static final String BgImgResourceKey = "bg_img";
    public static final String AdCloseImgResourceKey = "ad_close_img";

    @DrawableRes
    public static int getBgImgResource(@NonNull Context context) {
        Bundle bundle = getApplicationMetaData(context);
        if (bundle.containsKey(BgImgResourceKey)) {
            // containsKey is checked first so an absent key gives the explicit 0 below, the value
            // callers test for "not configured".
            return bundle.getInt(BgImgResourceKey);
        } else {
            return 0;
        }
    }

    @DrawableRes
    public static int getAdCloseImgResource(@NonNull Context context) {
        Bundle bundle = getApplicationMetaData(context);
        if (bundle.containsKey(AdCloseImgResourceKey)) {
            return bundle.getInt(AdCloseImgResourceKey);
        } else {
            return 0;
        }
    }

    /**
     * Yields null when the PackageManager throws NameNotFoundException; getApplicationMetaData
     * turns that null into an empty Bundle.
     */
    private static ApplicationInfo getApplicationInfo(@NonNull Context ctx) {
        ApplicationInfo ai = null;
        try {
            ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return ai;
    }

    @NonNull
    private static Bundle getApplicationMetaData(@NonNull Context context) {
        ApplicationInfo ai = getApplicationInfo(context);
        if (ai != null && ai.metaData != null) {
            return ai.metaData;
        } else {
            return new Bundle();
        }
    }
}
