/*
 * Holds the outcome of one find, built only through the static success and failure factories and
 * exposed through getters alone. A success carries the movie URI, two sanitized download filenames
 * and a non-null extra-info Bundle, with errorMessageId left at 0. A failure carries only the
 * handler, one of the ERROR_ codes and an optional message, so its URI, filenames and extra info
 * stay null.
 */
package com.common.android.filefinder;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class FindResult {

	// Public

	public static final int ERROR_CANNOT_FIND_MOVIE_FILE = 1;
	public static final int ERROR_UNSUPPORTED_PAGE = 2;

	public static FindResult success(FileFinder.Handler handler, Uri movieUri, String preferredDownloadFilename, String fallbackDownloadFilename) {
		return success(handler, movieUri, preferredDownloadFilename, fallbackDownloadFilename, null);
	}

	public static FindResult success(FileFinder.Handler handler, Uri movieUri, String preferredDownloadFilename, String fallbackDownloadFilename, Bundle extraInfo) {
		return new FindResult(handler, movieUri, preferredDownloadFilename, fallbackDownloadFilename, extraInfo);
	}

	public static FindResult failure(FileFinder.Handler handler, int errorMessageId) {
		return failure(handler, errorMessageId, null);
	}

	public static FindResult failure(FileFinder.Handler handler, int errorMessageId, String errorMessageString) {
		return new FindResult(handler, errorMessageId, errorMessageString);
	}

	public FileFinder.Handler getHandler() {
		return handler;
	}

	public Uri getMovieUri() {
		return movieUri;
	}

	public String getPreferredDownloadFilename() {
		return preferredFilename;
	}

	public String getFallbackDownloadFilename() {
		return fallbackFilename;
	}

	public int getErrorMessageId() {
		return errorMessageId;
	}

	public String getErrorMessageString() {
		return errorMessageString;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	// ----------------------------------------------------
	// Private

	private FileFinder.Handler handler;
	private Uri movieUri;
	private String preferredFilename;
	private String fallbackFilename;
	private int errorMessageId;
	private String errorMessageString;
	private Bundle extraInfo;

	private FindResult() {}

	private FindResult(FileFinder.Handler handler, Uri movieUri, String preferredDownloadFilename, String fallbackDownloadFilename, Bundle extraInfo) {
		this.handler = handler;
		this.movieUri = movieUri;
		this.preferredFilename = safeFilename(preferredDownloadFilename);
		this.fallbackFilename = safeFilename(fallbackDownloadFilename);
		// A null extraInfo is replaced by an empty Bundle, so getExtraInfo never returns null on a
		// success result.
		this.extraInfo = extraInfo != null ? extraInfo : new Bundle();
	}

	private FindResult(FileFinder.Handler handler, int errorMessageId, String errorMessageString) {
		this.handler = handler;
		this.errorMessageId = errorMessageId;
		this.errorMessageString = errorMessageString;
	}

	/**
	 * Turning every '/' into '-' first means getName keeps the whole string, e.g. "a/b.mp4"
	 * becomes "a-b.mp4" rather than "b.mp4"; a null name passes through unchanged.
	 */
	private String safeFilename(String rawFilename) {
		String filename = rawFilename;
		if (filename != null) {
			// strip directory separators
			filename = filename.replace('/', '-');
			// now getting filename should be safe
			filename = new File(filename).getName();
		}
		return filename;
	}
}
