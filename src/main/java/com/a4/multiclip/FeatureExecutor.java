/*
 * Hooks for starting downloads of a list of items and for reacting when a download completes.
 */
package com.a4.multiclip;

import android.content.Context;

import com.a4.multiclip.download.Download;

import java.util.ArrayList;

public interface FeatureExecutor {
  void startDownload(Context ctx, ArrayList<InterestingItemInterface> downloads, final Runnable onDownloadStarted);

  void onDownloadCompleted(Context ctx, Download download);
}
