/*
 * Process-wide entry point that forwards activity lifecycle calls to one Backend and ad container
 * calls to a FragmentBackend, both replaceable at run time. The static block installs a
 * NullBackend, whose methods do nothing, so every call does nothing until a real backend is set.
 * setBackend also adopts its argument as the fragment backend, but only when none is set yet.
 */
package com.common.android.easyadkit;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

public class AdManager {

    public interface AdvertisementsEnabledDelegate {
        /**
         * Returns whether or not advertisements can be presented at
         * this very moment.
         */
        public boolean canPresentAdvertisement(Object obj);
    }

    public interface AdvertisementsEnabledDelegateSupport {
        void setAdvertisementsEnabledDelegate(AdvertisementsEnabledDelegate advertisementsEnabledDelegate);
    }

    public interface FragmentBackend {
        void attachAd(Activity activity, ViewGroup containerView);
        void detachAd(Activity activity, ViewGroup containerView);
        void resumeAd(Activity activity, ViewGroup containerView);
        void pauseAd(Activity activity, ViewGroup containerView);
    }

    /**
     * Implements all three interfaces, so one instance can stand in as backend, fragment backend
     * and delegate holder.
     */
    public static class NullBackend implements Backend, FragmentBackend, AdvertisementsEnabledDelegateSupport {

        @Override
        public void onActivityCreate(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroy(Activity activity) {

        }

        @Override
        public void onActivityStart(Activity activity) {

        }

        @Override
        public void onActivityStop(Activity activity) {

        }

        @Override
        public void onActivityResume(Activity activity) {

        }

        @Override
        public void onActivityPause(Activity activity) {

        }

        @Override
        public void onActivityConfigurationChanged(Activity activity, Configuration configuration) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void attachAd(Activity activity, ViewGroup containerView) {

        }

        @Override
        public void detachAd(Activity activity, ViewGroup containerView) {

        }

        @Override
        public void resumeAd(Activity activity, ViewGroup containerView) {

        }

        @Override
        public void pauseAd(Activity activity, ViewGroup containerView) {

        }

        @Override
        public void setAdvertisementsEnabledDelegate(AdvertisementsEnabledDelegate advertisementsEnabledDelegate) {

        }
    }

    public interface Backend {

        void onActivityCreate(Activity activity, Bundle savedInstanceState);
        void onActivityDestroy(Activity activity);

        void onActivityStart(Activity activity);
        void onActivityStop(Activity activity);

        void onActivityResume(Activity activity);
        void onActivityPause(Activity activity);

        void onActivityConfigurationChanged(Activity activity, Configuration configuration);

        void onActivitySaveInstanceState(Activity activity, Bundle outState);

    }

    private Backend backend;
    private FragmentBackend fragmentBackend;
    /**
     * Fallback used by the ad container calls whenever no fragment backend is set.
     */
    private FragmentBackend nullBackend = new NullBackend();

    /**
     * Created eagerly. Its initializer runs before the static block below, which relies on it
     * being non-null.
     */
    private static AdManager sharedInstance = new AdManager();
    public static AdManager getInstance() {
        return sharedInstance;
    }

    static {
        // NullBackend is also a FragmentBackend, so this call sets the fragment backend as well.
        sharedInstance.setBackend(new NullBackend());
    }

    public Backend getBackend() {
        return backend;
    }

    public void setBackend(Backend backend) {
        this.backend = backend;
        // Because the static block already puts the NullBackend here, a later setBackend with a
        // backend that also implements FragmentBackend leaves the NullBackend in place.
        // setFragmentBackend must be called to route the ad container calls to that backend.
        if (this.fragmentBackend == null) {
            if (backend instanceof FragmentBackend)
                this.setFragmentBackend((FragmentBackend) backend);
        }
    }

    public FragmentBackend getFragmentBackend() {
        return fragmentBackend;
    }

    public void setFragmentBackend(FragmentBackend fragmentBackend) {
        // Setting null makes the ad container calls fall back to the internal NullBackend.
        this.fragmentBackend = fragmentBackend;
    }

    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        // Lifecycle calls go straight to the current backend, without the null fallback that the
        // ad container calls use.
        this.backend.onActivityCreate(activity, savedInstanceState);
    }

    public void onActivityDestory(Activity activity) {
        this.backend.onActivityDestroy(activity);
    }

    public void onActivityStart(Activity activity) {
        this.backend.onActivityStart(activity);
    }

    public void onActivityStop(Activity activity) {
        this.backend.onActivityStop(activity);
    }

    public void onActivityResume(Activity activity) {
        this.backend.onActivityResume(activity);
    }

    public void onActivityPause(Activity activity) {
        this.backend.onActivityPause(activity);
    }

    public void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
        this.backend.onActivityConfigurationChanged(activity, newConfig);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        this.backend.onActivitySaveInstanceState(activity, outState);
    }

    private FragmentBackend getNonNullFragmentBackend() {
        // Lets the four ad container calls work even after setFragmentBackend(null).
        return (this.fragmentBackend == null) ? this.nullBackend : this.fragmentBackend;
    }

    public void attachAd(Activity activity, ViewGroup containerView) {
        getNonNullFragmentBackend().attachAd(activity, containerView);
    }

    public void detachAd(Activity activity, ViewGroup containerView) {
        getNonNullFragmentBackend().detachAd(activity, containerView);
    }

    public void resumeAd(Activity activity, ViewGroup containerView) {
        getNonNullFragmentBackend().resumeAd(activity, containerView);
    }

    public void pauseAd(Activity activity, ViewGroup containerView) {
        getNonNullFragmentBackend().pauseAd(activity, containerView);
    }

    public void setAdvertisementsEnabledDelegate(AdvertisementsEnabledDelegate delegate) {
        // Each of the two backends receives the delegate only if it supports one. When one object
        // is both backend and fragment backend, as after the static block, it receives the
        // delegate twice.
        if (backend instanceof AdvertisementsEnabledDelegateSupport) {
            ((AdvertisementsEnabledDelegateSupport) backend).setAdvertisementsEnabledDelegate(delegate);
        }
        if (fragmentBackend instanceof AdvertisementsEnabledDelegateSupport) {
            ((AdvertisementsEnabledDelegateSupport) fragmentBackend).setAdvertisementsEnabledDelegate(delegate);
        }
    }

}
