/*
 * Creates FlurryAds that share one Util per factory. When the ad space is empty or the Flurry SDK
 * is unavailable, no Util is built and newAd returns null.
 */
package com.common.android.app.interstitialad;

import android.text.TextUtils;

import com.common.android.app.flurry.ad.FlurryAdUtil;

public class FlurryAdFactory implements GenericInterstitialAdFactory {
    private FlurryAd.Util adUtil;

    @SuppressWarnings("unused")
    private FlurryAdFactory() {}

    public FlurryAdFactory(String adSpace) {
        if (! TextUtils.isEmpty(adSpace) && FlurryAdUtil.getInstance().isFlurrySdkAvailable()) {
            adUtil = new FlurryAd.Util(adSpace);
            adUtil.activateListener();
        }
    }

    @Override
    public GenericInterstitialAd newAd() {
        return adUtil == null ? null : new FlurryAd(adUtil);
    }
}
