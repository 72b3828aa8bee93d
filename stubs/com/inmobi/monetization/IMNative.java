// Stand-in for the InMobi SDK, which is not served: a native ad that never loads.
package com.inmobi.monetization;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class IMNative {

    private final IMNativeListener listener;

    public IMNative(String propertyId, IMNativeListener listener) {
        this.listener = listener;
    }

    /**
     * No ad is served: the listener hears of the failure later, on the main looper.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeRequestFailed(IMErrorCode.NO_FILL);
            }
        });
    }

    /**
     * Null: no ad content is ever received.
     */
    public String getContent() {
        return null;
    }

    public void attachToView(ViewGroup view) {
    }

    public void detachFromView() {
    }
}
