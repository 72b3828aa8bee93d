// Stand-in for the MoPub SDK, which is not served: the base of mediated banner adapters.
package com.mopub.mobileads;

public abstract class CustomEventBanner {

    public interface CustomEventBannerListener {
        void onBannerFailed(MoPubErrorCode errorCode);
    }
}
