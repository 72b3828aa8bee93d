package com.a4.multiclip.download;

/**
 * DownloadManager calls this after its own handling, so a finished download is already saved.
 */
public interface DownloadStatusListener {

	/**
	 *
	 * @param download the download whose status has changed.
	 */
	void downloadDidChangeStatus(Download download);
}
