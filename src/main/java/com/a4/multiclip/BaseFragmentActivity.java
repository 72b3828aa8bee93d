/*
 * Base activity that forwards lifecycle events to AdManager for activities marked
 * ActivityBaseBannerAd, reports start and stop to the tracker, swaps fragments within one
 * container, and shows a rectangle ad inside a dialog. Back pops the fragment stack unless the top
 * fragment intercepts it, and finishes the activity once the stack is empty. Dialog ads flow
 * through a loader: prepareDialogAd creates it, takeDialogAd hands out an ad, and dismissing the
 * dialog returns that ad and starts preparing another. One shared delegate carries the current ad,
 * spec and callback to DialogAdFragment, which fetches it through getDelegate.
 */
package com.a4.multiclip;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import app.R;

import com.a4.multiclip.dialogad.DialogAdFragmentButtonCallback;
import com.a4.multiclip.dialogad.DialogAdFragmentDialogSpec;
import com.a4.multiclip.dialogad.MoPubRectangleAdFactory;
import com.common.android.app.bannerad.GenericBannerAd;
import com.common.android.app.ex.dialogad.DialogAdFragment;
import com.common.android.app.ex.dialogad.RectangleAdLoader;
import com.common.android.easyadkit.AdManager;

public class BaseFragmentActivity extends ActionBarActivity implements DialogAdFragment.DelegateProvider {

    /**
     * Marker with no methods: a subclass that implements it opts in to the activity-level banner
     * ad calls below.
     */
    public interface ActivityBaseBannerAd { }

