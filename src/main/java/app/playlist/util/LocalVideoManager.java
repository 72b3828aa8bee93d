/*
 * Keeps video cache rows in a content provider in step with local files or media URIs: it imports,
 * renames and removes them. An import builds a VideoSpec and calls register, which starts an
 * AsyncImportUtil. Its background step probes the file with MediaPlayer and encodes a thumbnail,
 * then its post-execute step calls importVideo, which inserts the row and reports the new id.
 * Removal first reads the referenced files and owning playlists. It then deletes membership and
 * cache rows in one batch, rebuilds the affected playlists and deletes the files. getInstance
 * hands out one shared instance.
 */
package app.playlist.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import app.playlist.provider.VideoCacheContentProvider;
import app.playlist.provider.VideoCacheContentProvider.Contract;

import com.common.android.AsyncTaskUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * ローカルファイルからビデオキャッシュを登録、変更、削除します。
 * <p>
 * TODO 多言語のためStringResIdを渡すように対応する<br>
 *
 */
public class LocalVideoManager {

    private static final String TAG = LocalVideoManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, and getInstance always returns this same object.
     */
    private static LocalVideoManager sharedInstance = new LocalVideoManager();

    // --- Initializer

    public static LocalVideoManager getInstance() {
        return sharedInstance;
    }

    // --- Public Accessor

