/*
 * Routes WebView URL loads through an ordered list of UrlHandlers. The first handler whose
 * canHandleUrl accepts the URL handles it and ends the search. Subclasses may build a per-call
 * Context in prepareContext and release it in finalizeContext.
 */
package com.common.android.webkit;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class UrlFilter {

	/** Opaque context passed to handlers and matchers */
	public static interface Context {}

	public UrlFilter() {
		uriHandlers = new ArrayList<UrlHandler>();
	}

	public void registerUrlHandler(UrlHandler handler) {
		registerUrlHandler(handler, false);
	}

	public void registerUrlHandler(UrlHandler handler, boolean prepend) {
		if (prepend) {
			// Prepending places the handler ahead of all registered ones, so it is asked first.
			uriHandlers.add(0, handler);
		}
		else {
			uriHandlers.add(handler);
		}
	}

	public boolean unregisterUrlHandler(UrlHandler handler) {
		return uriHandlers.remove(handler);
	}

	protected Context prepareContext(WebView view, String url) {
		return null;
	}

	protected void finalizeContext(Context context, WebView view, String url) {
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Context context = prepareContext(view, url);
		try {
			return shouldOverrideUrlLoading(view, url, context);
		}
		finally {
			// finalizeContext runs even if a handler throws, but only for a non-null context, so
			// the default null context is never finalized.
			if (context != null) {
				finalizeContext(context, view, url);
			}
		}
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url, Context context) {
		boolean handled = false;
		for (UrlHandler cUriHandler: uriHandlers) {
			if (cUriHandler.canHandleUrl(view, url, context)) {
				cUriHandler.handleUrl(view, url, context);
				handled = true;
				break;
			}
		}
		return handled;
	}

	private List<UrlHandler> uriHandlers;
}
