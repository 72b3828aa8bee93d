// Stand-in for the client of the in-house interstitial ad service, which is not rebuilt: no ad is
// loaded or shown.
package com.common.android.interstitialad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    public interface DrawableProvider {
        Drawable getCloseButtonImageDrawable();
    }

    /**
     * No ad shows, so no close button is drawn.
     */
    public static void setDefaultCloseButtonImageDrawableProvider(DrawableProvider provider) {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;

    private final Runnable failure = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onFailedToReceiveAd(InterstitialAd.this, new InterstitialAdRequest.ErrorImpl(
                        InterstitialAdRequest.ErrorCode.ADVERTISEMENT_UNAVAILABLE, "no advertisement"));
            }
        }
    };

    public InterstitialAd(Activity activity) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Asks no server: the listener hears later, on the main looper, that no ad is available.
     */
    public void loadAd(InterstitialAdRequest request) {
        handler.post(failure);
    }

    public void stopLoading() {
        handler.removeCallbacks(failure);
    }

    /**
     * Nothing is loaded, so nothing shows.
     */
    public void show(InterstitialAdShowOptions options) {
    }
}
