package com.common.android.webkit;

/**
 Implement this class in order to ascertain if a URL matches
 a specific criteria.  This is useful when used as the second
 parameter when constructing an instance of
 <code>OpenInBrowserUrlHandler</code> or similar classes.

 **/
public interface UrlMatcher {

	/**
	 * context may be null, since UrlFilter's default prepareContext returns null.
	 */
	public boolean matches(String url, UrlFilter.Context context);
}
