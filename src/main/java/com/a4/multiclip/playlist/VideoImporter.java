/*
 * Turns a media store video row into an Importable and registers it with the local video manager,
 * then adds the new video to a playlist. createCursorLoaderForVideos supplies the cursor both this
 * class and the import fragment read, sorted by title. A caller first calls createImportable with
 * the cursor on the wanted row, then importVideo with a playlist id above zero; the completion
 * handler runs after the video is added to the playlist.
 */
package com.a4.multiclip.playlist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import app.playlist.util.LocalVideoManager;
import app.playlist.util.PlaylistUtil;

import com.a4.multiclip.download.TaskExecutionUtil;

public class VideoImporter {
    private Context context;
    /**
     * Column indices cached for the last cursor seen by createImportable, rebuilt when a different
     * cursor arrives.
     */
    private IndexSet indexSet;

    private VideoImporter() {
    }

    private static class IndexSet extends MediaStoreVideoUtil.IndexSet {
        Cursor cursor;
    }

    private IndexSet buildIndexSet(Cursor cursor) {
        IndexSet indexSet = new IndexSet();
        indexSet.cursor = cursor;
        MediaStoreVideoUtil.populateIndexSet(indexSet, cursor);
        return indexSet;
    }

    public static interface CompletionHandler {
        void onImportComplete(long videoId);
    }

    private static class ImportableImpl implements Importable {
        LocalVideoManager.VideoSpec videoSpec;
    }

    public static interface Importable {
    }

    public VideoImporter(Context context) {
        this.context = context;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor first;
     * the duration is cut to whole seconds, e.g. 61999 ms gives 61.
     */
    public Importable createImportable(Cursor cursor) {
        if (indexSet == null || indexSet.cursor != cursor) {
            indexSet = buildIndexSet(cursor);
        }
        MediaStoreVideoUtil.VideoInfo videoInfo = MediaStoreVideoUtil.extractVideoInfo(cursor, indexSet);
        LocalVideoManager.VideoSpec videoSpec = LocalVideoManager.getInstance().newVideo(videoInfo.filePath, videoInfo.mimeType)
                .filesize(videoInfo.filesize)
                .title(videoInfo.title)
                .authorName(videoInfo.artist)
                .dimension(videoInfo.width, videoInfo.height)
                .duration((int) (videoInfo.durationInMillis / 1000))
                .dateAdded(videoInfo.dateAddedInMillis)
                .dateModified(videoInfo.dateModifiedInMillis);
        // The media URI is recorded only when there is no file path, so the file path wins when
        // both exist.
        if (videoInfo.filePath == null) {
            videoSpec.mediaUri(videoInfo.mediaUri);
        }

        ImportableImpl importable = new ImportableImpl();
        importable.videoSpec = videoSpec;
        return importable;
    }

    public void importVideo(final long playlistId, Importable importable, final CompletionHandler completionHandler) {
        if (playlistId <= 0) {
            throw new IllegalArgumentException("playlistId must be >0");
        }

        // Only Importables made by createImportable can be passed here; another implementation
        // throws ClassCastException.
        ImportableImpl impl = (ImportableImpl) importable;
        LocalVideoManager.VideoSpec videoSpec = impl.videoSpec;
        videoSpec.register(context, TaskExecutionUtil.getInstance().getExecutor(), new LocalVideoManager.ImportCompletionHandler() {
            @Override
            public void onImportComplete(long videoId) {
                // The playlist link is written only after registration yields a video id, and the
                // caller is told only after that write.
                PlaylistUtil.addVideos(context, playlistId, new long[]{videoId});
                completionHandler.onImportComplete(videoId);
            }
        });
    }

    private static String[] videoColumns = new String[] {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.ARTIST,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.RESOLUTION,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED
    };

    public String[] getVideoColumns() {
        return videoColumns;
    }


    public Loader<Cursor> createCursorLoaderForVideos(Context context) {

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = getVideoColumns();
        String selection = null;
        String[] selectionArgs = null;
        // Sorted by title with no filter, so every external-storage video appears, in the order
        // the import fragment's list and positions rely on.
        String sortOrder = "title";

        return new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
