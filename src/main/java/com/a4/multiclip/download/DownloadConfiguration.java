/*
 * Declares download settings: finish notification, media handler, history capacity and User-Agent.
 */
package com.a4.multiclip.download;

import com.common.media.MediaHandler;

public interface DownloadConfiguration {
    public boolean postsDownloadDidFinishNotification();
    public MediaHandler getMediaHandler();
    public int getHistoryCapacity();
    public String getUserAgent();
}
