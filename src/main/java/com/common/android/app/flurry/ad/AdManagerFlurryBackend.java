/*
 * Shows Flurry banner ads inside a container view that it finds by id, following the activity
 * lifecycle. On start it opens a session and attaches an ad, and on stop it removes the ad and
 * ends the session. A set of containers that have ads attached prevents a second request for the
 * same view. When no ad is ready, a per-container listener is registered with FlurryAdUtil for
 * this ad space and an ad is fetched; the listener displays the ad on arrival or frees the
 * container on failure. An optional delegate can block ads at any point.
 */
package com.common.android.app.flurry.ad;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.common.android.easyadkit.AdManager;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

import java.util.HashSet;
import java.util.Set;

public class AdManagerFlurryBackend implements AdManager.Backend, AdManager.FragmentBackend, AdManager.AdvertisementsEnabledDelegateSupport {
    private String adSpace;
    private int adViewContainerId;

    private AdManagerFlurryBackend() {
    }

    public AdManagerFlurryBackend(String adSpace, int adViewContainerId) {
        this.adSpace = adSpace;
        this.adViewContainerId = adViewContainerId;
    }

    private AdManager.AdvertisementsEnabledDelegate advertisementsEnabledDelegate;

    @Override
    public void setAdvertisementsEnabledDelegate(AdManager.AdvertisementsEnabledDelegate advertisementsEnabledDelegate) {
        this.advertisementsEnabledDelegate = advertisementsEnabledDelegate;
    }

    /**
     * With no delegate, ads are always allowed.
     */
    private boolean canPresentAdvertisement() {
        return advertisementsEnabledDelegate == null
                ? true
                : advertisementsEnabledDelegate.canPresentAdvertisement(this);
    }

    public int getAdViewContainerId() { return adViewContainerId; }
    public void setAdViewContainerId(int adViewContainerId) { this.adViewContainerId = adViewContainerId; }

    /**
     * Ignores the container and always asks for a bottom banner.
     */
    private FlurryAdSize getAdSizeForContainerView(ViewGroup containerView) {
        FlurryAdSize adSize = FlurryAdSize.BANNER_BOTTOM;

        return adSize;
    }

    /**
     * Returns null when the id is missing or names a non-ViewGroup; attachAd() and detachAd() skip
     * a null container.
     */
    private ViewGroup findContainerView(Activity activity) {
        View findView = activity.findViewById(getAdViewContainerId());
        return findView instanceof ViewGroup
                ? (ViewGroup)findView
                : null;
    }

    /**
     * Containers that have an ad shown or on its way; a container is added before the fetch so a
     * repeated start does not fetch twice.
     */
    private Set<ViewGroup> adAttachedViewGroups = new HashSet<>();

    private boolean isAdAttached(ViewGroup containerView) {
        return adAttachedViewGroups.contains(containerView);
    }

    @Override
    public void attachAd(Activity activity, ViewGroup containerView) {
        // Attaches only when Flurry is ready, the delegate allows ads, and this container has
        // nothing attached yet.
        if (containerView != null
                && FlurryAdUtil.getInstance().isReady()
                && canPresentAdvertisement()
                && !isAdAttached(containerView)) {
            adAttachedViewGroups.add(containerView);
            if (FlurryAds.isAdReady(adSpace)) {
                FlurryAds.displayAd(activity, adSpace, containerView);
            }
            else {
                FlurryAdListener adListener = new CustomFlurryAdListener(activity, containerView);
                // The listener is stored per ad space, so a later fetch for the same ad space
                // replaces this one in FlurryAdUtil.
                FlurryAdUtil.getInstance().putAdListener(adSpace, adListener);
                FlurryAds.fetchAd(activity, adSpace, containerView, getAdSizeForContainerView(containerView));
            }
        }
    }

    @Override
    public void detachAd(Activity activity, ViewGroup containerView) {
        // Removes the ad and frees the container so the next attachAd() fetches again.
        if (containerView != null && FlurryAdUtil.getInstance().isReady()) {
            FlurryAds.removeAd(activity, adSpace, containerView);
            adAttachedViewGroups.remove(containerView);
        }
    }

    @Override
    public void resumeAd(Activity activity, ViewGroup containerView) { }

    @Override
    public void pauseAd(Activity activity, ViewGroup containerView) { }

    /**
     * Carries the activity and container of one fetch, so the ad that arrives is shown in the view
     * that requested it.
     */
    private class CustomFlurryAdListener extends FlurryAdUtil.FlurryNullAdListener {
        private CustomFlurryAdListener() {}
        CustomFlurryAdListener(Activity activity, ViewGroup containerView) {
            this.activity = activity;
            this.containerView = containerView;
        }

        private Activity activity;
        private ViewGroup containerView;

        @Override
        public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
            // Checks the delegate again at display time, since permission may have changed while
            // the ad was loading.
            return canPresentAdvertisement();
        }

        @Override
        public void spaceDidFailToReceiveAd(String adSpace) {
            // Frees the container so a later attach can try again.
            adAttachedViewGroups.remove(containerView);
        }

        @Override
        public void spaceDidReceiveAd(String adSpace) {
            if (canPresentAdvertisement()) FlurryAds.displayAd(activity, adSpace, containerView);
        }

    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroy(Activity activity) {

    }

    @Override
    public void onActivityStart(Activity activity) {
        // The session starts before the attach, so attachAd() sees a ready Flurry state once an
        // API key is set.
        FlurryAdUtil.getInstance().onStartSession(activity);
        attachAd(activity, findContainerView(activity));
    }

    @Override
    public void onActivityStop(Activity activity) {
        detachAd(activity, findContainerView(activity));
        FlurryAdUtil.getInstance().onEndSession(activity);
    }

    @Override
    public void onActivityResume(Activity activity) {

    }

    @Override
    public void onActivityPause(Activity activity) {

    }

    @Override
    public void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
}
