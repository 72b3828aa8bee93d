/*
 * Presenter for running without an ad. prepareAd reports absence at once, so the scheduler opens
 * the main screen as soon as its no-ad delay passes.
 */
package com.common.android.app.splash.ad;

public class NullSplashAdPresenter implements SplashAdPresenter {

    private StartMainActivity startMainActivity;
    private SplashActivityScheduler scheduler;

    public NullSplashAdPresenter(StartMainActivity startMainActivity) {
        this.startMainActivity = startMainActivity;
    }

    public void presentInterstitialAdIfAvailable() {
    }

    public void presentInterstitialAdRightNow() {
        // Uses the scheduler stored by prepareAd, which must have run first.
        this.scheduler.onInterstitialAdAbsent();
    }

    public void startMainActivity() {
        startMainActivity.startMainActivity();
    }

    @Override
    public void prepareAd(SplashActivityScheduler scheduler) {
        this.scheduler = scheduler;
        scheduler.onInterstitialAdAbsent();
    }

}
