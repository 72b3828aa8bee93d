/*
 * Fluent builder for the unlock request: each setter stores its value and returns an options
 * object for chaining, and copy returns a separate object. Values left unset are filled with
 * defaults by the client when it runs.
 */
package com.common.android.featuresunlock2;

import android.net.Uri;
import android.support.annotation.NonNull;

public interface FeaturesUnlockRequestOptions {
    @NonNull
    public abstract FeaturesUnlockRequestOptions copy();

    @NonNull
    public abstract FeaturesUnlockRequestOptions company(String value);

    @NonNull
    public abstract FeaturesUnlockRequestOptions host(String value);

    @NonNull
    public abstract FeaturesUnlockRequestOptions platform(String value);

    @NonNull
    public abstract FeaturesUnlockRequestOptions packageId(String value);

    @NonNull
    public abstract FeaturesUnlockRequestOptions versionString(String value);

    @NonNull
    public abstract FeaturesUnlockRequestOptions useSSL(Boolean flag);

    /**
     * A uri set here is requested as is; otherwise the client builds one from host, package id and
     * version.
     */
    @NonNull
    public abstract FeaturesUnlockRequestOptions uri(Uri value);

    @NonNull
    public abstract FeaturesUnlockRequestOptions timeout(int ms);
}
