/*
 * Adapts an asynchronous file finder to StreamUrlFinder. The constructor has the handler build a
 * finder for the page URI and options; start runs the search and cancel stops it. Each result's
 * movie URI goes to the receiver as a string, together with a fixed MIME type.
 */
package com.a4.multiclip.streamingsupport;

import android.net.Uri;

import com.common.android.filefinder.AsyncFinder;
import com.common.android.filefinder.FileFinder;
import com.common.android.filefinder.FindOptions;
import com.common.android.filefinder.FindResult;
import com.common.android.filefinder.FindResultCallback;

public class GenericStreamUrlFinder implements StreamUrlFinder {
	private AsyncFinder finder;

	/**
	 * Private, so a finder can only be made with its handler, page and receiver.
	 */
	@SuppressWarnings("unused")
	private GenericStreamUrlFinder() {}
	public GenericStreamUrlFinder(FileFinder.Handler handler, Uri pageUri, FindOptions options, final StreamingSupport.UrlReceiver urlReceiver) {
		finder = handler.newAsyncFinder(pageUri, options, new FindResultCallback() {
			@Override
			public void onReceiveResult(FindResult result) {
				Uri uri = result.getMovieUri();
				// The MIME type is fixed. A result without a movie URI hands on a null URL.
				urlReceiver.onReceiveUrl(uri == null ? null : uri.toString(), "video/mp4");
			}
		});
	}
	@Override
	public void start() {
		finder.find();
	}
	@Override
	public boolean isCancelable() {
		// This finder can always be cancelled.
		return true;
	}
	@Override
	public void cancel() {
		finder.cancel();
	}
}
