/*
 * Routes Flurry ad callbacks to one listener per ad space. init() sets up analytics through
 * FlurryUtil and registers one dispatcher as the global Flurry ad listener. The dispatcher sends
 * each callback to the listener put for that ad space, or to a fallback that refuses display and
 * ignores events. SDK presence is found once with reflection and cached. Readiness needs both this
 * SDK check and FlurryUtil's key check.
 */
package com.common.android.app.flurry.ad;

import android.content.Context;

import com.common.android.app.flurry.FlurryUtil;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

import java.util.HashMap;
import java.util.Map;

public class FlurryAdUtil {
    private static FlurryAdUtil sharedInstance = new FlurryAdUtil();

    public static FlurryAdUtil getInstance() {
        return sharedInstance;
    }

    private FlurryAdUtil() {}

    /**
     * Cached after the first check. Fields are set up in order, so this is checked before the null
     * listener and the dispatcher below are created.
     */
    private Boolean isFlurrySdkAvailable;

    public boolean isFlurrySdkAvailable() {
        if (isFlurrySdkAvailable != null) {
            return isFlurrySdkAvailable.booleanValue();
        }

        try {
            isFlurrySdkAvailable = Class.forName("com.flurry.android.FlurryAds") != null;
        }
        catch (ClassNotFoundException e) {
            isFlurrySdkAvailable = false;
        }

        return isFlurrySdkAvailable.booleanValue();
    }

    /**
     * One listener per ad space; putting a second listener for the same space replaces the first.
     */
    private Map<String, FlurryAdListener> listeners = new HashMap<>();
    /**
     * Both listeners are null when the SDK class is absent.
     */
    private FlurryAdListener nullListener = createNullListener();
    private FlurryAdListener dispatcher = createDispatcher();

    /**
     * Falls back to the shared listener when no listener is stored for that space, so ads for
     * unknown spaces are not displayed.
     */
    private FlurryAdListener getNullableAdListener(String adSpace) {
        FlurryAdListener listener = getAdListener(adSpace);
        return (listener == null) ? nullListener : listener;
    }

    /**
     * Returns false for shouldDisplayAd, so ads in spaces nobody registered are blocked; every
     * other callback is ignored.
     */
    private FlurryAdListener createNullListener() {
        return !isFlurrySdkAvailable() ? null : new FlurryNullAdListener() {
            @Override
            public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
                return false;
            }
        };
    }

    /**
     * Each callback is passed unchanged to the listener for the ad space it names.
     */
    private FlurryAdListener createDispatcher() {
        return !isFlurrySdkAvailable() ? null : new FlurryAdListener() {
            @Override
            public void spaceDidReceiveAd(String adSpace) {
                getNullableAdListener(adSpace).spaceDidReceiveAd(adSpace);
            }

            @Override
            public void spaceDidFailToReceiveAd(String adSpace) {
                getNullableAdListener(adSpace).spaceDidFailToReceiveAd(adSpace);
            }

            @Override
            public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
                return getNullableAdListener(adSpace).shouldDisplayAd(adSpace, adType);
            }

            @Override
            public void onVideoCompleted(String adSpace) {
                getNullableAdListener(adSpace).onVideoCompleted(adSpace);
            }

            @Override
            public void onRendered(String adSpace) {
                getNullableAdListener(adSpace).onRendered(adSpace);
            }

            @Override
            public void onRenderFailed(String adSpace) {
                getNullableAdListener(adSpace).onRenderFailed(adSpace);
            }

            @Override
            public void onApplicationExit(String adSpace) {
                getNullableAdListener(adSpace).onApplicationExit(adSpace);
            }

            @Override
            public void onAdOpened(String adSpace) {
                getNullableAdListener(adSpace).onAdOpened(adSpace);
            }

            @Override
            public void onAdClosed(String adSpace) {
                getNullableAdListener(adSpace).onAdClosed(adSpace);
            }

            @Override
            public void onAdClicked(String adSpace) {
                getNullableAdListener(adSpace).onAdClicked(adSpace);
            }
        };
    }

    /**
     * The dispatcher is registered only if the SDK is present; without init() no callback reaches
     * the stored listeners.
     */
    public void init(String apiKey) {
        FlurryUtil.getInstance().init(apiKey);

        if (isFlurrySdkAvailable()) {
            FlurryAds.setAdListener(dispatcher);
        }
    }

    public void onStartSession(Context context) {
        FlurryUtil.getInstance().onStartSession(context);
    }

    public void onEndSession(Context context) {
        FlurryUtil.getInstance().onEndSession(context);
    }

    public boolean isReady() { return isFlurrySdkAvailable() && FlurryUtil.getInstance().isReady(); }

    public void putAdListener(String adSpace, FlurryAdListener adListener) {
        listeners.put(adSpace, adListener);
    }

    public FlurryAdListener getAdListener(String adSpace) {
        return listeners.get(adSpace);
    }

    /**
     * Ignores every event and allows display; subclasses override only the callbacks they need.
     */
    public static class FlurryNullAdListener implements FlurryAdListener {
        @Override
        public void onAdClicked(String s) {

        }

        @Override
        public void onAdClosed(String s) {

        }

        @Override
        public void onAdOpened(String s) {

        }

        @Override
        public void onApplicationExit(String s) {

        }

        @Override
        public void onRenderFailed(String s) {

        }

        @Override
        public void onRendered(String s) {

        }

        @Override
        public void onVideoCompleted(String s) {

        }

        @Override
        public boolean shouldDisplayAd(String s, FlurryAdType flurryAdType) {
            return true;
        }

        @Override
        public void spaceDidFailToReceiveAd(String s) {

        }

        @Override
        public void spaceDidReceiveAd(String s) {

        }
    }
}
