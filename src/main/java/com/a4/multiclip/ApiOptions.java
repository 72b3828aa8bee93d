/*
 * Builds the request options for the app's own servers from optional string resources, so a build
 * can leave them out.
 */
package com.a4.multiclip;

import android.content.Context;

import com.a4.multiclip.optional.FeaturesUnlockRunner;
import com.common.android.app.ResUtil;
import com.common.android.featuresunlock2.FeaturesUnlockRequestOptions;

/**
 * Settings of the requests to the app's own servers, read from string resources by name.
 */
public class ApiOptions {

    /**
     * The host comes from the string featuresunlock_host ("name" or "name:port"); when it is
     * absent or empty, the client derives one from the package id.
     */
    public static FeaturesUnlockRequestOptions featuresUnlockOptions(Context context) {
        // The options start from FeaturesUnlockRunner's defaults, and only the host and SSL flag
        // are set here.
        return FeaturesUnlockRunner.getInstance().newRequestOptions()
                .host(ResUtil.getString(context, "featuresunlock_host", null))
                .useSSL(useSSL(context));
    }

    /**
     * True only when the string api_use_ssl is "true".
     */
    public static boolean useSSL(Context context) {
        // The comparison is exact and case-sensitive, so "True" or a missing resource (null) gives
        // false.
        return "true".equals(ResUtil.getString(context, "api_use_ssl", null));
    }
}
