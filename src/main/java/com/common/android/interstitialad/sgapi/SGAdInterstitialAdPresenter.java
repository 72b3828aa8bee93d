/*
 * Maps each ad type to the show options used when an ad of that type is displayed, and holds one
 * shared default instance. The static block fills that instance with overlay options for both
 * types, and only Backflip turns off the hide animation. The static present call reads options
 * from the default instance, so changes made through setShowOptionsForAdType on it affect every
 * later present.
 */
package com.common.android.interstitialad.sgapi;

import com.common.android.interstitialad.InterstitialAd;
import com.common.android.interstitialad.InterstitialAdShowOptions;

import java.util.HashMap;
import java.util.Map;

public class SGAdInterstitialAdPresenter
{
    private static SGAdInterstitialAdPresenter defaultInstance = new SGAdInterstitialAdPresenter();

    /**
     * The block must stay below the defaultInstance field, because static initializers run in text
     * order and defaultInstance would still be null here otherwise.
     */
    static
    {
        InterstitialAdShowOptions backflipShowOptions = new InterstitialAdShowOptions(InterstitialAdShowOptions.Style.OVERLAY);
        backflipShowOptions.hideAnimation = InterstitialAdShowOptions.HIDE_ANIMATION_NONE;
        defaultInstance.setShowOptionsForAdType(SGAdInterstitialAdRequest.AdType.Backflip, backflipShowOptions);

        InterstitialAdShowOptions middleflipShowOptions = new InterstitialAdShowOptions(InterstitialAdShowOptions.Style.OVERLAY);
        defaultInstance.setShowOptionsForAdType(SGAdInterstitialAdRequest.AdType.Middleflip, middleflipShowOptions);
    }

    /**
     * Holds at most one options object per ad type; setting a type again replaces its entry.
     */
    private Map<SGAdInterstitialAdRequest.AdType, InterstitialAdShowOptions> showOptions
            = new HashMap<SGAdInterstitialAdRequest.AdType, InterstitialAdShowOptions>();

    public static SGAdInterstitialAdPresenter getDefaultInstance()
    {
        return defaultInstance;
    }

    public InterstitialAdShowOptions getShowOptionsForAdType(SGAdInterstitialAdRequest.AdType adType)
    {
        return showOptions.get(adType);
    }

    public void setShowOptionsForAdType(SGAdInterstitialAdRequest.AdType adType, InterstitialAdShowOptions options)
    {
        showOptions.put(adType, options);
    }

    /**
     * Always uses the shared default instance, never another instance; a type with no entry passes
     * null to show.
     */
    public static void present(SGAdInterstitialAdRequest.AdType adType, InterstitialAd ad)
    {
        InterstitialAdShowOptions showOptions = SGAdInterstitialAdPresenter.getDefaultInstance().getShowOptionsForAdType(adType);
        ad.show(showOptions);
    }
}
