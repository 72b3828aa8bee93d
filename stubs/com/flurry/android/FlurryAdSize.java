// Stand-in for the Flurry ads SDK, which is not served: the ad sizes its callers name.
package com.flurry.android;

/**
 * The Flurry SDK's enum also has BANNER_TOP, which this stub lacks.
 */
public enum FlurryAdSize {
    BANNER_BOTTOM,
    FULLSCREEN
}
