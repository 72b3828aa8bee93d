package com.common.android.app.splash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.common.android.app.interstitialad.GenericInterstitialAd;
import com.common.android.app.interstitialad.GenericInterstitialAdFactory;
import com.common.android.app.splash.ad.GenericSplashAdPresenter;
import com.common.android.app.splash.ad.NullSplashAdPresenter;
import com.common.android.app.splash.ad.SplashAdPresenter;
import com.common.android.app.splash.util.SplashViewBuilder;

/**
 * Flow: onStart calls track, the hook calls onFinishOrSkipTracking, the scheduler starts once,
 * features unlock, extra tasks run, then an ad presenter is built and assigned.
 */
public abstract class AbsStandardSplashActivity extends BaseSplashActivity {

    /**
     * Hooks into OpenX ad tracker.
     */
    public interface OpenXTrackerHooks {
        void onStartTracking();
        void onSkipTracking();
        void onFinishTracking();
    }

    /**
     * Default OpenX hooks.
     */
    protected OpenXTrackerHooks DefaultHooks = new OpenXTrackerHooks() {
        @Override
        public void onStartTracking() {
            // The default start hook closes the splash. The default track() never calls it; it
            // only skips.
            finish();
        }

        @Override
        public void onSkipTracking() {
            onFinishOrSkipTracking();
        }

        @Override
        public void onFinishTracking() {
            onFinishOrSkipTracking();
        }
    };

    /**
     * A helper interface helps record if it is first launch.
     */
    public interface FirstLaunchRecorder {
        boolean isFirstLaunch();
        void recordFirstLaunch();
    }

    public static class FirstLaunchRecorderImpl implements FirstLaunchRecorder {
        private String didLaunchKey;
        private SharedPreferences preferences;

        private FirstLaunchRecorderImpl() {}

        public FirstLaunchRecorderImpl(Context ctx) {
            // Changing the default file name or key makes every existing install look like a first
            // launch again.
            this(ctx, "FirstLaunchRecorder", "didLaunch");
        }

        public FirstLaunchRecorderImpl(Context ctx, String sharedPreferencesName, String didLaunchKey) {
            this(ctx.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE), didLaunchKey);
        }

        public FirstLaunchRecorderImpl(SharedPreferences preferences, String didLaunchKey) {
            init(preferences, didLaunchKey);
        }

        protected void init(SharedPreferences preferences, String didLaunchKey) {
            this.preferences = preferences;
            this.didLaunchKey = didLaunchKey;
        }

        @Override
        public boolean isFirstLaunch() {
            // A missing key counts as first launch.
            return !preferences.getBoolean(didLaunchKey, false);
        }

