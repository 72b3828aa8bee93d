/*
 * Adapts a Flurry fullscreen ad space to the generic interstitial interface. A Util holds the ad
 * space name and one SDK listener, registered for that space through FlurryAdUtil, which forwards
 * each SDK event to whichever FlurryAd last called prepare. prepare stores the prepare listener
 * and fetches the ad; show stores the show listener and displays the ad. The private event methods
 * pass SDK events on to those stored listeners. cancelPreparation and destroy do nothing.
 */
package com.common.android.app.interstitialad;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.common.android.app.flurry.ad.FlurryAdUtil;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;

public class FlurryAd implements GenericInterstitialAd {
    /**
     * One Util is shared by every FlurryAd its factory creates, so a later prepare takes event
     * delivery away from an earlier ad.
     */
    static class Util {
        private String adSpace;
        private FlurryAd ad;
        /**
         * Each event is dropped while no ad has prepared yet, that is, while ad is null.
         */
        private FlurryAdListener adListener = new FlurryAdUtil.FlurryNullAdListener() {
            @Override
            public void onAdClosed(String adSpace) {
                if (ad != null) {
                    ad.onDismiss();
                }
            }

            @Override
            public void onApplicationExit(String adSpace) {
                if (ad != null) {
                    ad.onLeaveApplication();
                }
            }

            @Override
            public void onRendered(String adSpace) {
                if (ad != null) {
                    ad.onShow();
                }
            }

            @Override
            public void spaceDidFailToReceiveAd(String adSpace) {
                if (ad != null) {
                    ad.onFailedToReceiveAd();
                }
            }

            @Override
            public void spaceDidReceiveAd(String adSpace) {
                if (ad != null) {
                    ad.onReceiveAd();
                }
            }
        };

        Util(String adSpace) {
            this.adSpace = adSpace;
        }

        String getAdSpace() {
            return adSpace;
        }

        void setAd(FlurryAd ad) {
            this.ad = ad;
        }

        /**
         * Called once by the factory, right after construction.
         */
        void activateListener() {
            FlurryAdUtil.getInstance().putAdListener(adSpace, adListener);
        }
    }

    private Util util;
    private GenericInterstitialAd.PrepareListener prepareListener;
    private GenericInterstitialAd.ShowListener showListener;

    @SuppressWarnings("unused")
    private FlurryAd() {}

    FlurryAd(Util util) {
        this.util = util;
    }

    private String getAdSpace() {
        return util.getAdSpace();
    }

    @Override
    public boolean prepare(Activity activity, PrepareListener listener) {
        boolean result = false;

        // Returns false without any callback when FlurryAdUtil is not ready or the ad space is
        // empty. Otherwise this ad becomes the event target and its listener is stored before the
        // fetch starts.
        if (FlurryAdUtil.getInstance().isReady() && ! TextUtils.isEmpty(getAdSpace())) {
            util.setAd(this);
            prepareListener = listener;

            // The fetch needs a container view; this FrameLayout is created for the call and is
            // not added to any layout.
            FrameLayout dummyAdLayout = new FrameLayout(activity);
            FlurryAds.fetchAd(activity, getAdSpace(), dummyAdLayout, FlurryAdSize.FULLSCREEN);
            result = true;
        }

        return result;
    }

    @Override
    public void cancelPreparation() {
    }

    @Override
    public boolean isReadyToShow() {
        // FlurryAdUtil is checked first so that FlurryAds is only queried once it reports ready.
        if (! FlurryAdUtil.getInstance().isReady()) {
            return false;
        }

        return FlurryAds.isAdReady(util.getAdSpace());
    }

    @Override
    public boolean show(Activity activity, ShowListener listener) {
        boolean result = false;

        if (! isReadyToShow()) {
            // do nothing
        }
        else {
            showListener = listener;

            FrameLayout dummyAdLayout = new FrameLayout(activity);
            FlurryAds.displayAd(activity, util.getAdSpace(), dummyAdLayout);
            result = true;
        }

        return result;
    }

    /**
     * prepareListener is cleared after the first result, so each prepare reports once and later
     * events are ignored.
     */
    private void onReceiveAd() {
        if (prepareListener != null) {
            prepareListener.onReceiveAd(this);
        }
        prepareListener = null;
    }

    private void onFailedToReceiveAd() {
        if (prepareListener != null) {
            prepareListener.onFailedToReceiveAd(this);
        }
        prepareListener = null;
    }

    private void onShow() {
        if (showListener != null) {
            showListener.onShow(this);
        }
    }

    /**
     * Dismissal ends the show, so the show listener is dropped here; onShow and onLeaveApplication
     * keep it.
     */
    private void onDismiss() {
        if (showListener != null) {
            showListener.onDismiss(this);
        }
        showListener = null;
    }

    private void onLeaveApplication() {
        if (showListener != null) {
            showListener.onLeaveApplication(this);
        }
    }

    @Override
    public void destroy() {
    }
}
