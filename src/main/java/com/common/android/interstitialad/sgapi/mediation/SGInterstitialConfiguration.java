/*
 * Holds one shared, changeable configuration for building ad servers: a replaceable factory and
 * client attributes for each ad type. newAdServer reads the stored attributes for the type, can
 * fill a missing client id from a provider, and gives them to the current factory. Callers must
 * store changed attributes through setRequestOptions, because getRequestOptions may hand back a
 * new object that is never stored.
 */
package com.common.android.interstitialad.sgapi.mediation;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.common.android.interstitialad.sgapi.InterstitialAdClientIdProvider;
import com.common.android.interstitialad.sgapi.SGAdInterstitialAdRequest;
import com.common.helper.backflip.BackflipAdServer;

import java.util.HashMap;
import java.util.Map;

public class SGInterstitialConfiguration
{
    public interface AdServerFactory
    {
        BackflipAdServer newServer(Context context, SGAdInterstitialAdRequest.AdType adType,
                ClientAttributes clientAttributes);
    }

    private static SGInterstitialConfiguration sharedInstance = new SGInterstitialConfiguration();

    /**
     * Starts as DefaultAdServerFactory; setAdServerFactory replaces it for every later newAdServer
     * call on this instance.
     */
    private AdServerFactory adServerFactory = new DefaultAdServerFactory();
    private Map<SGAdInterstitialAdRequest.AdType, ClientAttributes> requestOptions
            = new HashMap<SGAdInterstitialAdRequest.AdType, ClientAttributes>();

    public static SGInterstitialConfiguration getSharedInstance()
    {
        return sharedInstance;
    }

    public AdServerFactory getAdServerFactory()
    {
        return adServerFactory;
    }

    public void setAdServerFactory(AdServerFactory adServerFactory)
    {
        this.adServerFactory = adServerFactory;
    }

    public ClientAttributes getRequestOptions(SGAdInterstitialAdRequest.AdType adType)
    {
        // A type that was never set gets a new empty object each time, and changes to that object
        // are lost.
        ClientAttributes options = requestOptions.get(adType);
        if (options == null)
        {
            options = new ClientAttributes();
        }

        return options;
    }

    public void setRequestOptions(SGAdInterstitialAdRequest.AdType adType, ClientAttributes clientAttributes)
    {
        requestOptions.put(adType, clientAttributes);
    }

    public BackflipAdServer newAdServer(Context context, SGAdInterstitialAdRequest.AdType adType)
    {
        return newAdServer(context, adType, null);
    }

    public BackflipAdServer newAdServer(Context context, SGAdInterstitialAdRequest.AdType adType,
            @Nullable InterstitialAdClientIdProvider clientIdProvider)
    {
        ClientAttributes options = getRequestOptions(adType);

        // Here both null and "" count as a missing id, unlike SGAdInterstitialAdRequest, which
        // asks its provider only when the id is null.
        if (TextUtils.isEmpty(options.clientId) && clientIdProvider != null)
        {
            String clientId = clientIdProvider.getClientId();
            if (! TextUtils.isEmpty(clientId))
            {
                // Copies before setting the id, so the provider's id is used for this server only
                // and never stored.
                options = new ClientAttributes(options);
                options.clientId = clientId;
            }
        }

        return getAdServerFactory().newServer(context, adType, options);
    }

    public static class ClientAttributes
    {
        public String packageId;
        public String clientId;
        public String locale;

        public ClientAttributes()
        {
        }

        /**
         * Copies the three field references; the strings themselves are shared.
         */
        public ClientAttributes(ClientAttributes base)
        {
            packageId = base.packageId;
            clientId = base.clientId;
            locale = base.locale;
        }
    }
}
