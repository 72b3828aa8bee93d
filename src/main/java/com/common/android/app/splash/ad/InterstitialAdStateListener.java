/*
 * Events an ad presenter reports to the splash scheduler as the interstitial's state changes.
 */
package com.common.android.app.splash.ad;

public interface InterstitialAdStateListener {

    void onInterstitialAdAbsent();
    void onInterstitialAdRequested();
    void onInterstitialAdProbablyPrepared();
    void onInterstitialAdPresented();
    void onInterstitialAdDismissed();

}
