/*
 * Decides when the splash screen gives way to an interstitial ad or to the main screen. It
 * combines a phase, moved forward by timed Handler callbacks, with an ad state reported by a
 * SplashAdPresenter. Every phase change and most ad events run check, which takes at most one
 * action: open the main screen, force the ad now, or show it if it is ready. Nothing happens until
 * a presenter is set, and nothing more happens once the main screen has started.
 */
package com.common.android.app.splash.ad;

import android.os.Handler;
import android.util.Log;

/**
 * Schedules the splash screen:
 * - show the splash image
 * - after a delay, present the interstitial if it is already prepared
 * - after a further delay, start the main activity if no ad is available
 * - once an ad was requested, present it right away after a timeout,
 *   or start the main activity if it cannot be presented
 * - start the main activity when the interstitial is dismissed
 */
public class SplashActivityScheduler implements InterstitialAdStateListener {

    private static final String TAG = "SplashActivityScheduler";

    /**
     * Declaration order matters, because onNewPhase compares ordinals so that the phase only moves
     * forward and a late or repeated timer cannot move it back.
     */
    private enum Phase {
        ShowSplashImage,
        CanPresentAd,
        ShouldStartMainActivityIfNoAdAvailable,
        ShouldStartMainActivityIfNoAdPresented,
        MainActivityStarted
    }

    /**
     * The state stays Unknown until the presenter reports. Presented, Dismissed and Absent stop
     * any further attempt to show the ad.
     */
    private enum AdState {
        Unknown,
        Absent,
        Requested,
        ProbablyPrepared,
        Presented,
        Dismissed
    }

    private SplashAdPresenter adPresenter;
    private Phase phase = Phase.ShowSplashImage;
    private AdState adState = AdState.Unknown;

    // Phases

    private Runnable presentInterstitialAdIfAvailable = new Runnable() {
        @Override
        public void run() {
            onNewPhase(Phase.CanPresentAd);
        }
    };

    private Runnable startMainActivityIfInterstitialAdUnavailable = new Runnable() {
        @Override
        public void run() {
            onNewPhase(Phase.ShouldStartMainActivityIfNoAdAvailable);
        }
    };

    private Runnable presentInterstitialAdRightNow = new Runnable() {
        @Override
        public void run() {
            onNewPhase(Phase.ShouldStartMainActivityIfNoAdPresented);
        }
    };

    private Handler handler;
    private int waitBeforePresentInterstitialAdIfAvailable;
    private int waitBeforeStartMainActivityIfInterstitialAdUnavailable;
    private int waitBeforePresentInterstitialAdRightNow;

    /**
     * All three delays are in milliseconds. The first two count from start and the last from the
     * moment the ad is requested.
     */
    public SplashActivityScheduler(int waitBeforePresentInterstitialAdIfAvailable, int waitBeforeStartMainActivityIfInterstitialAdUnavailable, int waitBeforePresentInterstitialAdRightNow) {
        this.waitBeforePresentInterstitialAdIfAvailable = waitBeforePresentInterstitialAdIfAvailable;
        this.waitBeforeStartMainActivityIfInterstitialAdUnavailable = waitBeforeStartMainActivityIfInterstitialAdUnavailable;
        this.waitBeforePresentInterstitialAdRightNow = waitBeforePresentInterstitialAdRightNow;
    }

    public SplashActivityScheduler() {
        // With these defaults, a ready ad is shown from 1 s and an absent ad leads to the main
        // screen at 2 s. An ad requested when start runs is forced at 5 s.
        this(1000, 2000, 5000);
    }

    public void start() {

        // Handler() binds to the calling thread's Looper, so the timed steps run on that thread.
        this.handler = new Handler();

        this.handler.postDelayed(presentInterstitialAdIfAvailable, waitBeforePresentInterstitialAdIfAvailable);
        this.handler.postDelayed(startMainActivityIfInterstitialAdUnavailable, waitBeforeStartMainActivityIfInterstitialAdUnavailable);
    }

    /**
     * Drops the pending steps and posts no more, so a splash that has gone starts nothing later.
     */
    public void stop() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    public void setSplashAdPresenter(SplashAdPresenter adPresenter) {
        // Setting the same presenter again is ignored, and a different presenter throws.
        if (this.adPresenter != null) {
            if (this.adPresenter != adPresenter) {
                throw new IllegalStateException("adPresenter cannot be modified once assigned");
            }
        } else {
            this.adPresenter = adPresenter;
            // Runs check at once, so phases or ad events that arrived before the presenter take
            // effect now.
            this.check();
        }
    }

    protected void onNewPhase(Phase phase) {
        if (this.phase.ordinal() >= phase.ordinal()) {
            check();
        } else {
            Log.d(TAG, "onNewPhase " + phase);
            this.phase = phase;
            check();
        }
    }

    public void onInterstitialAdAbsent() {
        this.adState = AdState.Absent;
        check();
    }

    public void onInterstitialAdRequested() {
        // The force-now timeout is posted only while the Handler exists, that is, after start and
        // before stop.
        if (this.handler != null) this.handler.postDelayed(presentInterstitialAdRightNow, waitBeforePresentInterstitialAdRightNow);
        this.adState = AdState.Requested;
    }

    public void onInterstitialAdProbablyPrepared() {
        this.adState = AdState.ProbablyPrepared;
        check();
    }

    public void onInterstitialAdPresented() {
        this.adState = AdState.Presented;
        check();
    }

    public void onInterstitialAdDismissed() {
        this.adState = AdState.Dismissed;
        check();
    }

    private void check() {
        Log.d(SplashActivityScheduler.TAG, "check " + phase + " " + adState);

        if (phase == Phase.MainActivityStarted)
            return;

        if (shouldStartMainActivity() && adPresenter != null) {
            Log.d(TAG, "startMainActivity");
            // The phase is set before the call, so any check that runs during or after the call
            // returns at the top.
            phase = Phase.MainActivityStarted;
            adPresenter.startMainActivity();
        } else if (shouldPresentInterstitialAdRightNow() && adPresenter != null) {
            Log.d(TAG, "presentInterstitialAdRightNow");
            // The presenters here either show the ad, which moves the state to Presented, or
            // report it absent. In this phase, an absent report makes the next check open the main
            // screen.
            adPresenter.presentInterstitialAdRightNow();
        } else if (canPresentInterstitialAdIfPrepared() && adPresenter != null) {
            Log.d(TAG, "presentInterstitialAdIfAvailable");
            adPresenter.presentInterstitialAdIfAvailable();
        }

    }

    private boolean shouldStartMainActivity() {
        boolean result = false;

        switch (adState) {
            case Absent:
                // Absence opens the main screen only from the second timer on. For example, with
                // the defaults, absence reported at 500 ms still waits for the 2000 ms step.
                result = phase == Phase.ShouldStartMainActivityIfNoAdAvailable || phase == Phase.ShouldStartMainActivityIfNoAdPresented;
                break;

            case Dismissed:
                result = true;
                break;
        }
        return result;
    }

    private boolean shouldPresentInterstitialAdRightNow() {
        boolean result = false;

        switch (adState) {
            case Dismissed:
            case Presented:
            case Absent:
                break;

            default:
                result = phase == Phase.ShouldStartMainActivityIfNoAdPresented;
                break;
        }

        return result;
    }

    private boolean canPresentInterstitialAdIfPrepared() {
        boolean result = false;

        switch (adState) {
            case Dismissed:
            case Presented:
            case Absent:
                break;

            default:
                // Showing a ready ad is tried in every phase after the splash image phase.
                result = phase != Phase.ShowSplashImage;
                break;
        }

        return result;
    }

}
