/*
 * Chooses an interstitial ad factory in order of preference. A non-empty MoPub unit id string
 * resource comes first, then a non-empty Flurry ad space, and otherwise a
 * NullInterstitialAdFactory, so build never returns null.
 */
package com.a4.multiclip.util;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.app.ResUtil;
import com.common.android.app.flurry.ad.FlurryAdSpaceHelper;
import com.common.android.app.interstitialad.FlurryAdFactory;
import com.common.android.app.interstitialad.GenericInterstitialAdFactory;
import com.common.android.app.interstitialad.NullInterstitialAdFactory;
import com.common.android.app.mopub.MoPubInterstitialAdFactory;

public class InterstitialAdFactoryBuilder {
	public GenericInterstitialAdFactory build(Context context) {
		// The default is null when the resource is absent, and TextUtils.isEmpty treats null and
		// "" alike.
		String mopubUnitId = ResUtil.getString(context, "mopub_interstitial_unit_id_back", null);

		GenericInterstitialAdFactory factory;
		if (!TextUtils.isEmpty(mopubUnitId)) {
			factory = new MoPubInterstitialAdFactory(mopubUnitId);
		}
		else {
			String adSpace = FlurryAdSpaceHelper.getBackflipAdSpace(context);
			if (!TextUtils.isEmpty(adSpace)) {
				factory = new FlurryAdFactory(adSpace);
			} else {
				factory = new NullInterstitialAdFactory();
			}
		}
		return factory;
	}
}
