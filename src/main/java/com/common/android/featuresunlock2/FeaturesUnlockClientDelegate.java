/*
 * Receives a client's outcome: each completed run calls one of these two methods, with either the
 * unlock flag or an error code.
 */
package com.common.android.featuresunlock2;

import android.support.annotation.NonNull;

public interface FeaturesUnlockClientDelegate {
    void featuresUnlockClientDidFinish(@NonNull FeaturesUnlockClient sender, boolean completeVersionUnlocked);
    void featuresUnlockClientDidFinishWithError(@NonNull FeaturesUnlockClient sender, int errorCode);
}
