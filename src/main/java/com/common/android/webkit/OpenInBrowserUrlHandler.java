/*
 * Sends matching WebView URLs to another activity. canHandleUrl defers to one UrlMatcher, and
 * handleUrl starts a browsable ACTION_VIEW intent from the stored activity. An array of matchers
 * is wrapped so that a URL matches if any one of them matches.
 */
package com.common.android.webkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

public class OpenInBrowserUrlHandler implements UrlHandler {

	public OpenInBrowserUrlHandler(Activity activity, UrlMatcher matcher) {
		this.activity = activity;
		this.matcher = matcher;
	}

	public OpenInBrowserUrlHandler(Activity activity, UrlMatcher[] matchers) {
		// A one-element array is used directly, while an empty array gives an aggregate that
		// matches nothing.
		this(activity, matchers.length == 1 ? matchers[0] : new MatcherAggregrate(matchers));
	}

	@Override
	public boolean canHandleUrl(WebView view, String url, UrlFilter.Context context) {
		return matcher.matches(url, context);
	}

	@Override
	public void handleUrl(WebView view, String url, UrlFilter.Context context) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);

		// If no activity can handle the intent, the URL is dropped without any report.
		try {
			activity.startActivity(marketIntent);
		}
		catch (ActivityNotFoundException e) {
			// swallow
		}
	}

	private Activity activity;
	private UrlMatcher matcher;

	private static class MatcherAggregrate implements UrlMatcher {

		MatcherAggregrate(UrlMatcher[] matchers) {
			this.matchers = matchers;
		}

		@Override
		public boolean matches(String url, UrlFilter.Context context) {
			boolean match = false;
			for (UrlMatcher cMatcher: matchers) {
				if (cMatcher.matches(url, context)) {
					match = true;
					break;
				}
			}
			return match;
		}

		private UrlMatcher[] matchers;
	}
}