    public long currentTimestamp() {
        // Seconds since the epoch, the same unit written to the created and updated columns.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Receives the row id of a newly inserted video cache; importVideo calls it directly, so it
     * runs on whatever thread runs importVideo.
     */
    public static interface ImportCompletionHandler {

        public void onImportComplete(long videoCacheId);
    }

    // --- Rename, Remove

    /**
     * ビデオキャッシュの名前を変更します。
     *
     * @param ctx
     * @param videoCacheId
     * @param title
     */
    public void rename(Context ctx, long videoCacheId, String title) {
        // Stamps the updated time in seconds together with the new title. The row is addressed by
        // appending the id to the provider URI, and the count of changed rows is not checked.
        ContentValues values = new ContentValues();
        setUpdated(values);
        values.put("title", title);
        Uri uri = ContentUris.withAppendedId(
                VideoCacheContentProvider.getContentUri(ctx, Contract.VideoCaches.CONTENT_URI), videoCacheId);
        ctx.getContentResolver().update(uri, values, null, null);
    }

    /**
     * ビデオキャッシュを削除します。
     * <p>
     * ビデオキャッシュに関連するプレイリスト .m3u を再生成します。<br>

     * @param ctx  app context
     * @param videoCacheIds   ビデオキャッシュID
     * @param deleteCacheFile キャッシュファイルを削除
     */
    public void remove(Context ctx, long[] videoCacheIds, boolean deleteCacheFile) {
        final ContentResolver cr = ctx.getContentResolver();
        // One "?" placeholder per id lets the same argument array serve every IN clause below; for
        // ids {4, 9} the clause becomes "_id IN (?,?)" with arguments {"4","9"}.
        final String[] tmp = new String[videoCacheIds.length];
        final String[] selectionArgs = new String[videoCacheIds.length];
        final String sortOrder = null;

        for (int i=0;  i <videoCacheIds.length;  i++) {
            tmp[i] = "?";
            selectionArgs[i] = String.valueOf(videoCacheIds[i]);
        }

        // ビデオキャッシュファイル ディレクトリを取得
        final Set<String> destinationUris = new HashSet<String>();
        // Sets collapse duplicate paths, so a file referenced by several records is deleted only
        // once.
        final Set<Uri> thumbnailUris = new HashSet<Uri>();
        Uri uri = VideoCacheContentProvider.getContentUri(ctx, Contract.VideoCaches.CONTENT_URI);
        final String[] projection = {
                "destination_uri",
                "thumbnail_uri",
        };
        String selection = "_id IN (" + TextUtils.join(",", tmp) + ")";
        // File paths are read before the rows are deleted, because afterwards nothing records
        // which files belonged to the removed records.
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        try {
            while (cursor.moveToNext()) {
                // このビデオキャッシュが参照するファイル
                String destinationUri = cursor.getString(cursor.getColumnIndex("destination_uri"));
                String thumbnailUri = cursor.getString(cursor.getColumnIndex("thumbnail_uri"));
                if (!TextUtils.isEmpty(destinationUri)) {
                    destinationUris.add(destinationUri);
                }
                if (!TextUtils.isEmpty(thumbnailUri)) {
                    Uri tmpUri = Uri.parse(thumbnailUri);
                    // Only file-scheme thumbnails are collected; the x-thumbnail URLs made by
                    // urlStringFromBitmap carry their image data inline and have no file behind
                    // them.
                    if ("file".equals(tmpUri.getScheme())) {
                        // ファイル参照のサムネイルのみ
                        thumbnailUris.add(tmpUri);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // + ビデオキャッシュが属するプレイリスト
        final Set<Long> playlistIds = new HashSet<Long>();
        // Playlist ids are gathered while the membership rows still exist, so the playlists that
        // held these videos can be rebuilt afterwards.
        uri = VideoCacheContentProvider.getContentUri(ctx, Contract.Playlists.Members.CONTENT_URI);
        final String[] memberProjection = {
                "playlist_id"
        };
        selection = "video_cache_id IN (" + TextUtils.join(",", tmp) + ")";
        cursor = cr.query(uri, memberProjection, selection, selectionArgs, sortOrder);
        try {
            while (cursor.moveToNext()) {
                long playlistId = cursor.getLong(cursor.getColumnIndex("playlist_id"));
                playlistIds.add(playlistId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // --- レコードを削除

        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // プレイリスト関係を削除
        uri = VideoCacheContentProvider.getContentUri(ctx, Contract.Playlists.Members.CONTENT_URI);
        selection = "video_cache_id IN (" + TextUtils.join(",", tmp) + ")";
        // Both deletes go into one batch with the same arguments: membership rows first, then the
        // cache rows.
        operations.add(ContentProviderOperation.newDelete(uri)
                .withSelection(selection, selectionArgs)
                .build());

        // ビデオキャッシュ レコードを削除
        uri = VideoCacheContentProvider.getContentUri(ctx, Contract.VideoCaches.CONTENT_URI);
        selection = "_id IN (" + TextUtils.join(",", tmp) + ")";
        operations.add(ContentProviderOperation.newDelete(uri)
                .withSelection(selection, selectionArgs)
                .build());

        try {
            // Any exception from applyBatch is rethrown unchecked. In that case no playlist is
            // rebuilt and no file is deleted.
            cr.applyBatch(VideoCacheContentProvider.getAuthority(ctx), operations);
        } catch (Exception ex) {
            throw new RuntimeException("video cache remove failed", ex);
        }

        // プレイリスト再生成
        for (long playlistId : playlistIds) {
            // Runs only after the rows are gone, once for each distinct playlist id.
            PlaylistUtil.rebuildPlaylist(ctx, playlistId);
        }

        // 削除
        if (deleteCacheFile) {
            // Media files are deleted only when deleteCacheFile is true, and the result of delete
            // is ignored, so a file that cannot be removed stays without any error.
            for (String destinationUri : destinationUris) {
                File file = new File(Uri.parse(destinationUri).getPath());
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        // File-scheme thumbnails are deleted whatever deleteCacheFile says.
        for (Uri thumbnailUri : thumbnailUris) {
            File file = new File(thumbnailUri.getPath());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void setUpdated(ContentValues values) {
        // Seconds rather than milliseconds, matching the created and updated values written by
        // toContentValues.
        values.put("updated", System.currentTimeMillis() / 1000);
    }

    // --- Video Import

    public VideoSpec newVideo(File filePath, String contentType) {
        // Starts a spec for a file on disk. Chain the setters on it, then call register to import
        // it.
        return new VideoSpec(this, filePath, contentType);
    }

    /**
     * ビデオキャッシュを登録します。
     * <p>
     * 同じ場所+名前のキャッシュが存在しても、登録してしまいます
     * TODO 登録のキャンセル<br>
     * TODO プログレス表示<br>
     * TODO 同じ場所+名前の重複チェック<br>
     *
     * @param ctx  app context
     * @param attributes ビデオキャッシュの属性
     * @param completionHandler 登録完了時の通知先
     */
    void importVideo(Context ctx, VideoSpec attributes, ImportCompletionHandler completionHandler) {
        // Works on a copy, so the spec passed in is not modified here. If a field is still null
        // after the background step, for example a duration the probe could not read,
        // supplyMissingAttributes probes the file again on this thread.
        final VideoSpec spec = new VideoSpec(attributes);
        spec.supplyMissingAttributes(ctx);

        // --- ビデオキャッシュを登録

        ContentValues values = spec.toContentValues();
        Uri contentUri = VideoCacheContentProvider.getContentUri(ctx, Contract.VideoCaches.CONTENT_URI);
        // parseId reads the last path segment of the returned URI as the id of the new row.
        Uri dataUri = ctx.getContentResolver().insert(contentUri, values);
        long id = ContentUris.parseId(dataUri);

        // The handler is called synchronously, right after the insert returns.
        completionHandler.onImportComplete(id);
    }

    // --- Video Item

    /**
     * ビデオキャッシュの各種属性を格納します。
     *
     */
    public static class VideoSpec {

        /**
         * Used by createThumbnail, and copied by reference in the copy constructor.
         */
        LocalVideoManager manager;
        /**
         * When set, both the stored URI and the thumbnail come from this file, and mediaUri is not
         * used.
         */
        File filePath;
        String mimeType;
        String title;
        String authorName;
        /**
         * Length in whole seconds; null means unknown and makes supplyMissingAttributes probe the
         * file.
         */
        Integer duration;
        Long filesize;
        String thumbnailUrl;
        Uri mediaUri;

        /**
         * Both dates hold epoch milliseconds and are stored divided by 1000.
         */
        Long dateAdded;
        Long dateModified;
        /**
         * Stays null until it is set or probed; a probe fills it only when the reported width is
         * positive.
         */
        int[] dimension; // {width, height}

        private VideoSpec() {}

        /**
         * Copies each field; the dimension array is shared with the base rather than duplicated.
         */
        public VideoSpec(VideoSpec base) {
            this.manager = base.manager;
            this.filePath = base.filePath;
            this.mimeType = base.mimeType;
            this.title = base.title;
            this.authorName = base.authorName;
            this.duration = base.duration;
            this.filesize = base.filesize;
            this.thumbnailUrl = base.thumbnailUrl;
            this.mediaUri = base.mediaUri;
            this.dateAdded = base.dateAdded;
            this.dateModified = base.dateModified;
            this.dimension = base.dimension;
        }

        /**
         * Outside the package, a spec is created through newVideo or the copy constructor.
         */
        VideoSpec(LocalVideoManager manager, File filePath, String mimeType) {
            this.manager = manager;
            this.filePath = filePath;
            this.mimeType = mimeType;
        }

        public VideoSpec title(String title)                    { this.title = title;               return this; }
        public VideoSpec authorName(String authorName)          { this.authorName = authorName;     return this; }
        public VideoSpec duration(Integer duration)             { this.duration = duration;         return this; }
        public VideoSpec filesize(Long filesize)                { this.filesize = filesize;         return this; }
        /**
         * A null URI clears the thumbnail instead of throwing.
         */
        public VideoSpec thumbnail(Uri thumbnailUri)            { return thumbnail(thumbnailUri == null ? null : thumbnailUri.toString()); }
        public VideoSpec thumbnail(String thumbnailUrl)         { this.thumbnailUrl = thumbnailUrl; return this; }
        public VideoSpec mediaUri(Uri mediaUri)                 { this.mediaUri = mediaUri;         return this; }
        public VideoSpec dateAdded(Long timeMillis)             { this.dateAdded = timeMillis;      return this; }
        public VideoSpec dateModified(Long timeMillis)          { this.dateModified = timeMillis;   return this; }
        /**
         * Stored as {width, height}, the order in which toContentValues reads it.
         */
        public VideoSpec dimension(int width, int height)       { this.dimension = new int[] { width, height };  return this; }

        public void register(Context ctx, ImportCompletionHandler completionHandler) {
            register(ctx, null, completionHandler);
        }

        /**
         * The task holds this spec itself, not a copy, so the background step writes into it and
         * importVideo copies it only at the end; changes made before then are stored.
         */
        public void register(Context ctx, Executor executor, ImportCompletionHandler completionHandler) {
            // TODO handling AsyncTask rejection.
            AsyncImportUtil task = new AsyncImportUtil(ctx, manager, this, completionHandler);
            AsyncTaskUtil.execute(executor, task, new Void[0]);
        }

        void supplyMissingAttributes(Context ctx) {
            // A single clock reading fills both dates, so a spec with neither date gets equal
            // added and modified times.
            long currentTimeMillis = System.currentTimeMillis();
            if (dateAdded == null) {
                dateAdded = currentTimeMillis;
            }
            if (dateModified == null) {
                dateModified = currentTimeMillis;
            }
            // With only a media URI, nothing besides the dates is filled in; title, size, length
            // and dimensions stay as given.
            if (filePath != null) {
                if (TextUtils.isEmpty(title)) {
                    title = filePath.getName();
                }
                if (filesize == null) {
                    // File.length returns 0 for a missing file, so a bad path yields a zero size
                    // rather than an error.
                    filesize = filePath.length();
                }
                if (duration == null || dimension == null) {
                    // The probe returns {width, height, durationMillis}; for a 90,500 ms clip the
                    // duration becomes 90 seconds by integer division.
                    int[] values = LocalVideoManager.extractVideoSize(ctx, Uri.fromFile(filePath));
                    if (values != null) {
                        if (duration == null) {
                            duration = values[2] / 1000;
                        }
                        // A zero width means the probe found no video size, so dimension stays
                        // null.
                        if (dimension == null && values[0] > 0) {
                            dimension = new int[] { values[0], values[1] };
                        }
                    }
                }
            }
        }

        void createThumbnail(Context ctx) {
            // For a file, a frame is taken from the video; otherwise the media store thumbnail is
            // fetched using the last segment of mediaUri as the row id.
            String thumbnail = (filePath != null)
                    ? manager.createThumbnailFromVideo(filePath)
                    : manager.createThumbnailFromMediaUri(ctx, mediaUri);
            // A null result still overwrites any thumbnail set earlier.
            thumbnail(thumbnail);
        }

        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            // The stored URI comes from filePath if set, otherwise from mediaUri; with both null,
            // uri.toString throws.
            Uri uri = (filePath != null) ? Uri.fromFile(filePath) : mediaUri;
            values.put("destination_uri", uri.toString());
            values.put("title", title);
            values.put("author_name", authorName);
            values.put("video_duration", duration);
            values.put("thumbnail_uri", thumbnailUrl);
            // Unboxing requires both dates to be non-null; supplyMissingAttributes fills them
            // before importVideo calls this.
            values.put("created", dateAdded / 1000);
            values.put("updated", dateModified / 1000);
            values.put("filesize", filesize);
            // The width and height columns are left out of the values when dimensions are unknown.
            if (dimension != null) {
                values.put("video_width", dimension[0]);
                values.put("video_height", dimension[1]);
            }
            if (duration != null) {
                values.put("video_duration", duration);
            }
            return values;
        }
    }

    /**
     * ブロッキング呼び出しを非同期化するユーティリティ。
     *
     */
    public static class AsyncImportUtil extends AsyncTask<Void, Void, Void> {

        /**
         * These fields are set by the constructor and read in both phases of the task.
         */
        private Context ctx;
        private LocalVideoManager manager;
        private VideoSpec videoSpec;
        private ImportCompletionHandler completionHandler;

        private AsyncImportUtil() {};

        AsyncImportUtil(Context ctx, LocalVideoManager manager, VideoSpec videoSpec, ImportCompletionHandler completionHandler) {
            this.ctx = ctx;
            this.manager = manager;
            this.videoSpec = videoSpec;
            this.completionHandler = completionHandler;
        }

        /**
         * Runs on a worker thread, keeping the blocking MediaPlayer probe and frame decoding off
         * the main thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            supplyAttributes();
            return null;
        }

        /**
         * Runs on the main thread after the background step finishes; this is where the row is
         * inserted and the handler is called.
         */
        @Override
        protected void onPostExecute(Void result) {
            manager.importVideo(ctx, videoSpec, completionHandler);
        }

        private void supplyAttributes() {
            // Attributes are filled before the thumbnail is made; createThumbnail reads only
            // filePath or mediaUri and manager.
            videoSpec.supplyMissingAttributes(ctx);
            videoSpec.createThumbnail(ctx);
        }
    }

    // --- Private Helper

    private String urlStringFromBitmap(Bitmap bitmap) {
        String urlString = null;

        if (bitmap != null) {
            // 画像データをURLに埋め込む
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Base64OutputStream b64 = new Base64OutputStream(os, Base64.URL_SAFE | Base64.NO_WRAP);
            boolean compress;
            try {
                // PNG is lossless, so the quality argument of 0 does not reduce quality.
                compress = bitmap.compress(Bitmap.CompressFormat.PNG, 0, b64);
            } finally {
                // Closing the base64 stream flushes its final partial block, so it must happen
                // before os is read.
                try { b64.close(); } catch (IOException ignored) {}
            }
            if (compress) {
                try {
                    // Base64 output is plain ASCII, so decoding it as UTF-8 gives the same
                    // characters.
                    urlString = "x-thumbnail:///" + os.toString("UTF-8");
                } catch (UnsupportedEncodingException ignored) {}
            }
        }
        return urlString;
    }

    private String createThumbnailFromVideo(File videoPath) {
        // MICRO_KIND requests a small square frame; when no frame can be decoded the bitmap is
        // null, and so is the returned URL.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
        return urlStringFromBitmap(bitmap);
    }

    private String createThumbnailFromMediaUri(Context ctx, Uri mediaUri) {
        String urlString = null;
        // The last path segment is parsed as the media store id; a non-numeric segment makes
        // parseLong throw NumberFormatException.
        String id = mediaUri.getLastPathSegment();
        if (id != null) {
            long origId = Long.parseLong(id);
            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(ctx.getContentResolver(), origId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
            urlString = urlStringFromBitmap(bitmap);
        }
        return urlString;
    }

    private String createThumbnailDelegateUrlFromVideo(File videoPath) {
        return Uri.parse("x-thumbnail://localhost.video/").buildUpon().path(videoPath.getAbsolutePath()).build().toString();
    }

    /**
     * Returns {width, height, duration in milliseconds}. Width and height are both 0 unless both
     * are positive, and the result is null if any step throws.
     */
    public static int[] extractVideoSize(Context context, Uri videoUri) {
        int[] datas;
        try {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(context, videoUri);
                // prepare is synchronous and blocks until the source has been parsed.
                mp.prepare();
                int width = mp.getVideoWidth();
                int height = mp.getVideoHeight();
                // getDuration can report -1 when no length is available; supplyMissingAttributes
                // then stores -1 / 1000, which truncates to 0 seconds.
                int duration = mp.getDuration();
                if (width > 0 && height > 0) {
                    datas = new int[] { width, height, duration };
                } else {
                    datas = new int[] { 0, 0, duration };
                }
            } finally {
                if (mp != null) {
                    // Released in finally, so the native player is freed both after success and
                    // after an exception.
                    mp.release();
                }
            }
        } catch (Exception e) {
            datas = null;
        }
        return datas;
    }
}
