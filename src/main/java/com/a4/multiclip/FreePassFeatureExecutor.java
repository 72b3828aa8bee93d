/*
 * A FeatureExecutor that lets every download start and does nothing when one completes.
 */
package com.a4.multiclip;

import android.content.Context;

import com.a4.multiclip.download.Download;

import java.util.ArrayList;

/**
 * A FeatureExecutor that sets no limit: every download goes ahead.
 */
public class FreePassFeatureExecutor implements FeatureExecutor {

    @Override
    public void startDownload(Context ctx, ArrayList<InterestingItemInterface> downloads, Runnable onDownloadStarted) {
        // The callback runs at once on the caller's thread, before startDownload returns.
        onDownloadStarted.run();
    }

    /**
     * Nothing is counted or limited, so there is nothing to do here.
     */
    @Override
    public void onDownloadCompleted(Context ctx, Download download) {
    }
}
