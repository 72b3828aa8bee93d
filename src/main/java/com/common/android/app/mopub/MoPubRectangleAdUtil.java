/*
 * Creates MoPub banners for rectangle placements, which stop refreshing once they have loaded.
 */
package com.common.android.app.mopub;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.app.bannerad.GenericBannerAd;
import com.mopub.mobileads.MoPubView;

public class MoPubRectangleAdUtil {

    public static class RectangleAd extends MoPubBannerAd {

        public RectangleAd(Context context, String adUnitId) {
            super(context, adUnitId);
        }

        @Override
        public void onBannerLoaded(MoPubView tag) {
            // Autorefresh is turned off before the base class marks the ad loaded and notifies its
            // listener, so the view it hands out keeps its first ad.
            tag.setAutorefreshEnabled(false);
            super.onBannerLoaded(tag);
        }
    }

    public static GenericBannerAd newAd(Context context, String adUnitId) {
        // A null or empty id gives null instead of an ad.
        return TextUtils.isEmpty(adUnitId) ? null : new RectangleAd(context, adUnitId);
    }
}
