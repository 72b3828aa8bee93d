/*
 * Declares a read-only view of a download: its source URI, saved file, progress counts, type
 * strings and status, plus the integer codes that getStatus and getErrorCode return.
 */
package com.a4.multiclip.download;

import android.net.Uri;

import java.io.File;

interface DownloadInfo {
	/**
	 * ERROR_NONE equals the default of the error_code column in the history table.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_DOWNLOAD = 1;
	public static final int ERROR_WRITE = 2;
	public static final int ERROR_CANCELED = 3;
	public static final int ERROR_FIND = 4;
	public static final int ERROR_STORAGE = 5;
	public static final int ERROR_PAYMENT_REQUIRED = 6;

	public static final int STATUS_PENDING = 1;
	public static final int STATUS_PREPARING = 2;
	public static final int STATUS_DOWNLOADING = 3;
	public static final int STATUS_COMPLETED = 4;
	public static final int STATUS_FAILED = 5;

	public Uri getSourceUri();
	public File getSavedPath();
	public int getStatus();
	public boolean isFinished();
	public boolean isRunning();
	public int getErrorCode();
	public long getReceivedLength();
	public long getTotalLength();
	public String getMediaType();
	public String getContentType();
	public String getDisplayName();
}
