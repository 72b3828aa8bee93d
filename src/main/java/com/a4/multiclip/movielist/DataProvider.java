/*
 * Fetches the movie collection through a Volley queue and keeps the last result as a cache. It
 * also tracks requests still in flight, so cancelAllRequests can stop them all.
 */
package com.a4.multiclip.movielist;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.util.HashSet;
import java.util.Set;

public class DataProvider {
	private Context context;
	private RequestQueue requestQueue;
	/**
	 * Replaced by each completed fetch, even when the result is null, so a failed fetch also
	 * clears it.
	 */
	private MovieCollection cachedCollection;
	private UrlProvider urlProvider;
	/**
	 * Requests are added when queued and removed in their finish callback.
	 */
	private Set<Request<?>> activeRequests;

	public DataProvider(Context context, RequestQueue requestQueue, UrlProvider urlProvider) {
		this.context = context;
		this.requestQueue = requestQueue;
		this.urlProvider = urlProvider;
		this.activeRequests = new HashSet<Request<?>>();
	}

	public void invalidateCache() {
		cachedCollection = null;
	}

	public MovieCollection getCachedMovieCollection() {
		return cachedCollection;
	}

	public void cancelAllRequests() {
		// Takes a snapshot and clears the set before cancelling, so the loop walks a copy rather
		// than the set itself.
		Request<?>[] requests = activeRequests.toArray(new Request<?>[] {});
		activeRequests.clear();
		for (Request<?> request : requests) {
			request.cancel();
		}
	}

	public interface UrlProvider {
		String getMovieCollectionProviderUrl();
	}

	public void fetchMovieCollection(final MovieCollectionRequest.OnFinishListener onFinish) {
		String requestUrl = urlProvider.getMovieCollectionProviderUrl();
		// The finish listener must name its own request, which does not exist yet when the
		// listener is built. The holder is filled right after construction.
		final RequestHolder holder = new RequestHolder();
		MovieCollectionRequest request = MovieCollectionRequest.newInstance(requestUrl, new Parser(), new MovieCollectionRequest.OnFinishListener() {
			@Override
			public void onFinish(MovieCollection collection) {
				activeRequests.remove(holder.request);
				// Stores before notifying, so the listener already sees the new cache.
				cachedCollection = collection;
				onFinish.onFinish(collection);
			}
		});

		holder.request = request;
		activeRequests.add(request);
		requestQueue.add(request);
	}

	private static class RequestHolder {
		Request<?> request;
	}
}
