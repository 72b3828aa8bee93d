/*
 * Builds interstitial ad requests backed by a BackflipAdServer chosen by ad type. The newAdRequest
 * overloads resolve client attributes from a shared static default, optionally take a client id
 * from a provider, swap a null id for an empty one, and then ask a BackflipAdServerFactory for a
 * server. getAdLoader hands out an inner loader that starts one load on that server and turns the
 * server's callbacks into InterstitialAdLoader results. Successful results are wrapped in the
 * nested Ad spec, which copies the image and parses the link.
 */
package com.common.android.interstitialad.sgapi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.common.android.interstitialad.InterstitialAdLoader;
import com.common.android.interstitialad.InterstitialAdRequest;
import com.common.android.interstitialad.InterstitialAdSpec;
import com.common.helper.backflip.Advertisement;
import com.common.helper.backflip.BackflipAdServer;
import com.common.helper.backflip.BackflipAdServerFactory;
import com.common.helper.backflip.BackflipAdServerImpl;

public class SGAdInterstitialAdRequest implements InterstitialAdRequest
{
    public static final Uri URI_BACKFLIP = BackflipAdServerImpl.URI_PRODUCTION_V1;
    public static final Uri URI_MIDDLEFLIP = Uri.parse("http://spadv.rainy.to/mfad/v1/get");

    public enum AdType
    {
        Backflip, Middleflip
    }

    /**
     * Shared by every request and returned by the getter without a copy, so changing its fields
     * changes the attributes used by all later requests.
     */
    private static BackflipAdServerFactory.ClientAttributes defaultClientAttributes
            = new BackflipAdServerFactory.ClientAttributes();

    private BackflipAdServer adServer;

    /**
     * The default constructor is hidden; use
     * {@link #newAdRequest(Context, AdType)} or one of its overloads instead.
     */
    private SGAdInterstitialAdRequest()
    {
    }

    /**
     * Lets callers supply a ready server directly and skip attribute resolution.
     */
    public SGAdInterstitialAdRequest(BackflipAdServer server)
    {
        adServer = server;
    }

    @Override
    public InterstitialAdLoader getAdLoader()
    {
        return new AdLoader();
    }

    public static SGAdInterstitialAdRequest newAdRequest(@NonNull Context context, @NonNull AdType adType)
    {
        return newAdRequest(context, adType, null);
    }

    /**
     * Create a new SGAdSDK ad request for loading an interstitial ad.
     *
     * @param context the application's <code>Context</code>
     * @param adType the type of ad being requested
     * @param clientIdProvider the provider of the user's identifier.
     * If the default client attributes have no client id, the id obtained from
     * <code>clientIdProvider</code> is used when it is not empty;
     * otherwise <code>clientIdProvider</code> is ignored
     *
     * @return the new ad request, or <code>null</code> if <code>adType</code> is not supported.
     */
    public static SGAdInterstitialAdRequest newAdRequest(@NonNull Context context, @NonNull AdType adType,
            @Nullable InterstitialAdClientIdProvider clientIdProvider)
    {
        // The provider is asked only when the default has no id at all, so a default id of ""
        // stops the provider from being asked.
        BackflipAdServerFactory.ClientAttributes clientAttributes = SGAdInterstitialAdRequest.getDefaultClientAttributes();
        if (clientAttributes.clientId == null && clientIdProvider != null)
        {
            String clientId = clientIdProvider.getClientId();
            if (! TextUtils.isEmpty(clientId))
            {
                // Copies before setting the id, so the shared default keeps its own null clientId.
                clientAttributes = new BackflipAdServerFactory.ClientAttributes(clientAttributes);
                clientAttributes.clientId = clientId;
            }
        }

        return newAdRequest(adType, new BackflipAdServerFactory(context), clientAttributes);
    }

    /**
     * The caller's attributes object is never changed; a copy is made whenever a change is needed.
     */
    public static SGAdInterstitialAdRequest newAdRequest(AdType adType, BackflipAdServerFactory serverFactory, final BackflipAdServerFactory.ClientAttributes clientAttributes)
    {
        BackflipAdServerFactory.ClientAttributes attributes = clientAttributes;

        // A null id becomes "" on a copy. For example, a default with packageId "p" and clientId
        // null reaches the factory as packageId "p", clientId "".
        if (attributes.clientId == null)
        {
            attributes = new BackflipAdServerFactory.ClientAttributes(clientAttributes);
            attributes.clientId = "";
        }

        BackflipAdServer server = null;
        // Backflip relies on the factory's default endpoint, and Middleflip passes URI_MIDDLEFLIP
        // explicitly.
        switch (adType)
        {
            case Backflip:
                server = serverFactory.newServer(attributes);
                break;
            case Middleflip:
                server = serverFactory.newServer(URI_MIDDLEFLIP, attributes);
                break;
        }

        // Returns null whenever the factory yields no server, as the Javadoc above describes.
        return server != null ? new SGAdInterstitialAdRequest(server) : null;
    }

    public static BackflipAdServerFactory.ClientAttributes getDefaultClientAttributes()
    {
        return defaultClientAttributes;
    }

    public static void setDefaultClientAttributes(BackflipAdServerFactory.ClientAttributes clientAttributes)
    {
        SGAdInterstitialAdRequest.defaultClientAttributes = clientAttributes;
    }

    /**
     * Holds one loaded ad: the drawable is kept as the Advertisement gave it, and the link string
     * is parsed once here.
     */
    static class Ad implements InterstitialAdSpec
    {
        private Drawable imageDrawable;
        private Uri linkUri;

        public static Ad fromAdvertisement(Advertisement advertisement)
        {
            Ad ad = new Ad();
            ad.imageDrawable = advertisement.getImageDrawable();
            ad.linkUri = Uri.parse(advertisement.getLinkUrl());

            return ad;
        }

        @Override
        public Drawable getImageDrawable()
        {
            return imageDrawable;
        }

        @Override
        public Uri getLinkUri()
        {
            return linkUri;
        }
    }

    /**
     * Inner, not static, so every loader uses the adServer of the request that created it. Each
     * getAdLoader call makes a new loader.
     */
    class AdLoader implements InterstitialAdLoader
    {
        private ResultListener resultListener;
        private BackflipAdServer.Task task;

        @Override
        public void start(ResultListener resultListener)
        {
            // One loader runs one load; a second start call throws instead of replacing the
            // running task.
            if (task != null)
            {
                throw new IllegalStateException("already started");
            }

            this.resultListener = resultListener;
            // Captured so the callbacks report this AdLoader, not the anonymous server listener,
            // as the source of the result.
            final AdLoader loader = this;

            task = adServer.startLoading(
                    new BackflipAdServer.ResultListener()
                    {
                        @Override
                        public void onError(BackflipAdServer.Task task, BackflipAdServer.Error error)
                        {
                            // Every server error becomes GENERIC_ERROR; only its description is
                            // carried over.
                            Error iError = new ErrorImpl(ErrorCode.GENERIC_ERROR, error.getDescription());
                            // This resultListener is the start parameter, which hides the field of
                            // the same name.
                            resultListener.onError(loader, iError);
                        }

                        @Override
                        public void onSuccess(BackflipAdServer.Task task, Advertisement result)
                        {
                            resultListener.onSuccess(loader, Ad.fromAdvertisement(result));
                        }
                    }
                    );
        }

        @Override
        public void cancel()
        {
            // Passes the task saved by start back to the server that created it.
            adServer.cancelLoading(task);
        }
    }
}