        @Override
        public void recordFirstLaunch() {
            // commit writes synchronously before returning.
            preferences.edit().putBoolean(didLaunchKey, true).commit();
        }
    }

    /**
     * Never null: setOpenXTrackerHooks replaces null with DefaultHooks.
     */
    private OpenXTrackerHooks openXTrackerHooks = DefaultHooks;

    private FirstLaunchRecorder firstLaunchRecorder;

    /**
     * Subclasses must implement to set the splash image.
     */
    @NonNull
    protected abstract SplashViewBuilder setupSplashViewBuilder(@NonNull SplashViewBuilder builder);

    /**
     * Subclasses must implement to unlock features.
     */
    protected abstract void unlockFeatures(Runnable onFinish);

    /**
     * Subclasses must implement to provide the interstitial ad factory.
     */
    @Nullable
    protected abstract GenericInterstitialAdFactory buildInterstitialAdFactory();

    /**
     * Returns the intent that starts the real activity such as MainActivity.
     */
    @NonNull
    protected abstract Intent newIntentToStartMainActivity();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContextViewWithSplashImage(setupSplashViewBuilder(new SplashViewBuilder()));
    }

    /**
     * Subclasses may override to specify the home icon app ID.
     *
     * @return null by default
     */
    protected String getHomeIconAppId() {
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start. The scheduler check in onFinishOrSkipTracking keeps later starts
        // from repeating the flow.
        track();
    }

    protected OpenXTrackerHooks getOpenXTrackerHooks() {
        return openXTrackerHooks;
    }

    protected void setOpenXTrackerHooks(OpenXTrackerHooks hooks) {
        openXTrackerHooks = (hooks == null) ? DefaultHooks : hooks;
    }

    protected boolean isReturningFromOpenXTrackingIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        // Only the host is compared; scheme and path are ignored.
        return (uri != null && "homeiconret".equals(uri.getHost()));
    }

    protected void track() {
        openXTrackerHooks.onSkipTracking();
    }

    protected void onFinishOrSkipTracking() {
        // Needed because startSplashActivityScheduler throws if a scheduler already exists, and
        // onStart can run more than once.
        if (getSplashActivityScheduler() == null) {
            startSplashActivityScheduler();
            onStartSplashActivityScheduler();
        }
    }

    protected void onStartSplashActivityScheduler() {
        unlockFeatures();
    }

    protected boolean shouldQueryFeaturesUnlocked() {
        return true;
    }

    protected void unlockFeatures() {
        // When false, the subclass unlock is skipped and the flow continues at once.
        if (!shouldQueryFeaturesUnlocked()) {
            onFinishUnlockFeatures();
            return;
        }
        unlockFeatures(new Runnable() {
            @Override
            public void run() {
                onFinishUnlockFeatures();
            }
        });
    }

    /**
     * This method is called when features have been unlocked.
     */
    protected void onFinishUnlockFeatures() {
        performExtraTasksBeforeInterstitialAd(new Runnable() {
            @Override
            public void run() {
                prepareAndShowInterstitalOrJustWait();
            }
        });
    }

    /**
     * Call by checking option or other service if AD is enabled or not.
     *
     * @return true if AD is enabled; or false otherwise
     */
    protected boolean isAdvertisementEnabled() {
        return true;
    }

    /**
     * This method indicates if we should present Advertisement. By default, we should
     * present Advertisement if it is NOT first launch, and {@link #isAdvertisementEnabled()}
     * returns true.
     *
     * @return return true if we should present Advertisement.
     */
    protected boolean shouldPresentAdvertisement() {
        // No ad on first launch. The flag is set only in startMainActivity, so a launch that never
        // reaches the main activity still counts as first.
        return !isFirstLaunch() && isAdvertisementEnabled();
    }

    /**
     * This method returns {@link SplashAdPresenter}. Target may override to supply
     * the a new {@link SplashAdPresenter}.
     *
     * @return {@link SplashAdPresenter}
     */
    protected SplashAdPresenter buildSplashAdPresenter() {
        SplashAdPresenter.StartMainActivity startMainActivity = new SplashAdPresenter.StartMainActivity() {
            @Override
            public void startMainActivity() {
                AbsStandardSplashActivity.this.startMainActivity();
            }
        };

        if (!shouldPresentAdvertisement()) {
            return new NullSplashAdPresenter(startMainActivity);
        }

        GenericInterstitialAd ad = null;

        GenericInterstitialAdFactory adFactory = buildInterstitialAdFactory();
        if (adFactory != null) {
            ad = adFactory.newAd();
        }

        if (ad == null) {
            return new NullSplashAdPresenter(startMainActivity);
        }

        return new GenericSplashAdPresenter(this, ad, startMainActivity);
    }

    /**
     * Override to perform extra tasks before the first ad is executed. Do nothing by default.
     */
    protected void performExtraTasksBeforeInterstitialAd(final Runnable continuation) {
        // Overrides must eventually run the continuation, or no ad presenter is ever assigned.
        continuation.run();
    }

    protected void prepareAndShowInterstitalOrJustWait() {
        getSplashAdPresenterAssigner().assign(buildSplashAdPresenter());
    }

    // first launch

    protected FirstLaunchRecorder getFirstLaunchRecorder() {
        // Created lazily on first use and then reused.
        if (firstLaunchRecorder == null) {
            firstLaunchRecorder = newFirstLaunchRecorder();
        }

        return firstLaunchRecorder;
    }

    /**
     * Override this method to provide customized (or fake) {@link FirstLaunchRecorder}.
     *
     * @return the recorder to be used in this activity
     */
    protected FirstLaunchRecorder newFirstLaunchRecorder() {
        return new FirstLaunchRecorderImpl(this);
    }

    protected boolean isFirstLaunch() {
        return getFirstLaunchRecorder().isFirstLaunch();
    }

    protected void startMainActivity() {
        startMainActivity(newIntentToStartMainActivity());

        // Recorded after the main activity starts, so only later launches can show ads.
        getFirstLaunchRecorder().recordFirstLaunch();

        onStartMainActivity();
    }

    /**
     * Called after the main activity has been started. Does nothing by default.
     */
    protected void onStartMainActivity() {
    }
}
