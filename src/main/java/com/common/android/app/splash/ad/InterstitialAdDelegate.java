/*
 * Actions the splash scheduler asks of whatever shows its ad.
 */
package com.common.android.app.splash.ad;

public interface InterstitialAdDelegate {

    void presentInterstitialAdIfAvailable();
    void presentInterstitialAdRightNow();
    void startMainActivity();

}
