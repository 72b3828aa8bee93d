/*
 * Default way to create servers for the mediation configuration. It turns the configuration's
 * client attributes into a new BackflipAdServerFactory.ClientAttributes, creates a factory for the
 * context, and picks the endpoint by ad type.
 */
package com.common.android.interstitialad.sgapi.mediation;

import android.content.Context;

import com.common.android.interstitialad.sgapi.SGAdInterstitialAdRequest;
import com.common.helper.backflip.BackflipAdServer;
import com.common.helper.backflip.BackflipAdServerFactory;

class DefaultAdServerFactory implements SGInterstitialConfiguration.AdServerFactory
{
    @Override
    public BackflipAdServer newServer(Context context, SGAdInterstitialAdRequest.AdType adType,
            SGInterstitialConfiguration.ClientAttributes clientAttributes)
    {
        // Makes a new object on each call, so the configuration's stored attributes are never
        // shared with the server. A null clientId is passed on as null.
        BackflipAdServerFactory.ClientAttributes attributes = new BackflipAdServerFactory.ClientAttributes();
        attributes.packageId = clientAttributes.packageId;
        attributes.clientId = clientAttributes.clientId;
        attributes.locale = clientAttributes.locale;

        BackflipAdServerFactory factory = new BackflipAdServerFactory(context);

        BackflipAdServer server = null;
        switch (adType)
        {
            case Backflip:
                server = factory.newServer(SGAdInterstitialAdRequest.URI_BACKFLIP, attributes);
                break;
            case Middleflip:
                server = factory.newServer(SGAdInterstitialAdRequest.URI_MIDDLEFLIP, attributes);
                break;
        }

        return server;
    }
}
