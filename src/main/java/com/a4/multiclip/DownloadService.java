/*
 * Supplies the app-specific parts of the background download service: the content of each
 * download's notification, and the follow-up work after a download finishes. A completed download
 * is passed to the application's FeatureExecutor, then handed to the media scanner; once scanning
 * yields a content URI, downloads whose media type is Movies are imported as local videos and
 * added to the playlist chosen for downloads.
 */
package com.a4.multiclip;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import app.R;
import app.playlist.util.LocalVideoManager;
import app.playlist.util.PlaylistUtil;

import com.a4.multiclip.download.AbstractDownloadService;
import com.a4.multiclip.download.Download;
import com.a4.multiclip.download.TaskExecutionUtil;

import java.io.File;

public class DownloadService extends AbstractDownloadService {

	public static Intent intentToStartDownloadService(Context ctx) {
		Intent i = new Intent();
		i.setClass(ctx, CCM.service(DownloadService.class));
		return i;
	}

	@Override
	protected NotificationTuple notificationTupleForDownload(
			Download download, NotificationTuple cur) {
		// Any status other than STATUS_COMPLETED is reported with the failed title.
		final boolean downloadSucceeded = download.getStatus() == Download.STATUS_COMPLETED;
		
		final int contentTitleResId = downloadSucceeded ? R.string.dl_notification_completed : R.string.dl_notification_failed;
		cur.contentTitle = getResources().getString(contentTitleResId);
		cur.icon = R.drawable.icon;
		cur.tickerText = getResources().getText(R.string.dl_notification_ticker_text);

		Intent i = new Intent();
		i.setClass(getApplicationContext(), CCM.activity(DownloadActivity.class));
		// SINGLE_TOP makes a tap on the notification reuse a DownloadActivity already on top,
		// which then receives the intent through onNewIntent.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		cur.intent = i;
		// The tuple passed in is filled in place and returned, not copied.
		return cur;
	}

    @Override
    protected void notifyDownloadFinished(final Download download) {
        // The parent's handling runs first; the extra steps below apply only to completed
        // downloads.
        super.notifyDownloadFinished(download);

        if (download.getStatus() == Download.STATUS_COMPLETED) {
	    final FeatureExecutor executor = ((SGApplication) getApplication()).getFeatureExecutor();
	    executor.onDownloadCompleted(this, download);
	}
		
        if (download.getStatus() == Download.STATUS_COMPLETED) {
            File file = download.getSavedPath();

            Log.d(TAG, "scan " + file.getAbsolutePath() + ""
                    + download.getContentType());
            MediaScannerConnection.scanFile(this,
                    new String[] { file.getAbsolutePath() },
                    new String[] { download.getContentType() },
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d(TAG, "onScanCompleted: " + uri);
                            // Movies is the media type DownloadBuilder assigns to TYPE_MOVIE
                            // items, so only video downloads reach the playlist.
                            if ("Movies".equals(download.getMediaType())) {
                                addVideoToPlaylist(download, uri);
                            }
                        }
                    });
        }
    }

    private void addVideoToPlaylist(final Download download, final Uri uri) {
        final Context ctx = getApplicationContext();
        final long plid    = PlaylistUtil.getPlaylistToAddDownloads(ctx);

        // An id of 0 is treated as disabled: nothing is imported.
        if (plid == 0) {
            Log.d(TAG, "adding to playlist is disabled");
            return;
        }

        LocalVideoManager.getInstance()
                .newVideo(download.getSavedPath(), download.getContentType())
                .title(download.getDisplayName())
                .register(ctx, TaskExecutionUtil.getInstance().getExecutor(),
                        new LocalVideoManager.ImportCompletionHandler() {
                            @Override
                            public void onImportComplete(long vid) {
                                // Runs after the import assigns a video id; the playlist id read
                                // before the import is the one used.
                                PlaylistUtil.addVideos(ctx, plid, new long[] {vid});
                                Log.d(TAG, "video #" + vid + " is added to playlist #" + plid);
                            }
                        });
    }
}
