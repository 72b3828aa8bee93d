/*
 * Null-object request options that FeaturesUnlockRunner returns when no backend is installed:
 * every builder method ignores its argument and returns this same instance, so callers can chain
 * option setters without null checks.
 */
package com.a4.multiclip.optional;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.common.android.featuresunlock2.FeaturesUnlockRequestOptions;

class FeaturesUnlockRequestNullOptions implements FeaturesUnlockRequestOptions {
    @Override
    @NonNull
    public FeaturesUnlockRequestOptions copy() {
        // Copying returns the same object because there is no state to duplicate, so every copy
        // and every chained result is one shared instance.
        return this;
    }

    @Override
    @NonNull
    public FeaturesUnlockRequestOptions company(String value) {
        return this;
    }

    @Override
    @NonNull
    public FeaturesUnlockRequestOptions host(String value) {
        return this;
    }

    @Override
    @NonNull
    public FeaturesUnlockRequestOptions platform(String value) {
        return this;
    }

    @Override
    @NonNull
    public FeaturesUnlockRequestOptions packageId(String value) {
        return this;
    }

    @Override
    @NonNull
    public FeaturesUnlockRequestOptions versionString(String value) {
        return this;
    }

    @Override
    @NonNull
    public FeaturesUnlockRequestOptions useSSL(Boolean value) {
        return this;
    }

    @Override
    @NonNull
    public FeaturesUnlockRequestOptions uri(Uri value) {
        return this;
    }

    @Override
    @NonNull
    public FeaturesUnlockRequestOptions timeout(int value) {
        return this;
    }
}
