// Stand-in for the client of the in-house interstitial ad service, which is not rebuilt: the ad's events.
package com.common.android.interstitialad;

public interface InterstitialAdListener {
    void onReceiveAd(InterstitialAd ad);
    void onFailedToReceiveAd(InterstitialAd ad, InterstitialAdRequest.Error error);
    void onDismissScreen(InterstitialAd ad);
    void onLeaveApplication(InterstitialAd ad);
    void onPresentScreen(InterstitialAd ad);
}
