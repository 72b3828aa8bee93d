/*
 * Creates MoPub interstitials for one ad unit id, or returns null when the id is null or empty or
 * the MoPub SDK classes are missing.
 */
package com.common.android.app.mopub;

import android.text.TextUtils;

import com.common.android.app.interstitialad.GenericInterstitialAd;
import com.common.android.app.interstitialad.GenericInterstitialAdFactory;

public class MoPubInterstitialAdFactory implements GenericInterstitialAdFactory {

    private String adUnitId;

    private MoPubInterstitialAdFactory() {}

    public MoPubInterstitialAdFactory(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public GenericInterstitialAd newAd() {
        // A null result makes buildSplashAdPresenter fall back to NullSplashAdPresenter.
        return (TextUtils.isEmpty(adUnitId) || !MopubUtil.isSdkAvailable()) ? null : new MoPubInterstitialAd(adUnitId);
    }
}
