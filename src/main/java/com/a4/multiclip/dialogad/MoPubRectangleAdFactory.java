/*
 * Builds MoPub banner ads that turn off auto-refresh once a banner loads. The pre-play ad takes
 * its unit id from a string resource.
 */
package com.a4.multiclip.dialogad;

import android.content.Context;

import app.R;

import com.common.android.app.bannerad.GenericBannerAd;
import com.common.android.app.mopub.MoPubBannerAd;
import com.mopub.mobileads.MoPubView;

public class MoPubRectangleAdFactory {
    public static GenericBannerAd newPreplayAd(Context context) {
        return MoPubRectangleAdFactory.newAd(context,
                context.getString(R.string.mopub_rectangle_unit_id_preplay));
    }

    public static GenericBannerAd newAd(Context context, String adUnitId) {
        // A null unit id returns null instead of an ad, so callers must check the result.
        return (adUnitId == null) ? null : new RectangleAd(context, adUnitId);
    }

    static public class RectangleAd extends MoPubBannerAd {
        public RectangleAd(Context context, String adId) {
            super(context, adId);
        }

        @Override
        public void onBannerLoaded(final MoPubView view) {
            // Runs on every load, before the superclass receives the view, so loaded banners are
            // not refreshed automatically.
            view.setAutorefreshEnabled(false);
            super.onBannerLoaded(view);
        }
    }
}
