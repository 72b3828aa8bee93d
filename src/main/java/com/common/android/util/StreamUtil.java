/*
 * Copies an input stream into an output stream in 1024-byte chunks, either to end of stream or up
 * to a byte limit, and collects a stream into a byte array. An IOException comes back as false or
 * null rather than being thrown, and neither stream is closed here.
 */
package com.common.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

	public static boolean copyContentsOfInputStreamIntoOutputStream(InputStream srcStream, OutputStream destStream) {
		boolean result = false;
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = srcStream.read(buffer)) != -1) {
				destStream.write(buffer, 0, len);
			}
			result = true;
		} catch (IOException e) {
			// ignore
		}
		return result;
	}

	public static boolean copyContentsOfInputStreamIntoOutputStream(InputStream srcStream, OutputStream destStream, long maxLen) {
		boolean result = false;
		byte[] buffer = new byte[1024];
		long cMaxLen = maxLen;
		// Each read asks for at most the remaining allowance, so maxLen 2500 requests 1024, 1024,
		// then 452. A maxLen of 0 or less copies nothing and returns true.
		while (cMaxLen > 0) {
			try {
				int bytesToRead = cMaxLen > buffer.length ? buffer.length : (int)cMaxLen;
				int len = srcStream.read(buffer, 0, bytesToRead);
				if (len == -1) {
					break;
				}
				destStream.write(buffer, 0, len);
				cMaxLen -= len;
			} catch (IOException e) {
				return result;
			}
		}
		result = true;
		return result;
	}

	public static byte[] bytesWithContentsOfInputStream(InputStream srcStream) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		boolean success = copyContentsOfInputStreamIntoOutputStream(srcStream, byteStream);
		// After a failed copy the partly filled buffer is discarded and null is returned.
		byte[] result = !success ? null : byteStream.toByteArray();
		return result;
	}

	public static byte[] bytesWithContentsOfInputStream(InputStream srcStream, long maxLen) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		boolean success = copyContentsOfInputStreamIntoOutputStream(srcStream, byteStream, maxLen);
		byte[] result = !success ? null : byteStream.toByteArray();
		return result;
	}

}
