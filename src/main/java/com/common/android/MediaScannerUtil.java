/*
 * Asks the media scanner to index one file so it shows up in the media store.
 */
package com.common.android;

import android.content.Context;
import android.media.MediaScannerConnection;

public class MediaScannerUtil {

	/**
	 * Adds one file to the media store. mimeType and callback may be null.
	 */
	public static void scanFile(Context context, String path, String mimeType,
			MediaScannerConnection.OnScanCompletedListener callback) {
		// A null MIME type passes a null array, which lets the scanner infer the type from the
		// file extension.
		MediaScannerConnection.scanFile(context, new String[] { path },
				mimeType == null ? null : new String[] { mimeType }, callback);
	}
}
