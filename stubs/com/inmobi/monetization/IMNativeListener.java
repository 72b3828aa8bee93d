// Stand-in for the InMobi SDK, which is not served: the native ad request callbacks.
package com.inmobi.monetization;

public interface IMNativeListener {
    void onNativeRequestSucceeded(IMNative nativeAd);
    void onNativeRequestFailed(IMErrorCode errorCode);
}
