/*
 * Builds an aggregate from one ad of each wrapped factory. A NullInterstitialAd replaces any null
 * result, so the aggregate always gets two non-null inner ads, even when both factories return
 * null.
 */
package com.common.android.app.interstitialad;

public class AggregateInterstitialAdFactory implements GenericInterstitialAdFactory {
    private GenericInterstitialAdFactory primary;
    private GenericInterstitialAdFactory secondary;

    @SuppressWarnings("unused")
    private AggregateInterstitialAdFactory() {}

    public AggregateInterstitialAdFactory(GenericInterstitialAdFactory primary, GenericInterstitialAdFactory secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public GenericInterstitialAd newAd() {
        GenericInterstitialAd primaryAd = primary.newAd();
        GenericInterstitialAd secondaryAd = secondary.newAd();

        if (primaryAd == null) {
            primaryAd = new NullInterstitialAd();
        }

        if (secondaryAd == null) {
            secondaryAd = new NullInterstitialAd();
        }

        return new AggregateInterstitialAd(primaryAd, secondaryAd);
    }
}
