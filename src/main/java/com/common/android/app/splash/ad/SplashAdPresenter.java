/*
 * Ad presenter contract, where prepareAd hands over the scheduler that receives ad events.
 */
package com.common.android.app.splash.ad;

public interface SplashAdPresenter extends InterstitialAdDelegate  {

    void prepareAd(SplashActivityScheduler scheduler);

    interface StartMainActivity {
        void startMainActivity();
    }

}
