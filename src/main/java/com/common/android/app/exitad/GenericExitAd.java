/*
 * Defines what an exit ad must do for ExitGuard: load with prepare(), report readiness, show()
 * with a dismissal outcome, and release itself with destroy().
 */
package com.common.android.app.exitad;

import android.app.Activity;
import android.support.annotation.NonNull;

public interface GenericExitAd {
    /**
     * Exit and Cancel pass straight to the caller; Unknown makes ExitGuard ask the user with a
     * dialog.
     */
    enum DismissState {
        Unknown,
        Exit,
        Cancel
    }

    interface PrepareListener {
        void onReceiveAd(@NonNull GenericExitAd ad);
        void onFailedToReceiveAd(@NonNull GenericExitAd ad);
    }

    interface ShowListener {
        void onDismiss(@NonNull GenericExitAd ad, @NonNull DismissState state);
    }

    /**
     * Returning false means loading did not start, and ExitGuard then drops the ad.
     */
    boolean prepare(@NonNull Activity activity, @NonNull PrepareListener listener);
    boolean isReadyToShow();
    boolean show(@NonNull Activity activity, @NonNull ShowListener listener);
    void destroy();
}
