/*
 * Builds exit ads by wrapping interstitial ads from a GenericInterstitialAdFactory. When that
 * factory returns null, a NullInterstitialAd is wrapped instead, so newExitAd() always returns a
 * non-null GenericInterstitialExitAd.
 */
package com.common.android.app.exitad;

import android.support.annotation.NonNull;

import com.common.android.app.interstitialad.GenericInterstitialAd;
import com.common.android.app.interstitialad.GenericInterstitialAdFactory;
import com.common.android.app.interstitialad.NullInterstitialAd;

public class GenericInterstitialExitAdFactory implements ExitGuard.ExitAdFactory {
    @NonNull
    private GenericInterstitialAdFactory adFactory;

    public GenericInterstitialExitAdFactory(@NonNull GenericInterstitialAdFactory adFactory) {
        this.adFactory = adFactory;
    }

    @Override
    public GenericExitAd newExitAd() {
        GenericInterstitialAd interstitialAd = adFactory.newAd();
        if (interstitialAd == null) {
            interstitialAd = new NullInterstitialAd();
        }

        return new GenericInterstitialExitAd(interstitialAd);
    }
}
