// Stand-in for the Flurry ads SDK, which is not served: the ad type handed to shouldDisplayAd (the
// callers name no value, and the stand-in displays nothing).
package com.flurry.android;

public enum FlurryAdType {
}
