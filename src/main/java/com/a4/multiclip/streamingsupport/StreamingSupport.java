/*
 * Keeps one shared registry of handlers keyed by id and chooses a handler for a URI by asking each
 * one in turn whether it can handle it. The map is a HashMap, so when several handlers accept the
 * same URI, which one is tried first is not fixed.
 */
package com.a4.multiclip.streamingsupport;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class StreamingSupport {
	private static StreamingSupport sharedInstance = new StreamingSupport();
	public static StreamingSupport getSharedInstance() { return sharedInstance; }

	private Map<String, Handler> handlers = new HashMap<String, Handler>();


	public void registerHandler(Handler handler) {
		// A handler whose id is already registered replaces the earlier one.
		handlers.put(handler.getHandlerId(), handler);
	}


	public interface Handler {
		public String getHandlerId();
		public boolean canHandleUri(Uri uri);
		public StreamUrlFinder newStreamUrlFinder(Uri uri, UrlReceiver urlReceiver);
	}

	public interface UrlReceiver {
		void onReceiveUrl(String url, String mimeType);
	}

	public Handler handlerNamed(String name) {
		return handlers.get(name);
	}

	public Handler handlerForUri(Uri uri) {
		for (Handler h : handlers.values()) {
			if (h.canHandleUri(uri)) {
				return h;
			}
		}
		return null;
	}

	/**
	 * A handler that accepts the URI but returns a null finder is passed over for the next one;
	 * the result is null when no handler produces a finder.
	 */
	public StreamUrlFinder newStreamUrlFinder(Uri uri, UrlReceiver urlReceiver) {
		StreamUrlFinder finder;
		for (Handler h : handlers.values()) {
			if (h.canHandleUri(uri)) {
				finder = h.newStreamUrlFinder(uri, urlReceiver);
				if (finder != null) {
					return finder;
				}
			}
		}
		return null;
	}
}
