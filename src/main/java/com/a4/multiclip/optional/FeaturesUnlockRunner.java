/*
 * Gates the app's features-unlock request behind a singleton with a pluggable backend (Impl). run
 * checks the stored SecretFeatures state first, then the installed backend. Only when features are
 * still locked and a backend exists does it hand the request to that backend, with a delegate that
 * records a successful unlock and resumes the caller. newRequestOptions falls back to
 * FeaturesUnlockRequestNullOptions while no backend is set.
 */
package com.a4.multiclip.optional;

import android.content.Context;
import android.support.annotation.NonNull;

import com.a4.multiclip.util.SecretFeaturesUtil;
import com.common.android.app.SecretFeatures;
import com.common.android.featuresunlock2.FeaturesUnlockClient;
import com.common.android.featuresunlock2.FeaturesUnlockClientDelegate;
import com.common.android.featuresunlock2.FeaturesUnlockRequestOptions;
import com.common.android.util.ApplicationVersionUtil;

public class FeaturesUnlockRunner {
    // region Singleton
    private static FeaturesUnlockRunner instance = new FeaturesUnlockRunner();

    public static FeaturesUnlockRunner getInstance() {
        return instance;
    }

    // endregion

    // region Impl (interface)
    public interface Impl {
        void run(@NonNull Context context, @NonNull FeaturesUnlockRequestOptions options, @NonNull FeaturesUnlockClientDelegate delegate);

        @NonNull
        FeaturesUnlockRequestOptions newRequestOptions();
    }

    // endregion

    private Impl implementation;

    public Impl getImplementation() {
        return implementation;
    }

    public void setImplementation(Impl implementation) {
        this.implementation = implementation;
    }

    /**
     * The continuation runs at once when features are already unlocked or no backend is set;
     * otherwise it runs from whichever delegate callback the backend invokes, so the caller must
     * not assume it has run when this method returns.
     */
    public void run(@NonNull final Context context, @NonNull FeaturesUnlockRequestOptions options, @NonNull final Runnable continuation) {
        final SecretFeatures secretFeatures = SecretFeaturesUtil.getSecretFeatures(context);
        if (secretFeatures.isUnlocked()) {
            // Already unlocked. Just return.
            continuation.run();
        } else if (implementation == null) {
            // No implementation given. Just return as well.
            continuation.run();
        } else {
            // Read before the request starts so that the unlock is stamped with the version code
            // current when the request was made.
            final int currentVersion = ApplicationVersionUtil.getApplicationVersionCode(context);
            implementation.run(context, options, new FeaturesUnlockClientDelegate() {
                @Override
                public void featuresUnlockClientDidFinish(@NonNull FeaturesUnlockClient client, boolean soleFeatureUnlocked) {
                    if (soleFeatureUnlocked) {
                        secretFeatures.setUnlocked(true, currentVersion);
                    }
                    continuation.run();
                }

                @Override
                public void featuresUnlockClientDidFinishWithError(@NonNull FeaturesUnlockClient client, int errorCode) {
                    // An error leaves the unlock state untouched but still resumes the caller.
                    continuation.run();
                }
            });
        }
    }

    @NonNull
    public FeaturesUnlockRequestOptions newRequestOptions() {
        return null == implementation ? new FeaturesUnlockRequestNullOptions() : implementation.newRequestOptions();
    }
}
