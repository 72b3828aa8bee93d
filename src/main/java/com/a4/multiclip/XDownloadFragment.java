/*
 * Lets the hosting activity take over opening a finished download, and records a play action when
 * a movie goes through onOpenDownload. The hosting activity must implement Delegate, otherwise the
 * cast throws ClassCastException.
 */
package com.a4.multiclip;

import android.content.Intent;

import com.a4.multiclip.download.Download;
import com.a4.multiclip.download.DownloadFragment;

public class XDownloadFragment extends DownloadFragment {

    public interface Delegate {
        void handleIntentToOpenMedia(final Download download, final Intent intent, final Runnable originalHandler);
    }

    @Override
    protected boolean shouldOverrideOpeningDownload(final Download download, Intent intent) {
        // The activity decides how to open the media; the default opening is suppressed.
        Delegate delegate = (Delegate) getActivity();
        // The Runnable hands the delegate this fragment's onOpenDownload, to run if and when it
        // chooses.
        delegate.handleIntentToOpenMedia(download, intent, new Runnable() {
            @Override
            public void run() {
                onOpenDownload(download);
            }
        });

        return true;
    }

    @Override
    protected void onOpenDownload(Download download) {
        // Only downloads whose media type is exactly Movies are tracked.
        if ("Movies".equals(download.getMediaType())) {
            UserActionTracker.getInstance().sendUIAction(getActivity(), "play_video");
        }
    }
}
