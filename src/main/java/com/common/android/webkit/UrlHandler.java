/*
 * Used by UrlFilter: canHandleUrl decides first, then handleUrl acts on the same URL and context.
 */
package com.common.android.webkit;

import android.webkit.WebView;

public interface UrlHandler {

	public boolean canHandleUrl(WebView view, String url, UrlFilter.Context context);

	public void handleUrl(WebView view, String url, UrlFilter.Context context);
}
