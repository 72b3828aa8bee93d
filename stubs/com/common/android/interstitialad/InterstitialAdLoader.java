// Stand-in for the client of the in-house interstitial ad service, which is not rebuilt: fetches one ad.
package com.common.android.interstitialad;

public interface InterstitialAdLoader {

    interface ResultListener {
        void onError(InterstitialAdLoader loader, InterstitialAdRequest.Error error);
        void onSuccess(InterstitialAdLoader loader, InterstitialAdSpec ad);
    }

    void start(ResultListener resultListener);

    void cancel();
}
