/*
 * Describes a media item by its URI, an optional content type and a category. The TYPE_ constants
 * are the category values, and MimeTypeUtil maps only Music, Movies and Pictures to MIME types.
 */
package com.common.media;

import android.net.Uri;

public interface MediaInfo {
	public Uri getMediaUri();
	public String getContentType();

	// e.g. "Music", "Movies",...
	public String getMediaType();

	public static final String TYPE_MUSIC = "Music";
	public static final String TYPE_PODCASTS = "Podcasts";
	public static final String TYPE_RINGTONES = "Ringtones";
	public static final String TYPE_ALARMS = "Alarms";
	public static final String TYPE_NOTIFICATIONS = "Notifications";
	public static final String TYPE_PICTURES = "Pictures";
	public static final String TYPE_MOVIES = "Movies";
	public static final String TYPE_DOWNLOADS = "Downloads";
}
