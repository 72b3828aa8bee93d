/*
 * Bridges a GenericInterstitialAd to a SplashActivityScheduler. prepareAd starts loading the ad
 * and reports the outcome, and the ad's prepare and show callbacks become scheduler events. The
 * scheduler then calls back here to show the ad or to open the main screen. prepareAd must run
 * first, because it stores the scheduler that every later callback and present call uses.
 */
package com.common.android.app.splash.ad;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.common.android.app.interstitialad.GenericInterstitialAd;

public class GenericSplashAdPresenter implements SplashAdPresenter, GenericInterstitialAd.PrepareListener, GenericInterstitialAd.ShowListener {

    private Activity activity;
    private GenericInterstitialAd ad;
    private StartMainActivity startMainActivity;
    private SplashActivityScheduler scheduler;

    public GenericSplashAdPresenter(@NonNull Activity activity, @NonNull GenericInterstitialAd ad, @NonNull StartMainActivity startMainActivity) {
        this.activity = activity;
        this.ad = ad;
        this.startMainActivity = startMainActivity;
    }

    @Override
    public void prepareAd(@NonNull SplashActivityScheduler scheduler) {
        this.scheduler = scheduler;
        // A false return from prepare counts as no ad, so the scheduler can open the main screen
        // without waiting for the ad.
        if (ad != null && ad.prepare(activity, this)) {
            scheduler.onInterstitialAdRequested();
        } else {
            scheduler.onInterstitialAdAbsent();
        }
    }

    // GenericInterstitialAd.PrepareListener

    @Override
    public void onReceiveAd(@NonNull GenericInterstitialAd ad) {
        scheduler.onInterstitialAdProbablyPrepared();
    }

    @Override
    public void onFailedToReceiveAd(@NonNull GenericInterstitialAd ad) {
        scheduler.onInterstitialAdAbsent();
    }

    // SplashAdPresenter

    public void presentInterstitialAdIfAvailable() {
        // Nothing is reported when the ad cannot be shown, so the scheduler waits for a later try
        // or for its force-now timeout.
        if (ad.isReadyToShow() && ad.show(activity, this)) {
            scheduler.onInterstitialAdPresented();
        }
    }

    public void presentInterstitialAdRightNow() {
        if (ad.isReadyToShow() && ad.show(activity, this)) {
            scheduler.onInterstitialAdPresented();
        } else { // error
            // In the scheduler's final phase, reporting absence here leads it to open the main
            // screen.
            scheduler.onInterstitialAdAbsent();
        }
    }

    public void startMainActivity() {
        if (ad != null)
            ad.destroy();
        startMainActivity.startMainActivity();
    }

    // GenericInterstitialAd.ShowListener

    @Override
    public void onShow(@NonNull GenericInterstitialAd ad) {
    }

    @Override
    public void onDismiss(@NonNull GenericInterstitialAd ad) {
        scheduler.onInterstitialAdDismissed();
    }

    @Override
    public void onLeaveApplication(@NonNull GenericInterstitialAd ad) {
    }

}
