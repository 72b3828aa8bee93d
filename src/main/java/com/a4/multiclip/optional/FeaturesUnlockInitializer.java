/*
 * Installs the concrete features-unlock backend into the FeaturesUnlockRunner singleton, so later
 * runner calls reach a real client instead of the runner's no-backend path. Options come from
 * FeaturesUnlockRequestOptionsImpl, and each run builds a new FeaturesUnlockClientImpl, attaches
 * the runner's delegate and starts it with the given options.
 */
package com.a4.multiclip.optional;

import android.content.Context;
import android.support.annotation.NonNull;

import com.common.android.featuresunlock2.FeaturesUnlockClient;
import com.common.android.featuresunlock2.FeaturesUnlockClientDelegate;
import com.common.android.featuresunlock2.FeaturesUnlockRequestOptions;
import com.common.android.featuresunlock2.impl.FeaturesUnlockClientImpl;
import com.common.android.featuresunlock2.impl.FeaturesUnlockRequestOptionsImpl;

public class FeaturesUnlockInitializer {
    public static void initialize(@NonNull Context applicationContext) {
        FeaturesUnlockRunner.getInstance().setImplementation(new FeaturesUnlockRunner.Impl() {
            @Override
            @NonNull
            public FeaturesUnlockRequestOptions newRequestOptions() {
                return new FeaturesUnlockRequestOptionsImpl();
            }

            @Override
            public void run(@NonNull Context context, @NonNull FeaturesUnlockRequestOptions options, @NonNull FeaturesUnlockClientDelegate delegate) {
                FeaturesUnlockClient client = new FeaturesUnlockClientImpl(context);
                // The delegate is attached before run so that the finish and error callbacks reach
                // the runner.
                client.setDelegate(delegate);
                client.run(options);
            }
        });
    }
}
