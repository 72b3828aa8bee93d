/*
 * Loads and shows MoPub interstitials through the generic interstitial interface in two stages.
 * prepare creates a fresh MoPubInterstitial with its own listener proxy and tracks it as the
 * loading ad. When that ad reports loaded, its proxy promotes it to the prepared ad, which show
 * then displays. Each proxy carries the prepare listener for its load and, once shown, the show
 * listener, so callbacks reach the listeners belonging to that particular ad.
 */
package com.common.android.app.mopub;

import android.app.Activity;

import com.common.android.app.interstitialad.GenericInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class MoPubInterstitialAd implements GenericInterstitialAd {

    private String adUnitId;
    /**
     * The ad currently loading. It is cleared when it loads, fails or is cancelled.
     */
    private MoPubInterstitial loadingAd;
    private MoPubInterstitial preparedAd;
    private AdListenerProxy adListenerProxy;
    /**
     * The proxy attached to preparedAd, kept so that show can hand it the show listener.
     */
    private AdListenerProxy preparedAdListenerProxy;

    private MoPubInterstitialAd() {}

    MoPubInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // GenericInterstitialAd

    @Override
    public boolean prepare(Activity activity, PrepareListener prepareListener) {
        adListenerProxy = new AdListenerProxy(prepareListener);

        MoPubInterstitial ad = new MoPubInterstitial(activity, adUnitId);
        ad.setInterstitialAdListener(adListenerProxy);

        loadingAd = ad;
        ad.load();

        // Always reports that preparation started; the outcome arrives later through the prepare
        // listener.
        return true;
    }

    @Override
    public void cancelPreparation() {
        if (loadingAd != null) {
            // Destroying the loading ad abandons a pending load. Any later callback from it no
            // longer matches loadingAd, so that ad is not promoted.
            loadingAd.destroy();
            loadingAd = null;
        }
    }

    @Override
    public boolean isReadyToShow() {
        return preparedAd != null;
    }

    @Override
    public boolean show(Activity activity, ShowListener showListener) {
        if (!isReadyToShow()) {
            return false;
        }

        // The show listener goes on the proxy of the prepared ad.
        preparedAdListenerProxy.setShowListener(showListener);
        return preparedAd.show();
    }

    @Override
    public void destroy() {
        cancelPreparation();

        if (preparedAd != null) {
            preparedAd.destroy();
            preparedAd = null;
        }
    }

    private class AdListenerProxy implements MoPubInterstitial.InterstitialAdListener {
        private PrepareListener prepareListener;
        private ShowListener showListener;

        public AdListenerProxy(PrepareListener prepareListener) {
            this.prepareListener = prepareListener;
        }

        void setShowListener(ShowListener showListener) {
            this.showListener = showListener;
        }

        // MoPubInterstitial.InterstitialAdListener

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {}

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            if (showListener != null) {
                showListener.onDismiss(MoPubInterstitialAd.this);
            }
            showListener = null;
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            // Clears loadingAd only when the failure belongs to the current load, not to one
            // replaced by a later prepare.
            if (loadingAd == interstitial) {
                loadingAd = null;
            }
            if (prepareListener != null) {
                prepareListener.onFailedToReceiveAd(MoPubInterstitialAd.this);
            }
            // Clearing makes the prepare listener fire at most once per proxy.
            prepareListener = null;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            // An ad from a cancelled or replaced load is not promoted, though its own prepare
            // listener is still told it loaded.
            if (loadingAd == interstitial) {
                loadingAd = null;
                preparedAd = interstitial;
                preparedAdListenerProxy = this;
            }
            if (prepareListener != null) {
                prepareListener.onReceiveAd(MoPubInterstitialAd.this);
            }
            prepareListener = null;
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            if (showListener != null) {
                showListener.onShow(MoPubInterstitialAd.this);
            }
        }
    }
}
