/*
 * Adapts an interstitial ad to the exit-ad contract by forwarding each call to the wrapped ad.
 * Load callbacks are passed on with this wrapper instead of the inner ad, so ExitGuard's identity
 * check on its slots matches. A dismissal always reports Unknown, so after the interstitial closes
 * ExitGuard falls back to its exit dialog.
 */
package com.common.android.app.exitad;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.common.android.app.interstitialad.GenericInterstitialAd;

public class GenericInterstitialExitAd implements GenericExitAd {
    GenericInterstitialAd ad;

    public GenericInterstitialExitAd(GenericInterstitialAd ad) {
        this.ad = ad;
    }

    @Override
    public boolean prepare(@NonNull Activity activity, @NonNull final PrepareListener listener) {
        return ad.prepare(activity, new GenericInterstitialAd.PrepareListener() {
            @Override
            public void onReceiveAd(@NonNull GenericInterstitialAd ad) {
                // Passes the wrapper rather than the inner ad, because ExitGuard compares the
                // reported ad with the object it holds.
                listener.onReceiveAd(GenericInterstitialExitAd.this);
            }

            @Override
            public void onFailedToReceiveAd(@NonNull GenericInterstitialAd ad) {
                listener.onFailedToReceiveAd(GenericInterstitialExitAd.this);
            }
        });
    }

    @Override
    public boolean isReadyToShow() {
        return ad.isReadyToShow();
    }

    @Override
    public boolean show(@NonNull Activity activity, @NonNull final ShowListener listener) {
        return ad.show(activity, new GenericInterstitialAd.ShowListener() {
            @Override
            public void onShow(@NonNull GenericInterstitialAd ad) {

            }

            @Override
            public void onDismiss(@NonNull GenericInterstitialAd ad) {
                // An interstitial gives no exit-or-stay answer, so Unknown is reported; ExitGuard
                // then asks the user.
                listener.onDismiss(GenericInterstitialExitAd.this, GenericExitAd.DismissState.Unknown);
            }

            @Override
            public void onLeaveApplication(@NonNull GenericInterstitialAd ad) {

            }
        });
    }

    @Override
    public void destroy() {
        // Clears the reference after destroying, so a second destroy() does nothing.
        if (ad != null) {
            ad.destroy();
            ad = null;
        }
    }
}
