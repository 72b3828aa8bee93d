/*
 * Builds the share links once, in the constructor, for TopFragment's twitter and facebook icons.
 */
package com.a4.multiclip;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import app.R;

import com.common.android.app.ResUtil;

public class UriCollection {

	public static class Share {
		public final Uri twitter;
		public final Uri facebook;

		private Share(Context context) {
			twitter = getViralTwitterUri(context);
			// The u parameter carries the page to share, taken from the facebook_u string
			// resource.
			facebook = Uri.parse("http://www.facebook.com/sharer/sharer.php").buildUpon()
					.appendQueryParameter("u", context.getString(R.string.facebook_u))
					.build();
		}
		
		public Uri getViralTwitterUri(Context context) {
			// Missing resources fall back to empty strings, so the tweet intent URI is still
			// built; Uri.Builder encodes each query value.
			final String text = ResUtil.getString(context, "viral_twitter_text", "");
			final String url = ResUtil.getString(context, "viral_twitter_url", "");
			final String hashtags = ResUtil.getString(context, "viral_twitter_hashtags", "");

			return Uri.parse("https://twitter.com/intent/tweet").buildUpon()
				.appendQueryParameter("text", text)
				.appendQueryParameter("url", url)
				.appendQueryParameter("hashtags", hashtags)
				.build();
		}
	}

	public final Share share;

	public UriCollection(@NonNull Context context) {
		share = new Share(context);
	}
}
