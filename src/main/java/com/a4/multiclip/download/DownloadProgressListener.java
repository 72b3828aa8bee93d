/*
 * Receives the byte-progress events that DownloadManager forwards from each managed download.
 */
package com.a4.multiclip.download;

public interface DownloadProgressListener {

	void downloadDidReceiveSomeBytes(Download download);
}
