package com.common.android.app.interstitialad;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * Implementations pass themselves as the ad argument in callbacks. AggregateInterstitialAd
 * identifies its children by reference.
 */
public interface GenericInterstitialAd {
    /**
     * In the implementations shown, a prepare that returned false never calls this listener.
     */
    interface PrepareListener {
        void onReceiveAd(@NonNull GenericInterstitialAd ad);
        void onFailedToReceiveAd(@NonNull GenericInterstitialAd ad);
    }

    interface ShowListener {
        void onShow(@NonNull GenericInterstitialAd ad);
        void onDismiss(@NonNull GenericInterstitialAd ad);
        void onLeaveApplication(@NonNull GenericInterstitialAd ad);
    }

    /**
     * Invoke after new instance is created.
     */
    boolean prepare(@NonNull Activity activity, @NonNull PrepareListener listener);

    /**
     * Cancel preparation.
     */
    void cancelPreparation();

    /**
     * Indicate whether interstitial is ready to show.
     */
    boolean isReadyToShow();

    /**
     * Show interstitial ad.
     */
    boolean show(@NonNull Activity activity, @NonNull ShowListener listener);

    /**
     * Destroy interstitial ad. Invoke when activity finished.
     */
    void destroy();
}
