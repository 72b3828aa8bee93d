/*
 * Adapts an SG interstitial ad to MoPub's custom-interstitial contract. loadInterstitial reads the
 * "type" server extra, sets adType and the matching show options from the static map, asks the
 * shared configuration for an ad server, and requires an Activity context. It then creates the
 * InterstitialAd, relays each of its callbacks to the MoPub listener, and starts the load.
 * showInterstitial and onInvalidate work on the ad and options that loadInterstitial stored, so
 * they depend on a prior load.
 */
package common.mopub.mediation.interstitial;

import android.app.Activity;
import android.content.Context;

import com.common.android.interstitialad.InterstitialAd;
import com.common.android.interstitialad.InterstitialAdListener;
import com.common.android.interstitialad.InterstitialAdRequest;
import com.common.android.interstitialad.InterstitialAdShowOptions;
import com.common.android.interstitialad.sgapi.SGAdInterstitialAdRequest;
import com.common.android.interstitialad.sgapi.mediation.SGInterstitialConfiguration;
import com.common.helper.backflip.BackflipAdServer;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;

class SGInterstitialAdapter extends CustomEventInterstitial {

    /**
     * Key in serverExtras whose value, "back" or "middle", selects the ad type.
     */
    private static final String KeyAdType = "type";

    private SGAdInterstitialAdRequest.AdType adType;
    private InterstitialAdShowOptions showOptions;
    private InterstitialAd ad;

    /**
     * Options per ad type, filled once in the static block and shared by every adapter instance.
     */
    private static Map<SGAdInterstitialAdRequest.AdType, InterstitialAdShowOptions> showOptionsMap = new HashMap<>();

    static {
        // Backflip is shown as an overlay with no hide animation.
        InterstitialAdShowOptions showOptions = new InterstitialAdShowOptions(InterstitialAdShowOptions.Style.OVERLAY);
        showOptions.hideAnimation = InterstitialAdShowOptions.HIDE_ANIMATION_NONE;
        showOptionsMap.put(SGAdInterstitialAdRequest.AdType.Backflip, showOptions);

        // Middleflip is also an overlay but keeps whatever hide animation the constructor sets.
        showOptions = new InterstitialAdShowOptions(InterstitialAdShowOptions.Style.OVERLAY);
        showOptionsMap.put(SGAdInterstitialAdRequest.AdType.Middleflip, showOptions);
    }

    private InterstitialAd getAd() {
        return ad;
    }

    private InterstitialAdShowOptions getAdShowOptions() {
        return showOptions;
    }

    @Override
    protected void onInvalidate() {
        if (ad != null) {
            ad.stopLoading();
        }
        ad = null;
    }

    @Override
    protected void loadInterstitial(Context context, final CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        // An unrecognized or absent type sets nothing, so on a fresh adapter adType stays null and
        // the load fails below.
        setupForAdType(serverExtras.get(KeyAdType));
        if(adType == null) {
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        SGInterstitialConfiguration configuration = SGInterstitialConfiguration.getSharedInstance();
        // Configuration failures are reported before the context check, so a bad type or a missing
        // server wins over a non-Activity context.
        BackflipAdServer adServer = configuration.newAdServer(context, adType);
        if(adServer == null) {
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        if(!(context instanceof Activity)) {
            listener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
            return;
        }
        SGAdInterstitialAdRequest request = new SGAdInterstitialAdRequest(adServer);
        ad = new InterstitialAd((Activity)context);
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onReceiveAd(InterstitialAd interstitialAd) {
                listener.onInterstitialLoaded();
            }

            @Override
            public void onFailedToReceiveAd(InterstitialAd interstitialAd, InterstitialAdRequest.Error error) {
                // Only ADVERTISEMENT_UNAVAILABLE counts as no fill; every other error code is
                // reported as INTERNAL_ERROR.
                boolean isNoFill = (error.getErrorCode() == InterstitialAdRequest.ErrorCode.ADVERTISEMENT_UNAVAILABLE);
                listener.onInterstitialFailed(isNoFill ? MoPubErrorCode.NETWORK_NO_FILL : MoPubErrorCode.INTERNAL_ERROR);
            }

            @Override
            public void onDismissScreen(InterstitialAd interstitialAd) {
                listener.onInterstitialDismissed();
            }

            @Override
            public void onLeaveApplication(InterstitialAd interstitialAd) {
                listener.onLeaveApplication();
            }

            @Override
            public void onPresentScreen(InterstitialAd interstitialAd) {
                listener.onInterstitialShown();
            }
        });
        // The outcome reaches MoPub only through the listener set above.
        ad.loadAd(request);
    }

    @Override
    protected void showInterstitial() {
        // Relies on loadInterstitial having created the ad and chosen the options.
        getAd().show(getAdShowOptions());
    }

    /**
     * Matching is exact and case-sensitive; calling equals on the literal makes a null value
     * simply match nothing.
     */
    private void setupForAdType(String adTypeString) {
        if("back".equals(adTypeString)) {
            setupForAdType(SGAdInterstitialAdRequest.AdType.Backflip);
        } else if("middle".equals(adTypeString)) {
            setupForAdType(SGAdInterstitialAdRequest.AdType.Middleflip);
        }
    }

    /**
     * Both enum values have entries in the static map, so a recognized type always gets non-null
     * options.
     */
    private void setupForAdType(SGAdInterstitialAdRequest.AdType adType) {
        this.adType = adType;
        showOptions = showOptionsMap.get(adType);
    }
}
