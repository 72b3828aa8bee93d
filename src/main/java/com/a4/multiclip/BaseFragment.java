/*
 * Base fragment that ties a banner ad to its view lifecycle and reports a screen view to the
 * tracker on each start. The ad container is looked up by the adViewContainer id in the fragment's
 * own layout once the activity is created, and that same container is handed to AdManager on
 * attach and detach. It also gives subclasses null-checked access to the support action bar, and a
 * finish that defers to the host activity's back handling.
 */
package com.a4.multiclip;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;

import app.R;

import com.common.android.easyadkit.AdManager;

public class BaseFragment extends Fragment {

    /**
     * Stays null when the layout has no ViewGroup with the ad container id; AdManager is then
     * given null.
     */
    private ViewGroup bannerAdContainerView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() must be non-null here, so subclasses need to return a layout from
        // onCreateView.
        View viewAdContainer = getView().findViewById(R.id.adViewContainer);
        if (viewAdContainer != null && viewAdContainer instanceof ViewGroup) {
            this.bannerAdContainerView = (ViewGroup)viewAdContainer;
        }

        AdManager.getInstance().attachAd(getActivity(), getBannerAdContainerView());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AdManager.getInstance().detachAd(getActivity(), getBannerAdContainerView());
    }

    @Override
    public void onStart() {
        super.onStart();
        AdManager.getInstance().attachAd(getActivity(), getBannerAdContainerView());
        
        sendTrackingLog(getTrackerScreenName());
    }

    private ViewGroup getBannerAdContainerView() {
        return bannerAdContainerView;
    }

    /**
     * Subclasses override this to name their screen; the base returns null, which is still passed
     * to the tracker.
     */
    protected String getTrackerScreenName() {
        return null;
    }
    
    protected void sendTrackingLog(String trackingScreenName) {
        XEasyTracker.getInstance(getActivity()).trackScreen(trackingScreenName);
    }
    
    protected boolean isAdvertisementEnabled() {
        return ((SGApplication)getActivity().getApplication()).isAdvertisementEnabled();
    }

    protected void setActionBarHidden(boolean hidden) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        if (hidden) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }

    /**
     * Inside a BaseFragmentActivity this goes through back(), so a BackKeyInterceptor fragment can
     * refuse and an empty back stack finishes the activity; in any other host the stack is popped
     * directly.
     */
    protected void finish() {
        Activity activity = getActivity();
        if (activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity)activity).back();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    protected ActionBarActivity getActionBarActivity() {
        Activity activity = getActivity();
        return activity instanceof ActionBarActivity ? ((ActionBarActivity) activity) : null;
    }

    protected ActionBar getActionBar() {
        ActionBarActivity actionBarActivity = getActionBarActivity();
        return actionBarActivity == null ? null : actionBarActivity.getSupportActionBar();
    }

    protected void setActionBarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Requires the host to be an ActionBarActivity, since getActionBarActivity returns null
     * otherwise.
     */
    protected android.support.v7.view.ActionMode startActionMode(android.support.v7.view.ActionMode.Callback callback) {
        return getActionBarActivity().startSupportActionMode(callback);
    }
}
