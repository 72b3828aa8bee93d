/*
 * Shows a MoPub banner inside an activity's container view, driven by activity lifecycle
 * callbacks. onActivityStart finds the container by the configured id and attaches a new MoPubView
 * that loads the ad unit. onActivityDestroy finds the container the same way, then detaches and
 * destroys that view. Each container holds at most one ad view, tracked in a map whose keys and
 * values are both held weakly. Nothing is attached when the MoPub classes are absent, or when the
 * optional delegate refuses.
 */
package com.common.android.app.mopub;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.common.android.easyadkit.AdManager;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class AdManagerMopubBackend
        implements AdManager.Backend,
        AdManager.FragmentBackend,
        AdManager.AdvertisementsEnabledDelegateSupport {

    private String adUnitId;
    private int adViewContainerId;
    /**
     * Keys are weak, so a discarded container drops its entry. Values are weak references, so the
     * map never keeps an ad view alive. An entry whose view was collected reads as no view.
     */
    private WeakHashMap<ViewGroup, WeakReference<MoPubView>> adViews = new WeakHashMap<ViewGroup, WeakReference<MoPubView>>();
    private AdManager.AdvertisementsEnabledDelegate advertisementsEnabledDelegate;

    private AdManagerMopubBackend() {}

    public AdManagerMopubBackend(String adUnitId, int adViewContainerId) {
        this.adUnitId = adUnitId;
        this.adViewContainerId = adViewContainerId;
    }

    public static boolean isSdkAvailable() {
        return MopubUtil.isSdkAvailable();
    }

    @Override
    public void setAdvertisementsEnabledDelegate(AdManager.AdvertisementsEnabledDelegate delegate) {
        this.advertisementsEnabledDelegate = delegate;
    }

    /**
     * With no delegate set, ads are always allowed.
     */
    private boolean canPresentAdvertisement() {
        return (advertisementsEnabledDelegate == null || advertisementsEnabledDelegate.canPresentAdvertisement(this));
    }

    // container get/set

    private MoPubView adViewInContainerView(ViewGroup containerView) {
        return adViewInContainerView(containerView, false);
    }

    /**
     * With remove true, the entry leaves the map in the same lookup, so a later attach on that
     * container starts fresh.
     */
    private MoPubView adViewInContainerView(ViewGroup containerView, boolean remove) {
        WeakReference<MoPubView> adViewWeakRef = remove ? adViews.remove(containerView) : adViews.get(containerView);
        return (adViewWeakRef == null) ? null : adViewWeakRef.get();
    }

    public int getAdViewContainerId() {
        return adViewContainerId;
    }

    public void setAdViewContainerId(int adViewContainerId) {
        this.adViewContainerId = adViewContainerId;
    }

    /**
     * Returns null when the id matches no view or matches a view that is not a ViewGroup. attachAd
     * and detachAd treat null as nothing to do.
     */
    private ViewGroup findContainerView(Activity activity) {
        View v = activity.findViewById(getAdViewContainerId());
        return (v instanceof ViewGroup) ? (ViewGroup) v : null;
    }

    // presenting AD

    @Override
    public void attachAd(Activity activity, ViewGroup containerView) {
        // The last check makes repeated starts harmless: a second onActivityStart on the same
        // container finds the existing view and adds no duplicate.
        if (!isSdkAvailable() || containerView == null || !canPresentAdvertisement() || adViewInContainerView(containerView) != null) {
            return;
        }

        MoPubView adView = new MoPubView(activity);
        adView.setAdUnitId(adUnitId);

        containerView.addView(adView);
        // The view is registered before loadAd, so detachAd can find it and destroy it whatever
        // happens during loading.
        adViews.put(containerView, new WeakReference<MoPubView>(adView));

        adView.loadAd();
    }

    @Override
    public void detachAd(Activity activity, ViewGroup containerView) {
        if (!isSdkAvailable() || containerView == null) {
            return;
        }

        // The entry leaves the map first, so a repeated detach on the same container finds nothing
        // and does not destroy the view twice.
        MoPubView adView = adViewInContainerView(containerView, true);
        if (adView != null) {
            containerView.removeView(adView);
            adView.destroy();
        }
    }

    @Override
    public void resumeAd(Activity activity, ViewGroup containerView) {
        // do nothing
    }

    @Override
    public void pauseAd(Activity activity, ViewGroup containerView) {
        // do nothing
    }

    // life cycle

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        // The container is looked up again by id rather than remembered, so the view removed is
        // the one registered under whichever container bears that id now.
        detachAd(activity, findContainerView(activity));
    }

    @Override
    public void onActivityStart(Activity activity) {
        attachAd(activity, findContainerView(activity));
    }

    @Override
    public void onActivityStop(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityResume(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityPause(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
        // do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // do nothing
    }
}
