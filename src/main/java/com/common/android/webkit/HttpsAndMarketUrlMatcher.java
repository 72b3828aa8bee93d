package com.common.android.webkit;

import android.net.Uri;

/**
 Matches URLs starting with <em>https</em> and <em>market</em> scheme names.
 **/
public class HttpsAndMarketUrlMatcher implements UrlMatcher {

	@Override
	public boolean matches(String url, UrlFilter.Context context) {
		// The scheme is null for a relative string such as "/page", which never matches.
		Uri uri = uriFromUrlString(url, context);
		String scheme = uri.getScheme();
		// The comparison is case-sensitive, so "HTTPS:" does not match.
		return "https".equals(scheme) || "market".equals(scheme);
	}

	/**
	 Constructs a <code>Uri</code> object from the given
	 <em>url</em> and <em>context</em> parameters.

	 @param url the URL to convert to a <code>Uri</code> object
	 @param context the context in which the <code>Uri</code> object
		should be retrieved
	 @return a <code>Uri</code> object for the <em>url</em> parameter
	 **/
	protected Uri uriFromUrlString(String url, UrlFilter.Context context) {
		// Subclasses can override this to build the Uri using context; the base ignores context.
		return Uri.parse(url);
	}
}
