/*
 * A factory whose newAd always returns null.
 */
package com.common.android.app.interstitialad;

public class NullInterstitialAdFactory implements GenericInterstitialAdFactory {
    @Override
    public GenericInterstitialAd newAd() {
        return null;
    }
}
