/*
 * Base splash screen that owns one SplashActivityScheduler and routes an interstitial ad presenter
 * to it before moving on to the main activity. Subclasses start the scheduler once, then use the
 * assigner created in onCreate to wrap an ad, an ad factory or a starter into a presenter. The
 * assigner registers that presenter with the scheduler and asks it to prepare its ad. Starting the
 * main activity finishes the splash and suppresses the transition animation.
 */
package com.common.android.app.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.common.android.app.interstitialad.GenericInterstitialAd;
import com.common.android.app.interstitialad.GenericInterstitialAdFactory;
import com.common.android.app.splash.ad.GenericSplashAdPresenter;
import com.common.android.app.splash.ad.SplashActivityScheduler;
import com.common.android.app.splash.ad.SplashAdPresenter;
import com.common.android.app.splash.util.SplashViewBuilder;

public class BaseSplashActivity extends Activity {

    /**
     * Every assign overload ends in assign(SplashAdPresenter). The class variants wrap a
     * StartMainActivity that calls back into this activity's startMainActivity(Class).
     */
    public class SplashAdPresenterAssigner {

        private BaseSplashActivity getActivity() {
            return BaseSplashActivity.this;
        }

        private SplashAdPresenter.StartMainActivity newStartMainActivityForClass(final Class<? extends Activity> activityClass) {
            return new SplashAdPresenter.StartMainActivity() {
                @Override
                public void startMainActivity() {
                    getActivity().startMainActivity(activityClass);
                }
            };
        }

        public void assign(GenericInterstitialAdFactory adFactory, Class<? extends Activity> activityClass) {
            assign(adFactory, newStartMainActivityForClass(activityClass));
        }

        public void assign(GenericInterstitialAdFactory adFactory, SplashAdPresenter.StartMainActivity starter) {
            assign(adFactory.newAd(), starter);
        }

        public void assign(GenericInterstitialAd ad, Class<? extends Activity> activityClass) {
            assign(ad, newStartMainActivityForClass(activityClass));
        }

        public void assign(GenericInterstitialAd ad, SplashAdPresenter.StartMainActivity starter) {
            GenericSplashAdPresenter adDelegate = new GenericSplashAdPresenter(getActivity(), ad, starter);
            assign(adDelegate);
        }

        /**
         * Requires a started scheduler: before startSplashActivityScheduler the scheduler is null
         * and this throws. The presenter is set on the scheduler before preparation begins, and
         * prepareAd receives that same scheduler.
         */
        public void assign(SplashAdPresenter splashAdPresenter) {
            getSplashActivityScheduler().setSplashAdPresenter(splashAdPresenter);

            splashAdPresenter.prepareAd(getActivity().getSplashActivityScheduler());
        }
    }


    private SplashActivityScheduler scheduler;
    private SplashAdPresenterAssigner splashAdPresenterAssigner;

    protected void startSplashActivityScheduler() {
        startSplashActivityScheduler(new SplashActivityScheduler(1000, 2000, 5000));
    }

    protected void startSplashActivityScheduler(@NonNull SplashActivityScheduler scheduler) {
        // One scheduler per activity: a second start throws rather than replacing the running one.
        if (this.scheduler != null) {
            throw new IllegalStateException("already started");
        }
        this.scheduler = scheduler;
        this.scheduler.start();
    }

    public SplashActivityScheduler getSplashActivityScheduler() {
        return scheduler;
    }

    /**
     * Null until onCreate has run.
     */
    protected SplashAdPresenterAssigner getSplashAdPresenterAssigner() {
        return splashAdPresenterAssigner;
    }

    protected void setContextViewWithSplashImage(@NonNull SplashViewBuilder splashViewBuilder) {
        setContentView(splashViewBuilder.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, so subclasses must call super.onCreate before using the assigner.
        splashAdPresenterAssigner = new SplashAdPresenterAssigner();
    }

    @Override
    protected void onDestroy() {
        // The scheduler's pending steps would otherwise still start the main activity.
        if (scheduler != null) scheduler.stop();
        super.onDestroy();
    }

    /**
     * Start the specified main activity in a "standard" way: {@link #newIntentToStartMainActivity},
     * {@link #startMainActivity(Intent)}.
     *
     * @param activityClass class of the Activity to start.
     */
    public void startMainActivity(Class<? extends Activity> activityClass) {
        startMainActivity(newIntentToStartMainActivity(activityClass));
    }

    /**
     * Subclasses may override this to add extras or flags; the default is an explicit intent for
     * the class.
     */
    protected Intent newIntentToStartMainActivity(Class<? extends Activity> activityClass) {
        // default, doing "standard" intent
        return new Intent(this, activityClass);
    }

    public void startMainActivity(Intent intent) {
        // Calling finish after startActivity takes the splash off the back stack.
        // overridePendingTransition with two zero resources, called after both, turns off the
        // switch animation.
        startActivity(intent);

        finish();
        overridePendingTransitionForMainActivity();
    }

    protected void overridePendingTransitionForMainActivity() {
        overridePendingTransition(0, 0);
    }
}
