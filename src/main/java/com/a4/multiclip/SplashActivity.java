/*
 * Specializes the standard splash screen. It supplies the splash drawable, the ads-enabled flag,
 * an interstitial ad factory and a feature-unlock step, and it uses an application setting to pick
 * SillyTopActivity or MainActivity as the next screen. Before the base onCreate runs, it installs
 * tracking hooks that log boot events through InstallTracker. When the main activity is about to
 * start, it registers two video-site handlers with the shared FileFinder and then lets the
 * application set up video sources.
 */
package com.a4.multiclip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.R;

import com.a4.multiclip.optional.FeaturesUnlockRunner;
import com.a4.multiclip.util.InterstitialAdFactoryBuilder;
import com.common.android.app.interstitialad.GenericInterstitialAdFactory;
import com.common.android.app.splash.AbsStandardSplashActivity;
import com.common.android.app.splash.util.SplashViewBuilder;
import com.common.android.filefinder.DailymotionHandler;
import com.common.android.filefinder.FileFinder;
import com.common.android.filefinder.VimeoHandler;

public class SplashActivity extends AbsStandardSplashActivity {

	@Override
	protected Intent newIntentToStartMainActivity() {
		return super.newIntentToStartMainActivity(getMainActivityClass());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		InstallTracker installTracker = new InstallTracker(this);

		// The hooks are installed before super.onCreate so that the base class already has them if
		// it starts tracking during creation. Starting to track logs the first-boot event and
		// finishes this activity. Skipping or finishing tracking logs its own event and then
		// continues through onFinishOrSkipTracking.
		setOpenXTrackerHooks(new OpenXTrackerHooks() {
			@Override
			public void onStartTracking() {
				installTracker.logEventOnFirstTimeBoot();
				finish();
			}

			@Override
			public void onSkipTracking() {
				installTracker.logEventOnNormallyBoot();
				onFinishOrSkipTracking();
			}

			@Override
			public void onFinishTracking() {
				installTracker.logEventOnReturnedFromGRC();
				onFinishOrSkipTracking();
			}
		});

		super.onCreate(savedInstanceState);
	}

	@NonNull
	@Override
	protected SplashViewBuilder setupSplashViewBuilder(@NonNull SplashViewBuilder builder) {
		return builder.context(this).drawable(R.drawable.splash);
	}

	@Override
	protected boolean isAdvertisementEnabled() {
		return getSGApplication().isAdvertisementEnabled();
	}

	private SGApplication getSGApplication() {
		return (SGApplication) getApplication();
	}

	@Override
	protected void performExtraTasksBeforeInterstitialAd(Runnable continuation) {
		// There are no extra tasks, so the continuation runs synchronously and the base flow goes
		// straight on.
		continuation.run();
	}

	@Override
	protected void onStartMainActivity() {
		SGApplication application = getSGApplication();

		// FileFinder is a shared singleton, so these handlers apply to the whole application and
		// not only to this screen.
		FileFinder.getInstance().registerHandler(new DailymotionHandler());
		FileFinder.getInstance().registerHandler(new VimeoHandler());

		application.performExtraSetupForVideoSources();
	}

	@Override
	@Nullable
	protected GenericInterstitialAdFactory buildInterstitialAdFactory() {
		return new InterstitialAdFactoryBuilder().build(this);
	}

	@Override
	protected void unlockFeatures(Runnable continuation) {
		// The continuation is handed to the runner, which is responsible for resuming the splash
		// flow after unlocking.
		FeaturesUnlockRunner.getInstance().run(this, ApiOptions.featuresUnlockOptions(this), continuation);
	}

	private Class<? extends Activity> getMainActivityClass() {
		if (getSGApplication().shouldUseSillyTopActivity()) {
			return CCM.activity(SillyTopActivity.class);
		} else {
			return CCM.activity(MainActivity.class);
		}
	}

}
