/*
 * Extracts a video id from a page URI; VimeoHandler returns null when its pattern does not match.
 */
package com.common.android.filefinder;

import android.net.Uri;

public interface VideoIdExtractor {
	String extractVideoId(Uri uri);
}
