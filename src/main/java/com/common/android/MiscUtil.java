/*
 * Provides byte-reading helpers over streams and content URIs, and a filename cleaner for saved
 * files.
 */
package com.common.android;

import android.content.ContentResolver;
import android.net.Uri;

import com.common.android.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

public class MiscUtil {
	public static byte[] bytesWithContentsOfInputStream(InputStream srcStream) {
		// Forwards the arguments unchanged to StreamUtil.
		return StreamUtil.bytesWithContentsOfInputStream(srcStream);
	}

	/**
	 * maxLen caps how many bytes are read from the stream.
	 */
	public static byte[] bytesWithContentsOfInputStream(InputStream srcStream, long maxLen) {
		return StreamUtil.bytesWithContentsOfInputStream(srcStream, maxLen);
	}

	/**
	 * Reads at most maxLen bytes of the content at uri. Returns null when it cannot be read.
	 */
	public static byte[] bytesWithContentsOfUri(Uri uri, long maxLen, ContentResolver cr) {
		// Starts as null so the finally block closes only a stream that was actually opened.
		InputStream in = null;
		try {
			in = cr.openInputStream(uri);
			// openInputStream can return null for some providers, and that case is treated like a
			// read failure.
			return in == null ? null : StreamUtil.bytesWithContentsOfInputStream(in, maxLen);
		} catch (IOException e) {
			// An IOException, including a missing file, gives null instead of propagating.
			return null;
		} finally {
			if (in != null) {
				// A failure on close is ignored, because the bytes have already been returned or
				// the read has already failed.
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Replaces the characters that file systems refuse in a name (path separators, ":*?\"<>|" and
	 * control characters) with "_". directoryPath is the folder the file goes in.
	 */
	public static String makeFilenameFileSystemSafe(String filename, String directoryPath) {
		// Each banned character becomes one "_", so the length does not change. For example,
		// "Live: A/B?.mp4" becomes "Live_ A_B_.mp4".
		return filename.replaceAll("[\\x00-\\x1f\\x7f/\\\\:*?\"<>|]", "_");
	}
}
