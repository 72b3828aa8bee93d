/*
 * Contract for a client that checks in the background whether the complete version is unlocked. It
 * reports either the unlock flag or one of the ERROR_ codes to its delegate, and cancel can stop a
 * request that is still running.
 */
package com.common.android.featuresunlock2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

public interface FeaturesUnlockClient {
    /**
     * ERROR_NONE means success; the client passes every other code to the delegate's error
     * callback.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_MISC = 1;
    public static final int ERROR_CANCELLED = 2;
    public static final int ERROR_UNEXPECTED_RESPONSE = 3;

    public abstract FeaturesUnlockClientDelegate getDelegate();
    public abstract void setDelegate(FeaturesUnlockClientDelegate delegate);

    public abstract void run(@NonNull FeaturesUnlockRequestOptions opts);
    public abstract void run(@Nullable Executor executor, @NonNull FeaturesUnlockRequestOptions opts);

    public abstract boolean cancel();
}
