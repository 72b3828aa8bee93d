/*
 * Callback for download history changes; events are bit flags, so ALL_EVENTS (7) subscribes to
 * added, removed and trimmed changes together.
 */
package com.a4.multiclip.download;

import java.util.Map;

public interface DownloadHistoryListener {
	public static final long ENTRY_ADDED_EVENT     = 1;
	public static final long ENTRY_REMOVED_EVENT   = 2;
	public static final long ENTRIES_TRIMMED_EVENT = 4;
	
	public static final long ALL_EVENTS = ENTRY_ADDED_EVENT | ENTRY_REMOVED_EVENT | ENTRIES_TRIMMED_EVENT;

	public static final String INFO_KEY_DOWNLOAD = "download";
	
	public void downloadHistoryDidChange(long event, Map<String,?> extraInfo);
}