    /**
     * Checked on every lifecycle event, so the opt-in is fixed by the interfaces the class
     * declares.
     */
    private boolean shouldUseActivityBaseBanneAd() {
        return this instanceof ActivityBaseBannerAd;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldUseActivityBaseBanneAd()) {
            AdManager.getInstance().onActivityCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (shouldUseActivityBaseBanneAd()) {
            AdManager.getInstance().onActivitySaveInstanceState(this, outState);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (shouldUseActivityBaseBanneAd()) {
            AdManager.getInstance().onActivityDestory(this);
        }
        
        // Runs for every activity, marked or not, so any loader made by prepareDialogAd is
        // destroyed and cleared along with the activity.
        destroyDialogAdLoader();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        if (shouldUseActivityBaseBanneAd()) {
            AdManager.getInstance().onActivityStart(this);
        }

        XEasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        if (shouldUseActivityBaseBanneAd()) {
            AdManager.getInstance().onActivityStop(this);
        }
        
        XEasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (shouldUseActivityBaseBanneAd()) {
            AdManager.getInstance().onActivityResume(this);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        if (shouldUseActivityBaseBanneAd()) {
            AdManager.getInstance().onActivityPause(this);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if (shouldUseActivityBaseBanneAd()) {
            AdManager.getInstance().onActivityConfigurationChanged(this, newConfig);
        }
    }
    
    protected void presentFragment(Fragment newFragment) {
        presentFragment(newFragment, true);
    }
    
    /**
     * Replaces whatever fragment is in the container; with addToBackStack true, back() can undo
     * the replacement.
     */
    protected void presentFragment(Fragment newFragment, boolean addToBackStack) {
        presentFragment(getFragmentContainerId(), newFragment, addToBackStack);
    }

    /**
     * Subclasses with another layout override this; back() uses the same id to find the fragment
     * it asks.
     */
    protected int getFragmentContainerId() {
        return R.id.fragmentContainer;
    }

    private void presentFragment(int containerId, Fragment newFragment, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, newFragment);
        if (addToBackStack) {
            // An unnamed entry is enough because entries are only ever popped one at a time.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    public static interface BackKeyInterceptor {
        boolean onBackPressed();
    }

    /**
     * Intercepts back button pressing.
     * Default behavior pops stack. But if designated fragment implements BackKeyInterceptor and its interceptor
     * returns true, this method ignores back button pressing.
     */
    protected void back() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With no entries left, back leaves the activity instead of removing the last fragment.
        // Example: after one presentFragment(f) with the default back-stack flag, the first back
        // pops f's entry and the second finishes the activity.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Fragment fragment = fragmentManager.findFragmentById(getFragmentContainerId());
            if (fragment instanceof BackKeyInterceptor) {
                // Returning true consumes the press, so neither a pop nor a finish happens.
                if (((BackKeyInterceptor)fragment).onBackPressed()) {
                    return;
                }
            }

            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    public void trackPageView(String page, boolean dispatch) {
    }

    private RectangleAdLoader dialogAdLoader;

    /**
     * Builds each new ad the loader asks for, passing this activity in.
     */
    private RectangleAdLoader.AdFactory dialogAdFactory = new RectangleAdLoader.AdFactory() {
        @Override
        public GenericBannerAd newAd() {
            return MoPubRectangleAdFactory.newPreplayAd(BaseFragmentActivity.this);
        }
    };

    private RectangleAdLoader getDialogAdLoader() {
        return dialogAdLoader;
    }

    private void createDialogAdLoaderIfNeeded() {
        if (dialogAdLoader == null) {
            dialogAdLoader = new RectangleAdLoader(dialogAdFactory);
        }
    }

    private void destroyDialogAdLoader() {
        if (dialogAdLoader != null) {
            dialogAdLoader.destroy();
            dialogAdLoader = null;
        }
    }

    /**
     * Does nothing when advertising is off, so no loader exists and takeDialogAd later returns
     * null.
     */
    protected void prepareDialogAd() {
        SGApplication application = (SGApplication)getApplication();
        if (application.isAdvertisementEnabled()) {
            createDialogAdLoaderIfNeeded();
            getDialogAdLoader().prepare();
        }
    }

    /**
     * When the loader has nothing ready, it is asked to prepare again so a later call may get an
     * ad; this call still returns null.
     */
    private GenericBannerAd takeDialogAd() {
        if (getDialogAdLoader() == null) {
            return null;
        }

        GenericBannerAd ad = getDialogAdLoader().take();
        if (ad == null) {
            getDialogAdLoader().prepare();
        }
        return ad;
    }

    /**
     * Called on dismissal: hands the ad back and starts preparing the next one.
     */
    private void releaseDialogAd(GenericBannerAd ad) {
        getDialogAdLoader().release(ad);
        getDialogAdLoader().prepare();
    }

    /**
     * The continuation runs only for button 0. That is also what happens at once when no ad is
     * ready, so the caller's action proceeds either way; other buttons skip it.
     */
    protected boolean showDialogAd(final Runnable continuation) {
        return showDialogAd(null, new DialogAdFragmentButtonCallback() {
            @Override
            public void onButtonClick(int buttonIndex) {
                if (buttonIndex == 0) {
                    continuation.run();
                }
            }
        });
    }

    /**
     * Returns false when no ad was available, after invoking the callback with button 0 right
     * away. Otherwise the delegate's fields are overwritten for this dialog, so state is held for
     * only one dialog ad at a time.
     */
    public boolean showDialogAd(DialogAdFragment.DialogSpec dialogSpec, DialogAdFragmentButtonCallback buttonCallback) {
        boolean shown = false;

        GenericBannerAd ad = takeDialogAd();
        if (ad == null) {
            buttonCallback.onButtonClick(0);
        } else {
            dialogAdFragmentDelegate.activity = this;
            dialogAdFragmentDelegate.ad = ad;
            dialogAdFragmentDelegate.dialogSpec = dialogSpec;
            dialogAdFragmentDelegate.buttonCallback = buttonCallback;

            showDialogAd(DialogAdFragment.newInstance());
            shown = true;
        }

        return shown;
    }

    private void showDialogAd(DialogAdFragment dialogAdFragment) {
        dialogAdFragment.show(getSupportFragmentManager(), "dialogAd");
    }

    /**
     * Static, so its only link to the activity is the explicit activity field.
     */
    private static class DialogAdFragmentDelegate implements DialogAdFragment.Delegate {

        BaseFragmentActivity activity;
        GenericBannerAd ad;
        DialogAdFragment.DialogSpec defaultDialogSpec;
        DialogAdFragment.DialogSpec dialogSpec;
        DialogAdFragmentButtonCallback buttonCallback;

        DialogAdFragmentDelegate(BaseFragmentActivity activity) {
            this.activity = activity;
        }

        private DialogAdFragment.DialogSpec getDefaultDialogSpec() {
            if (defaultDialogSpec == null) {
                // Built once per delegate and reused whenever a caller passes no spec.
                defaultDialogSpec = new DialogAdFragmentDialogSpec(activity);
            }
            return defaultDialogSpec;
        }

        @Override
        public DialogAdFragment.DialogSpec getDialogSpec(DialogAdFragment dialogAdFragment) {
            return dialogSpec != null ? dialogSpec : getDefaultDialogSpec();
        }

        @Override
        public View getAdView(DialogAdFragment dialogAdFragment) {
            return ad.getLoadedAdView();
        }

        /**
         * Returns the ad to the loader and clears the field so the delegate no longer holds it.
         */
        @Override
        public void onDismissDialog(DialogAdFragment dialogAdFragment) {
            activity.releaseDialogAd(ad);
            ad = null;
        }

        @Override
        public void onButtonClick(DialogAdFragment dialogAdFragment, int buttonIndex) {
            buttonCallback.onButtonClick(buttonIndex);
        }
    }

    /**
     * One delegate per activity, shared by every DialogAdFragment shown from it and handed out by
     * getDelegate.
     */
    private DialogAdFragmentDelegate dialogAdFragmentDelegate = new DialogAdFragmentDelegate(this);

    @Override
    public DialogAdFragment.Delegate getDelegate(DialogAdFragment dialogAdFragment) {
        return dialogAdFragmentDelegate;
    }

    /**
     * Casts the found view to Toolbar, so the id must name a Toolbar in the current layout.
     */
    protected Toolbar setActionBar(int toolbarId) {
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(toolbar);
        return toolbar;
    }
}
