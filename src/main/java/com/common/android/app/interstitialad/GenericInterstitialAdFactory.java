package com.common.android.app.interstitialad;

import android.support.annotation.Nullable;

/**
 * Generic interstitial ad factory.
 */
public interface GenericInterstitialAdFactory {
    /**
     * Get generic interstitial ad instance.
     * Return null if unable to create instance.
     */
    @Nullable
    GenericInterstitialAd newAd();
}
