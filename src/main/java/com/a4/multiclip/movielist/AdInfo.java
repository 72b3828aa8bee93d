/*
 * Turns one ad JSON string into a landing URL, a title and an icon URL, and returns null when the
 * data is unusable.
 */
package com.a4.multiclip.movielist;

import android.text.TextUtils;

import com.common.android.json.JSONWrapperDefaultContext;
import com.common.android.json.WrappedJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {
	String url;
	String title;
	String thumbnailUrl;

	/**
	 * Copies all three fields from another instance into this one.
	 */
	void setAdInfo(AdInfo newInfo) {
		this.url = newInfo.url;
		this.title = newInfo.title;
		this.thumbnailUrl = newInfo.thumbnailUrl;
	}

	/**
	 * Returns null for malformed JSON, for an empty landing_url, or when title and icon URL are
	 * both empty. One of those two is enough to keep the ad.
	 */
	static AdInfo parse(String jsonStringData) {
		WrappedJSONObject obj;
		try {
			obj = new WrappedJSONObject(new JSONObject(jsonStringData), new JSONWrapperDefaultContext());
		} catch (JSONException e) {
			return null;
		}
		
		AdInfo info = new AdInfo();

		info.title = obj.getString("title");
		WrappedJSONObject icon = obj.getObject("icon");
		info.thumbnailUrl = icon.getString("url");
		info.url = obj.getString("landing_url");

		// Without a landing URL a click has nowhere to go, so the ad is dropped.
		if (TextUtils.isEmpty(info.url)) {
			return null;
		}

		if (TextUtils.isEmpty(info.title) && TextUtils.isEmpty(info.thumbnailUrl)) {
			return null;
		}

		return info;
	}
}
