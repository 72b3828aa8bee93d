/*
 * Chooses how to open a media item from a MIME type that is worked out in three steps. The item's
 * content type is used if the platform's MimeTypeMap knows it; otherwise the extension of the URI
 * path's last segment is used; otherwise a wildcard type comes from the media category.
 * DumbMediaHandler uses that type to build a VIEW intent and to pick a behaviour string, and a
 * null type means the item cannot be handled.
 */
package com.common.media;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.regex.Pattern;

public interface MediaHandler {
	public boolean canHandleMedia(MediaInfo media);
	public Intent intentToHandleMedia(MediaInfo media);
	public String behaviourToHandleMedia(MediaInfo media);

	public static final String BEHAVIOUR_PLAY = "play";
	public static final String BEHAVIOUR_INSTALL = "install";
	public static final String BEHAVIOUR_UNABLE_TO_HANDLE = "unable-to-handle";
	public static final String BEHAVIOUR_DEFAULT = "default";

	public static class DumbMediaHandler implements MediaHandler {
		@Override
		public boolean canHandleMedia(MediaInfo media) {
			return MediaHandler.MimeTypeUtil.mimeTypeForMedia(media) != null;
		}

		@Override
		public Intent intentToHandleMedia(MediaInfo media) {
			String mimeType = MediaHandler.MimeTypeUtil.mimeTypeForMedia(media);
			if (mimeType == null) {
				return null;	// cannot handle this media dynamically.
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(media.getMediaUri(), mimeType);
			return intent;
		}

		@Override
		public String behaviourToHandleMedia(MediaInfo media) {
			String mimeType = (
					MediaHandler.MimeTypeUtil.mimeTypeForMedia(media));
			if (mimeType == null) {
				return BEHAVIOUR_UNABLE_TO_HANDLE;
			}
			if ("application/vnd.android.package-archive".equals(mimeType)) {
				return BEHAVIOUR_INSTALL;
			}
			int pos = mimeType.indexOf('/');
			if (pos > 0) {
				mimeType = mimeType.substring(0, pos);
			}
			if ("audio".equals(mimeType)
			||  "video".equals(mimeType)) {
				return BEHAVIOUR_PLAY;
			}
			return BEHAVIOUR_DEFAULT;
		}
	}

	public static class MimeTypeUtil {
		public static String mimeTypeForMedia(MediaInfo media) {
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String mimeType = media.getContentType();
			if (mimeType != null && mimeTypeMap.hasMimeType(mimeType)) {
				return mimeType;
			}
			String fileExtension = (
					getFileExtensionFromUri(media.getMediaUri()));
			mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
			if (mimeType != null) {
				return mimeType;
			}
			String mediaType = media.getMediaType();
			if (MediaInfo.TYPE_MUSIC.equals(mediaType)) {
				mimeType = "audio/*";
			} else if (MediaInfo.TYPE_MOVIES.equals(mediaType)) {
				mimeType = "video/*";
			} else if (MediaInfo.TYPE_PICTURES.equals(mediaType)) {
				mimeType = "image/*";
			} else {
				mimeType = null;
			}
			return mimeType;
		}

		/**
		 * Takes the text after the last '/' of the encoded path. If that text uses only letters,
		 * digits, _ . - ( ) and %, the method returns what follows its last dot. For example,
		 * "/music/b%20c.mp3" gives "mp3", while a name without a dot, an empty last segment or any
		 * other character gives null.
		 */
		private static String getFileExtensionFromUri(Uri uri) {
			String fileExtension = null;
			String path = uri.getEncodedPath();
			if (path != null) {
				int pos = path.lastIndexOf('/');
				if (pos >= 0) {
					path = path.substring(pos + 1);
				}
				if (path.length() > 0
				&& Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)\\%]+", path)) {
					pos = path.lastIndexOf('.');
					if (pos >= 0) {
						fileExtension = path.substring(pos + 1);
					}
				}
			}
			return fileExtension;
		}
	}
}
