/*
 * Turns incoming Intents into Download objects and hands each one to
 * DownloadManager.manageDownload. handleIntent picks the path by action: a multi-item intent names
 * a list of ready Download objects held in ObjectMap, while a single-item intent carries a URI in
 * its data and is sent either to a FileFinder handler or straight to a direct download. The action
 * and data are cleared once used. A finder request with no handler for the URI is reported to the
 * Delegate.
 */
package com.a4.multiclip.download;

import android.content.Intent;
import android.net.Uri;

import com.a4.multiclip.FileFinderOptionBuilder;
import com.common.android.ObjectMap;
import com.common.android.filefinder.FileFinder;
import com.common.android.filefinder.FindOptions;

import java.io.File;
import java.util.List;

public class DownloadIntentHandler {
	public static final String ACTION_ENQUEUE_ITEM = "DOWNLOAD";
	public static final String ACTION_ENQUEUE_ITEMS = "DOWNLOAD_MULTIPLE_ITEMS";

	public static final String EXTRA_MODE = "MODE"; // static strings: "finder" or "direct" (see MODE_FINDER and MODE_DIRECT below)
	public static final String MODE_FINDER = "finder";
	public static final String MODE_DIRECT = "direct";
	public static final String EXTRA_FILENAME = "NAME";
	public static final String EXTRA_MEDIA_TYPE = "TYPE";
	public static final String EXTRA_OPTIONS = "OPTIONS"; // for finder mode.
	public static final String EXTRA_DOWNLOADS_OBJECT_MAP_ID = "DOWNLOADS_OBJECT_MAP_ID";

	public static final String EXTRA_REL_ITEM_PAGE_URI = "REL_ITEM_PAGE_URI";

	public enum Error {
		NoFinderAvailable,
	}

	public interface Delegate {
		void onError(Error error);
	}

	private Delegate delegate;

	private DownloadManager downloadManager;

	public DownloadIntentHandler(DownloadManager downloadManager, Delegate delegate) {
		this.downloadManager = downloadManager;
		this.delegate = delegate;
	}

	protected DownloadManager getDownloadManager() {
		return downloadManager;
	}

	private DownloadConfiguration getDownloadConfiguration() {
		return getDownloadManager().getDownloadConfiguration();
	}

	/**
	 *
	 * @param intent
	 *
	 * @return true if it handled the intent, or false if it ignored the intent.
	 */
	public boolean handleIntent(Intent intent) {
		boolean result = true;
		if (ACTION_ENQUEUE_ITEMS.equals(intent.getAction())) {
			handleEnqueueMultipleItemsIntent(intent);
			intent.setAction(null); // consume this action
		} else if (ACTION_ENQUEUE_ITEM.equals(intent.getAction())) {
			handleEnqueueSingleDownloadIntent(intent);
			intent.setAction(null); // consume this action
		} else {
			// Any other action, including the null left by an earlier call, leaves the Intent
			// untouched and returns false.
			result = false;
		}
		return result;
	}

	private void handleEnqueueMultipleItemsIntent(Intent intent) {
		// Each list element is cast to Download, so an element of any other type throws
		// ClassCastException; a null lookup enqueues nothing.
		Object listObject = ObjectMap.getInstance().get(intent, EXTRA_DOWNLOADS_OBJECT_MAP_ID);
		if (listObject != null) {
			for (Object downloadObject : (List) listObject) {
				Download download = (Download) downloadObject;
				getDownloadManager().manageDownload(download);
			}
		}
	}

	private void handleEnqueueSingleDownloadIntent(Intent intent) {
		Uri uri = intent.getData();
		// With no data URI nothing is enqueued, yet handleIntent still reports the intent as
		// handled.
		if (uri != null) {
			String mimeType = intent.getType();
			intent.setData(null); // consume the data

			String displayName = intent.getStringExtra(EXTRA_FILENAME);
			String mediaType = intent.getStringExtra(EXTRA_MEDIA_TYPE);
			Uri relItemPageUri = intent.getParcelableExtra(EXTRA_REL_ITEM_PAGE_URI);
			// Empty extras count as absent, so the defaults below apply to them.
			if ("".equals(displayName)) {displayName = null;}
			if ("".equals(mediaType)) {mediaType = null;}
			if ("".equals(mimeType)) {mimeType = null;}

			String mode = intent.getStringExtra(EXTRA_MODE);

			// Direct mode skips the finder lookup, so legacyHandler is null; any other mode,
			// including a missing one, asks FileFinder for a handler.
			FileFinder.LegacyHandler legacyHandler = MODE_DIRECT.equals(mode)
					? null
					: FileFinder.getInstance().legacyHandlerForUri(uri);

			// An explicit "finder" mode without a handler gives NoFinderAvailable, while a missing
			// mode without a handler falls through to a direct download.
			if (MODE_FINDER.equals(mode) || (legacyHandler != null)) {
				if (legacyHandler != null) {
					if (mediaType == null) {
						// Finder downloads default to "Movies"; their display name is passed as
						// null, and the MIME type and related-page URI are not used.
						mediaType = "Movies";
					}
					String fileFinderOptionsEncoded = intent.getStringExtra(EXTRA_OPTIONS);
					if (fileFinderOptionsEncoded == null) {fileFinderOptionsEncoded = "";}
					FindOptions options = new FileFinderOptionBuilder()
							.putFromQueryString(fileFinderOptionsEncoded)
							.build(legacyHandler);
					Download download = new Download(uri, null, mediaType, options, legacyHandler);
					getDownloadManager().manageDownload(download);
				} else {
					delegate.onError(Error.NoFinderAvailable);
				}
			} else { // direct
				if (displayName == null) {
					// For example, .../files/clip.mp4 gives clip.mp4.
					displayName = uri.getLastPathSegment();
				}
				if (displayName != null) {
					// getName keeps only the last path component, so a supplied "a/b/clip.mp4"
					// becomes "clip.mp4".
					displayName = new File(displayName).getName();
				}
				if (mediaType == null) {
					mediaType = "Downloads";
				}
				enqueue(uri, displayName, mediaType, mimeType, relItemPageUri);
			}
		}
	}

	private void enqueue(Uri uri, String displayName, String mediaType, String mimeType, Uri relItemPageUri) {
		mediaType = Download.validateMediaType(mediaType, "Downloads");
		// The user agent comes from the manager's configuration, so setDownloadConfiguration must
		// be called before any direct download.
		Download download = new Download(uri, displayName, mediaType, mimeType, getDownloadConfiguration().getUserAgent(), relItemPageUri);
		getDownloadManager().manageDownload(download);
	}
}
