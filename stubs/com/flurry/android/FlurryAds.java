// Stand-in for the Flurry ads SDK, which is not served: no ad space ever gets an ad.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public final class FlurryAds {

    private static FlurryAdListener listener;

    private FlurryAds() {}

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    /**
     * Always false here, even after fetchAd; the real SDK reports whether an ad is ready for the
     * space.
     */
    public static boolean isAdReady(String adSpace) {
        return false;
    }

    /**
     * No ad is served: the listener hears of the failure later, on the main looper.
     */
    public static void fetchAd(Context context, final String adSpace, ViewGroup container, FlurryAdSize size) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.spaceDidFailToReceiveAd(adSpace);
                }
            }
        });
    }

    public static void displayAd(Context context, String adSpace, ViewGroup container) {
    }

    public static void removeAd(Context context, String adSpace, ViewGroup container) {
    }
}
