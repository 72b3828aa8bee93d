// Stand-in for the Flurry ads SDK, which is not served: the ad event callbacks.
package com.flurry.android;

public interface FlurryAdListener {
    void spaceDidReceiveAd(String adSpace);
    void spaceDidFailToReceiveAd(String adSpace);
    boolean shouldDisplayAd(String adSpace, FlurryAdType adType);
    void onVideoCompleted(String adSpace);
    void onRendered(String adSpace);
    void onRenderFailed(String adSpace);
    void onApplicationExit(String adSpace);
    void onAdOpened(String adSpace);
    void onAdClosed(String adSpace);
    void onAdClicked(String adSpace);
}
