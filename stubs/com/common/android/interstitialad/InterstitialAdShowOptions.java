// Stand-in for the client of the in-house interstitial ad service, which is not rebuilt: how an ad
// would show.
package com.common.android.interstitialad;

public class InterstitialAdShowOptions {

    public enum Style {
        OVERLAY
    }

    /** 0 is the default hide animation. */
    public static final int HIDE_ANIMATION_NONE = 1;

    public int hideAnimation;

    public InterstitialAdShowOptions(Style style) {
    }
}
