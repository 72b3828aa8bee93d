/*
 * Wraps one MoPub banner view behind the generic banner interface and turns MoPub's load callbacks
 * into one-shot load-listener notifications. The view is created, given the ad unit and bound to
 * this object as its listener at construction. load starts a request, and the view is handed out
 * only after a load has succeeded.
 */
package com.common.android.app.mopub;

import android.content.Context;
import android.view.View;

import com.common.android.app.bannerad.GenericBannerAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class MoPubBannerAd implements GenericBannerAd, MoPubView.BannerAdListener {

    private MoPubView adView;
    private GenericBannerAd.LoadListener loadListener;
    /**
     * Set on the first successful load and never cleared, so a later failure leaves a previously
     * loaded view available.
     */
    private boolean isLoaded;

    private MoPubBannerAd() {}

    public MoPubBannerAd(Context context, String adUnitId) {
        adView = new MoPubView(context);
        adView.setAdUnitId(adUnitId);
        adView.setBannerAdListener(this);
    }

    protected MoPubView getAdView() {
        return adView;
    }

    // GenericBannerAd

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public View getLoadedAdView() {
        // Null until onBannerLoaded has run at least once.
        return isLoaded ? adView : null;
    }

    @Override
    public void load() {
        adView.loadAd();
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void setLoadListener(LoadListener listener) {
        loadListener = listener;
    }

    // MoPubView.BannerAdListener

    @Override
    public void onBannerClicked(MoPubView tag) {}

    @Override
    public void onBannerCollapsed(MoPubView tag) {}

    @Override
    public void onBannerExpanded(MoPubView tag) {}

    @Override
    public void onBannerFailed(MoPubView tag, MoPubErrorCode errorCode) {
        // The listener is dropped after firing, so it hears one outcome only. A caller who wants
        // the next result must set it again.
        if (loadListener != null) {
            loadListener.onFailed(this);
            loadListener = null;
        }
    }

    @Override
    public void onBannerLoaded(MoPubView tag) {
        isLoaded = true;
        if (loadListener != null) {
            loadListener.onLoaded(this);
            loadListener = null;
        }
    }
}
