/*
 * Runs the lifecycle work a top-level activity hands to it: push setup, a page-view track,
 * optional update check and local notifications, the exit-ad guard when ads are enabled, and
 * InMobi setup. onActivityCreated and onActivityDestroyed are meant to bracket the activity's
 * life, and onBackPressed presents the exit ad through the ExitGuard singleton that
 * onActivityCreated prepared. Feature and ad decisions come from the AppFeatures singleton, the
 * SGApplication object and string resources.
 */
package com.a4.multiclip;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import app.R;

import com.a4.multiclip.optional.PushInitializer;
import com.common.android.app.exitad.ExitGuard;
import com.common.android.app.exitad.GenericInterstitialExitAdFactory;
import com.common.android.app.flurry.ad.FlurryAdSpaceHelper;
import com.common.android.app.interstitialad.FlurryAdFactory;
import com.common.android.app.interstitialad.GenericInterstitialAdFactory;
import com.common.android.app.interstitialad.NullInterstitialAdFactory;
import com.common.android.app.mopub.MoPubInterstitialAdFactory;
import com.inmobi.commons.InMobi;

public class TopActivityTaskRunner {

    @NonNull
    private BaseFragmentActivity activity;

    public TopActivityTaskRunner(@NonNull BaseFragmentActivity activity) {
        this.activity = activity;
    }

//=====================================================================================================


    private SGApplication getApplication() {
        // Assumes the application object is an SGApplication; the cast fails otherwise.
        return (SGApplication) activity.getApplication();
    }

    private String getString(int resId) {
        return activity.getString(resId);
    }

//=====================================================================================================

    public void onActivityCreated() {

        setupPush();

        activity.trackPageView("/onCreate", false);

        // Update check and local notification pull each run only when their AppFeatures toggle is
        // on.
        if (AppFeatures.getInstance().isUpdateCheckerEnabled()) {
            getApplication().checkForUpdate(activity);
        }

        if (AppFeatures.getInstance().isLocalNotificationEnabled()) {
            getApplication().pullNotification(activity);
        }

        // The same flag gates onBackPressed, so present is only reached after setup as long as the
        // flag does not change while the activity lives.
        if (getApplication().isAdvertisementEnabled()) {
            setupExitGuard();
        }

        setupInMobi();
    }

    public void onActivityDestroyed() {
        // Unloads the singleton whether or not setup ran.
        teardownExitGuard();
    }

//=====================================================================================================

    private void setupPush() {
        PushInitializer.initialize(activity);
    }


//=====================================================================================================
    //Exit Guard Related
//=====================================================================================================

    private void setupExitGuard() {
        ExitGuard.ExitAdFactory adFactory = setupPrimaryExitGuardAdFactory();

        // setup must come before prepare, which loads the ad ahead of the back press that shows
        // it.
        ExitGuard.getInstance().setup(activity, adFactory, null);
        ExitGuard.getInstance().prepare();
    }

    // Prefers MoPub, then Flurry, otherwise no exit ad
    private ExitGuard.ExitAdFactory setupPrimaryExitGuardAdFactory() {
        GenericInterstitialAdFactory interstitialAdFactory;

        String adUnitId = getString(R.string.mopub_interstitial_unit_id_exit);
        String adSpace = FlurryAdSpaceHelper.getExitAdSpace(activity);

        // An empty resource string means that network is not configured; when both are set the
        // MoPub id wins, and with neither a no-op factory is still passed so ExitGuard always
        // receives one.
        if (!TextUtils.isEmpty(adUnitId)) {
            interstitialAdFactory = new MoPubInterstitialAdFactory(adUnitId);

        } else if (!TextUtils.isEmpty(adSpace)) {
            interstitialAdFactory = new FlurryAdFactory(adSpace);

        } else {
            interstitialAdFactory = new NullInterstitialAdFactory();
        }

        return new GenericInterstitialExitAdFactory(interstitialAdFactory);
    }

    private void teardownExitGuard() {
        ExitGuard.getInstance().unload();
    }

//=====================================================================================================

    private void setupInMobi() {
        String accountId = activity.getString(R.string.inmobi_native_property_id);

        // InMobi is initialised only when the property id resource is non-empty.
        if (!TextUtils.isEmpty(accountId)) {
            InMobi.initialize(activity, accountId);
        }
    }

//=====================================================================================================

    public boolean onBackPressed() {

        // Returning false tells the caller to handle back normally; true means the exit guard has
        // taken over the back press to show its ad.
        if (!getApplication().isAdvertisementEnabled()) {
            return false;
        }

        ExitGuard.getInstance().present(null);
        return true;
    }
}
