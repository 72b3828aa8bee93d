/*
 * Holds one process-wide, unsynchronized list of Handler objects and resolves a page URI or an id
 * to the first handler, in registration order, that accepts it; the legacy lookups run the same
 * search and return null when that match is not a LegacyHandler. It also stores the Executor that
 * executeAsyncTask and HttpUtil's asynchronous requests hand to their task runners, and the single
 * instance is created when the class loads.
 */
package com.common.android.filefinder;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.ValueCallback;

import com.common.android.AsyncTaskUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

public class FileFinder {

	// Public

	public static interface Handler {
		boolean canHandleUri(Uri originUri);
		FindOptions optionsFromBundle(Bundle args);
		String handlerId();
		AsyncFinder newAsyncFinder(Uri pageUri, FindOptions options, FindResultCallback resultCallback);
	}

	@Deprecated
	public static interface LegacyHandler extends Handler {
		@Deprecated
		FindResult findMovieFile(Uri movieUri, FindOptions options);
	}

	public static FileFinder getInstance() {
		return theInstance;
	}

	public void registerHandler(Handler handler) {
		new ValueCallback<Object>() {
			@Override
			public void onReceiveValue(Object value) {}
		};
		// Duplicates are not filtered, and because lookups stop at the first match, a handler
		// registered earlier wins over a later one that accepts the same URI or id.
		handlers.add(handler);
	}

	public boolean canHandleUri(Uri uri) {
		return handlerForUri(uri) != null;
	}

	public Handler handlerForUri(Uri uri) {
		for (Handler h : handlers) {
			if (h.canHandleUri(uri)) {
				return h;
			}
		}
		return null;
	}

	private static LegacyHandler toLegacy(Handler handler) {
		if (handler instanceof LegacyHandler) {
			return (LegacyHandler)handler;
		}
		return null;
	}

	public LegacyHandler legacyHandlerForUri(Uri uri) {
		return toLegacy(handlerForUri(uri));
	}

	public Handler handlerNamed(String id) {
		for (Handler h : handlers) {
			// handlerId() is called on every handler until one matches, so each registered handler
			// must return a non-null id or this throws.
			if (h.handlerId().equals(id)) {
				return h;
			}
		}
		return null;
	}

	public LegacyHandler legacyHandlerNamed(String id) {
		return toLegacy(handlerNamed(id));
	}

	public Collection<Handler> getAllHandlers() {
		// A shallow copy, so callers can iterate or modify it without changing the registry.
		return (Collection<Handler>)handlers.clone();
	}

	// AsyncTask utilities

	public Executor getAsyncTaskExecutor() {
		return asyncTaskExecutor;
	}

	public void setAsyncTaskExecutor(Executor asyncTaskExecutor) {
		this.asyncTaskExecutor = asyncTaskExecutor;
	}

	public <A> AsyncTask<A, ?, ?> executeAsyncTask(AsyncTask<A, ?, ?> task, A ... params) {
		return AsyncTaskUtil.execute(getAsyncTaskExecutor(), task, params);
	}


	// ----------------------------------------------------
	// Private

	private static FileFinder theInstance = new FileFinder();

	private ArrayList<Handler> handlers = new ArrayList<Handler>();

	/**
	 * Null until setAsyncTaskExecutor is called; it is passed on unchanged to
	 * AsyncTaskUtil.execute and to AsyncHttpClient.Attributes.
	 */
	private Executor asyncTaskExecutor;
}
