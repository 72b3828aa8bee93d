/*
 * Configures the interstitial SDK through chained calls on one helper. Close-button images go into
 * the static InterstitialAd default, and the Backflip server version goes into
 * BackflipAdServerFactory. The package and client ids go into SGInterstitialConfiguration's shared
 * request options for both ad types. Each id setter saves its value on the helper and then writes
 * both saved ids again, so calling packageId("a") and then clientId("u") leaves both types with
 * packageId "a" and clientId "u".
 */
package com.common.android.interstitialad.sgapi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.common.android.interstitialad.InterstitialAd;
import com.common.android.interstitialad.sgapi.mediation.SGInterstitialConfiguration;
import com.common.android.interstitialad.util.ResourceMetadataUtil;
import com.common.helper.backflip.BackflipAdServerFactory;

public class SGInterstitialAdSetupHelper
{
    /**
     * Used only to reach the application context and resources for the close image.
     */
    private Context context;
    /**
     * Stays set on the helper and is written again into the configuration on each id setter call.
     */
    private String packageId;
    private String clientId;

    /**
     * Convenience constructor for {@link SGInterstitialAdSetupHelper}.
     * @param context the application's <code>Context</code>
     */
    public SGInterstitialAdSetupHelper(Context context)
    {
        super();
        this.context = context;
    }

    /**
     * Wraps around a list of most common options to configure the interstitial ad SDK.
     * <p>
     *     Currently, this includes the following options:
     * </p>
     * <ul>
     *     <li>{@link #setupBackflipAdServerFactory()}</li>
     *     <li>{@link #closeButtonImage(int)}
     *     (passing the resource from <code>ResourceMetadataUtil.getAdCloseImgResource(context)</code>)</li>
     * </ul>
     * @return the helper itself
     */
    public SGInterstitialAdSetupHelper useCommonOptions()
    {
        // The server version is set first, then the close image is taken from
        // ResourceMetadataUtil, which may return 0 and so clear the image.
        setupBackflipAdServerFactory();
        closeButtonImage(ResourceMetadataUtil.getAdCloseImgResource(context));

        return this;
    }

    /**
     * Sets the preferred package ID that will be used for identifying user's information.
     * <p>
     *     It should be set to the application's package ID (e.g. "com.example.HelloAds").
     * </p>
     * @param packageId the package id to use in the AdRequests
     * @return the helper itself
     */
    public SGInterstitialAdSetupHelper packageId(String packageId)
    {
        this.packageId = packageId;
        // Writes into the shared configuration at once, so no separate commit step is needed.
        setupClientAttributes();

        return this;
    }

    /**
     * Sets the preferred User ID that will be used for identifying this user's information.
     * @param clientId the User ID to use in all AdRequests
     * @return the helper itself
     */
    public SGInterstitialAdSetupHelper clientId(String clientId)
    {
        this.clientId = clientId;
        setupClientAttributes();

        return this;
    }

    /**
     * Sets the application default resource ID of an image that will be used as
     * the close button when an interstitial ad is shown.
     * A <code>resId</code> of 0 clears the default close button image.
     *
     * @param resId the resource to use as the default close button image
     * @return the helper itself
     */
    public SGInterstitialAdSetupHelper closeButtonImage(int resId)
    {
        // Passing 0 turns into a null provider and does not load a resource.
        return resId == 0
                ? closeButtonImage(null)
                : closeButtonImage(new InterstitialAd.DrawableProvider()
                    {
                        // Keeps the application context instead of the context given to the
                        // helper, so the provider does not hold on to it.
                        private Context appContext = context.getApplicationContext();

                        @Override
                        public Drawable getCloseButtonImageDrawable()
                        {
                            // Loads the drawable again on every call, so each ad gets a fresh
                            // Drawable.
                            return appContext.getResources().getDrawable(resId);
                        }
                    });
    }

    /**
     * Sets a <code>DrawableProvider</code> that will provide application-wide close button image.
     * @param drawableProvider the provider to use as the default close button image
     * @return the helper itself
     */
    public SGInterstitialAdSetupHelper closeButtonImage(InterstitialAd.DrawableProvider drawableProvider)
    {
        // A static, process-wide setting that every InterstitialAd uses after this call.
        InterstitialAd.setDefaultCloseButtonImageDrawableProvider(drawableProvider);
        return this;
    }

    private void setupBackflipAdServerFactory()
    {
        BackflipAdServerFactory.setDefaultVersion(BackflipAdServerFactory.VERSION_1);
    }

    private void setupClientAttributes()
    {
        // Both ad types always get the same package and client ids.
        SGInterstitialConfiguration configuration = SGInterstitialConfiguration.getSharedInstance();
        setupClientAttributes(configuration, SGAdInterstitialAdRequest.AdType.Backflip);
        setupClientAttributes(configuration, SGAdInterstitialAdRequest.AdType.Middleflip);
    }

    private void setupClientAttributes(SGInterstitialConfiguration configuration,
            SGAdInterstitialAdRequest.AdType adType)
    {
        // Works on a copy and stores it back afterwards, since getRequestOptions can return a
        // temporary object that is never stored.
        SGInterstitialConfiguration.ClientAttributes options =
                new SGInterstitialConfiguration.ClientAttributes(configuration.getRequestOptions(adType));

        // Null or empty values are skipped, so an id already stored in the configuration cannot be
        // cleared through this helper.
        if (! TextUtils.isEmpty(packageId))
        {
            options.packageId = packageId;
        }
        if (! TextUtils.isEmpty(clientId))
        {
            options.clientId = clientId;
        }

        configuration.setRequestOptions(adType, options);
    }
}
