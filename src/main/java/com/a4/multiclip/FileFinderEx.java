package com.a4.multiclip;

import android.net.Uri;

import com.common.android.filefinder.FileFinder;

/**
 * This class represents an extended version of com.common.android.filefinder.FileFinder
 */
public class FileFinderEx {
	private static FileFinderEx sharedInstance = new FileFinderEx();

	private FileFinder extraHandlers = new FileFinder();

	/**
	 * Get the shared instance of FileFinderEx.
	 *
	 * @return a FileFinderEx object
	 */
	public static FileFinderEx getInstance() {
		return sharedInstance;
	}

	private FileFinderEx() {
		// avoid external instantiation
	}

	/**
	 * Register an extra handler.
	 *
	 * @param handler a handler
	 */
	public void registerExtraHandler(FileFinder.Handler handler) {
		extraHandlers.registerHandler(handler);
	}

	/**
	 * Get legacy handler to handle an url, falling back to the extra handlers.
	 *
	 * @param uri an URI, cannot be null.
	 * @return an object for a handler, or null if no handler can handle this URI
	 */
	public FileFinder.LegacyHandler legacyHandlerForUri(Uri uri) {
		FileFinder.LegacyHandler h = FileFinder.getInstance().legacyHandlerForUri(uri);
		if (null == h) {
			h = extraHandlers.legacyHandlerForUri(uri);
		}
		return h;
	}

	/**
	 * Get handler to handle an url, falling back to the extra handlers.
	 *
	 * @param uri an URI, cannot be null.
	 * @return an object for a handler, or null if no handler can handle this URI
	 */
	public FileFinder.Handler handlerForUri(Uri uri) {
		FileFinder.Handler h = FileFinder.getInstance().handlerForUri(uri);
		if (null == h) {
			h = extraHandlers.handlerForUri(uri);
		}
		return h;
	}
}
