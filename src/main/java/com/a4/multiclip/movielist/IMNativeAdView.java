/*
 * Holds one InMobi native ad and an optional parsed AdInfo for a row. loadAd creates and loads the
 * ad only when none is held; detachAd detaches it if attached and drops it, so a later loadAd can
 * create a new one.
 */
package com.a4.multiclip.movielist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.inmobi.monetization.IMNative;
import com.inmobi.monetization.IMNativeListener;

public class IMNativeAdView extends LinearLayout {

	private IMNative nativeAd;
	private AdInfo adInfo;
	private boolean adAttached;

	/**
	 * True only when neither parsed info nor an ad object is present.
	 */
	boolean shouldLoadAd() {
		return getAdInfo() == null && nativeAd == null;
	}

	boolean hasAdInfo() {
		return getAdInfo() != null;
	}

	AdInfo getAdInfo() {
		return adInfo;
	}

	void setAdInfo(AdInfo adInfo) {
		this.adInfo = adInfo;
	}

	/**
	 * Returns false and does nothing while an ad object already exists.
	 */
	public boolean loadAd(String propertyId, IMNativeListener listener) {
		if (nativeAd != null) {
			return false;
		}

		nativeAd = new IMNative(propertyId, listener);
		nativeAd.loadAd();

		return true;
	}

	/**
	 * Requires a prior loadAd, since nativeAd is dereferenced without a check.
	 */
	public void attachAdToView(ViewGroup viewGroup) {
		nativeAd.attachToView(viewGroup);
		adAttached = true;
	}

	/**
	 * detachFromView is called only after attachAdToView. adInfo is kept.
	 */
	public void detachAd() {
		if (nativeAd != null) {
			if (adAttached) {
				nativeAd.detachFromView();
				adAttached = false;
			}
			nativeAd = null;
		}
	}

	public IMNativeAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IMNativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IMNativeAdView(Context context) {
		super(context);
	}
}
