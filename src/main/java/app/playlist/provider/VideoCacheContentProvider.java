package app.playlist.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import app.playlist.db.VideoCacheOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class VideoCacheContentProvider extends ContentProvider {

    private static final String TAG = VideoCacheContentProvider.class.getSimpleName();

    /**
     * Within this class it is read only to build each Contract.contentUri; the matcher registers
     * getAuthority's package-based value instead, so those URIs must pass through getContentUri
     * before this provider accepts them.
     */
    public static final String AUTHORITY = "authority.dummy"; // ダミー
    private static final String SQLITE_FILENAME = "playmusic.sqlite";

    /**
     * Unregistered URIs match as NO_MATCH (-1), which never equals a Contract code because codes
     * start at 0.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private VideoCacheOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new VideoCacheOpenHelper(getContext(), SQLITE_FILENAME, null);
        // The matcher must be filled before checkUri or getType run, and getAuthority needs the
        // Context, which is available here.
        setupUriMatcher();
        return true;
    }

    /**
     * Registers two patterns per Contract constant, e.g. VIDEO_CACHES gets codes 0 and 1,
     * PLAYLISTS 10 and 11, and PLAY_HISTORIES 40 and 41.
     */
    private void setupUriMatcher() {
        final String authority = getAuthority(getContext());
        sUriMatcher.addURI(authority, Contract.VIDEO_CACHES.tableName, Contract.VIDEO_CACHES.allCode);
        // "#" matches one numeric segment, so video_caches/12 maps to code 1, while
        // video_caches/abc matches nothing and checkUri throws.
        sUriMatcher.addURI(authority, Contract.VIDEO_CACHES.tableName + "/#", Contract.VIDEO_CACHES.byIdCode);
        sUriMatcher.addURI(authority, Contract.PLAYLISTS.tableName, Contract.PLAYLISTS.allCode);
        sUriMatcher.addURI(authority, Contract.PLAYLISTS.tableName + "/#", Contract.PLAYLISTS.byIdCode);
        sUriMatcher.addURI(authority, Contract.PLAYLISTS_MEMBERS.tableName, Contract.PLAYLISTS_MEMBERS.allCode);
        sUriMatcher.addURI(authority, Contract.PLAYLISTS_MEMBERS.tableName + "/#", Contract.PLAYLISTS_MEMBERS.byIdCode);
        sUriMatcher.addURI(authority, Contract.PLAY_HISTORIES.tableName, Contract.PLAY_HISTORIES.allCode);
        sUriMatcher.addURI(authority, Contract.PLAY_HISTORIES.tableName + "/#", Contract.PLAY_HISTORIES.byIdCode);
        sUriMatcher.addURI(authority, Contract.VIDEOS.tableName, Contract.VIDEOS.allCode);
        sUriMatcher.addURI(authority, Contract.VIDEOS.tableName + "/#", Contract.VIDEOS.byIdCode);

    }

    /**
     * Returns the URI of the new row, built from the request URI plus the row id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final String tableName = uri.getPathSegments().get(0);
        // insertOrThrow raises SQLException on failure, unlike insert's -1 return, so a failed
        // insert never produces a URI ending in -1.
        long id = db.insertOrThrow(tableName, null, values);
        final Uri returnUri = ContentUris.withAppendedId(uri, id);

        //テーブル変更を通知
        getContext().getContentResolver().notifyChange(returnUri, null);
        return returnUri;
    }

    /**
     * Chooses among three read paths: playlist-filtered video caches, the joined playlists_members
     * view, or a plain table read.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);

        // The builder is used only by the playlists_members branch.
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final String tableName = uri.getPathSegments().get(0);

        Cursor cursor = null;
        // After checkUri only the five table names reach here, and of those only video_caches
        // passes this endsWith test; the branch also needs a playlist_id query parameter, as in
        // video_caches?playlist_id=3.
        if (Contract.VideoCaches.TABLE_NAME.endsWith(tableName)
                && uri.getQueryParameter(Contract.Playlists.Members.PLAYLIST_ID) != null) {
            // ビデオキャッシュ一覧でplaylistに所属するものだけ選択
            final StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            // The member row's _id is renamed so it does not collide with the _id coming from
            // video_caches.*, leaving _id in the result as the video cache id.
            sb.append(Contract.Playlists.Members.TABLE_NAME).append(".").append(Contract.Playlists.Members._ID).append(" AS ").append("playlists_member_id").append(", ");
            sb.append(Contract.Playlists.Members.TABLE_NAME).append(".").append(Contract.Playlists.Members.PLAY_ORDER).append(", ");
            sb.append(Contract.VIDEO_CACHES.tableName).append(".*").append(" ");
            sb.append("FROM ").append(Contract.Playlists.Members.TABLE_NAME).append(" ");
            sb.append("INNER JOIN ").append(Contract.VIDEO_CACHES.tableName).append(" ");
            // Inner join, so a member whose video_cache_id has no video_caches row is left out.
            sb.append("ON ").append(Contract.Playlists.Members.TABLE_NAME).append(".").append(Contract.Playlists.Members.VIDEO_CACHE_ID).append(" = ").append(Contract.VideoCaches.TABLE_NAME).append(".").append(Contract.VideoCaches._ID).append(" ");
            sb.append("WHERE ").append(Contract.Playlists.Members.TABLE_NAME).append(".").append(Contract.Playlists.Members.PLAYLIST_ID).append(" = ?").append(" ");
            // Rows come back in play order, one per membership, so a video in a playlist twice
            // appears twice.
            sb.append("ORDER BY ").append(Contract.Playlists.Members.TABLE_NAME).append(".").append(Contract.Playlists.Members.PLAY_ORDER).append(";");
            final String sql = sb.toString();
            // The playlist_id value is bound to the single "?" rather than spliced into the SQL
            // text.
            final String[] args = new String[]{
                    uri.getQueryParameter(Contract.Playlists.Members.PLAYLIST_ID),
            };
            // This path ignores the caller's projection, selection, selectionArgs and sortOrder,
            // and an id segment in the URI is not applied either.
            cursor = db.rawQuery(sql, args);

        } else if (Contract.Playlists.Members.TABLE_NAME.equals(tableName)) {

            //playlists_members テーブルは関連するテーブルをjoinして取得する
            final StringBuilder sb = new StringBuilder();
            // The join is wrapped in parentheses and given a table alias so SQLiteQueryBuilder can
            // treat it as one table and apply the caller's projection, selection and sort to the
            // joined columns.
            sb.append("(");
            // playlists_members.* brings the member table's own columns, including the only _id in
            // this result, so appendSelection's unqualified "_id = ?" selects by member id.
            sb.append("SELECT ").append(Contract.Playlists.Members.TABLE_NAME).append(".").append("*").append(", ");
            sb.append(Contract.VIDEO_CACHES.tableName).append(".").append(Contract.VideoCaches.TITLE).append(" AS ").append(Contract.Playlists.Members.VIDEO_CACHE_TITLE).append(",");
            sb.append(Contract.VIDEO_CACHES.tableName).append(".").append(Contract.VideoCaches.AUTHOR_NAME).append(" AS ").append(Contract.Playlists.Members.VIDEO_CACHE_AUTHOR_NAME).append(", ");
            sb.append(Contract.VIDEO_CACHES.tableName).append(".").append(Contract.VideoCaches.FILESIZE).append(" AS ").append(Contract.Playlists.Members.VIDEO_CACHE_FILESIZE).append(", ");
            sb.append(Contract.VIDEO_CACHES.tableName).append(".").append(Contract.VideoCaches.VIDEO_WIDTH).append(" AS ").append(Contract.Playlists.Members.VIDEO_CACHE_WIDTH).append(", ");
            sb.append(Contract.VIDEO_CACHES.tableName).append(".").append(Contract.VideoCaches.VIDEO_HEIGHT).append(" AS ").append(Contract.Playlists.Members.VIDEO_CACHE_HEIGHT).append(", ");
            sb.append(Contract.VIDEO_CACHES.tableName).append(".").append(Contract.VideoCaches.VIDEO_DURATION).append(" AS ").append(Contract.Playlists.Members.VIDEO_CACHE_DURATION).append(", ");
            sb.append(Contract.VIDEO_CACHES.tableName).append(".").append(Contract.VideoCaches.THUMBNAIL_URI).append(" AS ").append(Contract.Playlists.Members.VIDEO_CACHE_THUMBNAIL_URI).append(", ");
            // Playlist columns are renamed with a playlist_ prefix because both joined tables have
            // their own thumbnail_uri.
            sb.append(Contract.PLAYLISTS.tableName).append(".").append(Contract.Playlists.NAME).append(" AS ").append(Contract.Playlists.Members.PLAYLIST_NAME).append(", ");
            sb.append(Contract.VIDEO_CACHES.tableName).append(".").append(Contract.VideoCaches.DESTINATION_URI).append(" AS ").append(Contract.Playlists.Members.VIDEO_CACHE_DESTINATION_URI).append(", ");
            sb.append(Contract.PLAYLISTS.tableName).append(".").append(Contract.Playlists.THUMBNAIL_URI).append(" AS ").append(Contract.Playlists.Members.PLATLIST_THUMBNAIL_URI).append(", ");
            sb.append(Contract.PLAYLISTS.tableName).append(".").append(Contract.Playlists.VIDEO_COUNT).append(" AS ").append(Contract.Playlists.Members.PLAYLIST_VIDEO_COUNT).append(" ");
            sb.append("FROM ").append(Contract.Playlists.Members.TABLE_NAME).append(" ");
            sb.append("INNER JOIN ").append(Contract.VIDEO_CACHES.tableName).append(" ");
            sb.append("ON ").append(Contract.Playlists.Members.TABLE_NAME).append(".").append(Contract.Playlists.Members.VIDEO_CACHE_ID).append(" = ").append(Contract.VideoCaches.TABLE_NAME).append(".").append(Contract.VideoCaches._ID).append(" ");
            sb.append("INNER JOIN ").append(Contract.PLAYLISTS.tableName).append(" ");
            // Both joins are inner, so a member row is omitted unless its video cache and its
            // playlist both exist.
            sb.append("ON ").append(Contract.Playlists.Members.TABLE_NAME).append(".").append(Contract.Playlists.Members.PLAYLIST_ID).append(" = ").append(Contract.Playlists.TABLE_NAME).append(".").append(Contract.Playlists._ID);
            sb.append(")");
            // The alias reuses the table name, so callers can filter or sort on aliased columns
            // such as playlist_name as if they were stored columns.
            sb.append(" playlists_members");
            builder.setTables(sb.toString());
            // The null arguments are groupBy and having; the caller's projection, selection, args
            // and sortOrder are used.
            cursor = builder.query(db, projection, appendSelection(uri, selection), appendSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        } else {
            // All other tables are read directly; a /# URI adds its id to the caller's selection.
            cursor = db.query(tableName, projection, appendSelection(uri, selection), appendSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        }

        //データ変更を通知するUriをセット
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final String tableName = uri.getPathSegments().get(0);
        // Example: updating video_caches/5 with selection "status = ?" and args {"4"} runs "_id =
        // ? AND (status = ?)" with {"5", "4"}.
        final int count = db.update(tableName, values, appendSelection(uri, selection), appendSelectionArgs(uri, selectionArgs));

        //テーブル変更を通知
        notifyChange(uri);
        return count;
    }

    /**
     * Returns the number of rows deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final String tableName = uri.getPathSegments().get(0);
        // With a plain table URI and null selection, SQLiteDatabase.delete removes every row in
        // the table; an id URI limits it to that row.
        final int returnValue = db.delete(tableName, appendSelection(uri, selection), appendSelectionArgs(uri, selectionArgs));

        //テーブル変更を通知
        notifyChange(uri);
        return returnValue;
    }

    /**
     * Notifies the changed URI, then the joined views whose content derives from that table, so
     * cursors over play_histories and playlists_members are refreshed after update or delete on
     * their source tables.
     */
    private void notifyChange(Uri uri) {
        final ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        String tableName = uri.getPathSegments().get(0);
        // Contract content URIs carry AUTHORITY, so getContentUri swaps in this provider's
        // authority before notifying.
        if (Contract.Videos.TABLE_NAME.equals(tableName)
                || Contract.VideoCaches.TABLE_NAME.equals(tableName)) {
            // 動画が変更された場合は再生履歴も通知する
            cr.notifyChange(getContentUri(Contract.PlayHistories.CONTENT_URI), null);
        }
        // Example: deleting video_caches/5 notifies three URIs: video_caches/5, play_histories and
        // playlists_members.
        if (Contract.Playlists.TABLE_NAME.equals(tableName)
                || Contract.VideoCaches.TABLE_NAME.equals(tableName)) {
            // プレイリストが変更された場合はプレイリストメンバーも通知する
            cr.notifyChange(getContentUri(Contract.Playlists.Members.CONTENT_URI), null);
        }
    }

    /**
     * Example: playlists maps to code 10 and returns the dir MIME type; playlists/3 maps to code
     * 11 and returns the item type.
     */
    @Override
    public String getType(Uri uri) {
        // Does not call checkUri; the loop itself throws when the code matches no Contract.
        int code = sUriMatcher.match(uri);
        for (Contract contract : Contract.values()) {
            if (code == contract.allCode) {
                return contract.mimeTypeForMany;
            } else if (code == contract.byIdCode) {
                return contract.mimeTypeForOne;
            }
        }
        throw new IllegalArgumentException("unknown uri : " + uri);
    }

    /**
     * @throws java.lang.IllegalArgumentException 未知のuriの場合
     */
    private void checkUri(Uri uri) {
        // Accepts a URI when its code equals either code of any Contract constant; everything else
        // throws before the database is opened.
        int code = sUriMatcher.match(uri);
        for (Contract contract : Contract.values()) {
            if (code == contract.allCode || code == contract.byIdCode) {
                return;
            }
        }
        throw new IllegalArgumentException("unknown uri : " + uri);
    }

    /**
     * idがuriに含まれるか判定。含まれるならselectionにid指定条件を付加する
     */
    private String appendSelection(Uri uri, String selection) {
        // Because checkUri admits only a table segment or a table segment plus a numeric id, a
        // size other than 1 means the id form.
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() != 1) {
            // The caller's selection is parenthesized so an OR inside it cannot escape the id
            // test; null selection yields just "_id = ?".
            return "_id = ?" + (selection == null ? "" : (" AND (" + selection + ")"));
        }
        return selection;
    }

    /**
     * Keeps argument order in step with appendSelection: the id fills the leading "?" and the
     * caller's args follow.
     */
    private String[] appendSelectionArgs(Uri uri, String[] selectionArgs) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() != 1) {
            if (selectionArgs == null || selectionArgs.length == 0) {
                // A null or empty array becomes a one-element array holding the id, e.g. {"12"}
                // for playlists/12.
                selectionArgs = new String[]{pathSegments.get(1)};
            } else {
                // Example: args {"a", "b"} for video_caches/5 become {"5", "a", "b"}.
                String[] args = new String[selectionArgs.length + 1];
                args[0] = pathSegments.get(1);
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                selectionArgs = args;
            }
        }
        return selectionArgs;
    }

    /**
     * 一意なAuthorityを取得。context.packageNameを利用
     */
    private String getAuthority() {
        return getAuthority(getContext());
    }

    /**
     * context.packageNameを利用して一意なAuthorityを取得する
     */
    public static String getAuthority(Context context) {
        // Example: package app.playlist yields authority app.playlist.vccp.
        return context.getPackageName() + "." + "vccp";
    }

    private Uri getContentUri(Uri uri) {
        return getContentUri(getContext(), uri);
    }

    public static Uri getContentUri(Context context, Uri uri) {
        return uri.buildUpon().authority(getAuthority(context)).build();
    }

    /**
     * Each constant derives its table name from its own name and its matcher codes from its
     * ordinal, so reordering constants changes the codes and renaming one renames its table.
     */
    public enum Contract {

        /**
         * The constructor arguments become that constant's read-only columns list.
         */
        VIDEO_CACHES(
                BaseColumns._ID,
                "created",
                "updated",
                "video_id",
                "quality",
                "source_uri",
                "destination_uri",
                "request_id",
                "status"
        ),
        PLAYLISTS(
                BaseColumns._ID,
                "created",
                "updated",
                "name",
                "video_count",
                "thumbnail_uri"
        ),
        PLAYLISTS_MEMBERS(
                BaseColumns._ID,
                "playlist_id",
                "video_cache_id",
                "play_order"
        ),
        VIDEOS(
                BaseColumns._ID,
                "uid",
                "published",
                "updated",
                "title",
                "summary",
                "author_name",
                "view_count",
                "favorite_count",
                "rate_allowed",
                "num_likes",
                "num_dislikes",
                "thumbnail_uri",
                "duration",
                "related_link_url",
                "uploader_link_url",
                "uploader_video_link_url"
        ),
        PLAY_HISTORIES(
                BaseColumns._ID,
                "created",
                "updated",
                "video_id",
                "play_count"
        ),
        ;

        /**
         * Holds the names passed to the constructor, wrapped so callers cannot add or remove
         * entries.
         */
        public final List<String> columns;
        /**
         * Locale.ENGLISH keeps lowercasing independent of the device locale, where rules such as
         * Turkish would map "I" to a dotless letter and yield a different table name.
         */
        private final String tableName = name().toLowerCase(Locale.ENGLISH);
        /**
         * Spacing by 10 keeps every pair distinct, e.g. ordinal 2 gives 20 and 21.
         */
        private final int allCode = ordinal() * 10;
        private final int byIdCode = ordinal() * 10 + 1;

        /**
         * Instance field initializers run in textual order, so tableName must stay declared above
         * this line or the URI would end in "null".
         */
        public final Uri contentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + tableName);
        /**
         * Example: PLAYLISTS gets vnd.android.cursor.item/vnd.playmusic.playlists here and
         * vnd.android.cursor.dir/vnd.playmusic.playlists on the next line.
         */
        public final String mimeTypeForOne = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.playmusic." + tableName;
        public final String mimeTypeForMany = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.playmusic." + tableName;

        Contract(String... columns) {
            // The constructor body runs after the field initializers above, which is why name()
            // and ordinal() are already usable there.
            this.columns = Collections.unmodifiableList(Arrays.asList(columns));
        }

        /**
         * Lists more names than VIDEO_CACHES.columns; the playlists_members join in query reads
         * title, author_name, filesize, video_width, video_height, video_duration and
         * thumbnail_uri from video_caches, so those columns must exist in the table.
         */
        public interface VideoCachesColumns {

            public static final String _ID = BaseColumns._ID;
            public static final String CREATED = "created";
            public static final String UPDATED = "updated";
            public static final String VIDEO_ID = "video_id";
            public static final String QUALITY = "quality";
            public static final String SOURCE_URI = "source_uri";
            public static final String DESTINATION_URI = "destination_uri";
            public static final String REQUEST_ID = "request_id";
            public static final String STATUS = "status";
            public static final String TITLE = "title";
            public static final String THUMBNAIL_URI = "thumbnail_uri";
            public static final String VIDEO_DURATION = "video_duration";
            public static final String AUTHOR_NAME = "author_name";
            public static final String FILESIZE = "filesize";
            public static final String VIDEO_WIDTH = "video_width";
            public static final String VIDEO_HEIGHT = "video_height";
        }

        public static class VideoCaches implements VideoCachesColumns {

            /**
             * Nested classes can read the enum's private tableName because they sit inside the
             * same top-level class.
             */
            public static final String TABLE_NAME = VIDEO_CACHES.tableName;
            // ステータス
            // 未キュー(通常はここ）
            public static final int STATUS_DEFAULT = 0;

            // ビデオURLを取りに行くキューに入っている状態
            public static final int STATUS_GET_VIDEO_URL = 1;

            // ダウンロードキューに登録された状態
            public static final int STATUS_ADD_QUEUE = 2;

            // ダウンロード中の状態
            public static final int STATUS_DOWNLOAD = 3;

            // ダウンロード完了状態
            public static final int STATUS_COMPLETED = 4;
            // ビデオURL取得エラー
            public static final int STATUS_ERROR_GET_VIDEO_URL = 401;
            // ダウンロードキューに入れようとしてエラー
            public static final int STATUS_ERROR_ADD_QUEUE = 402;
            // ダウンロード・エラー
            public static final int STATUS_ERROR_DOWNLOAD = 403;

            /**
             * Carries AUTHORITY, so pass it through getContentUri before using it with a
             * ContentResolver.
             */
            public static final Uri CONTENT_URI = VIDEO_CACHES.contentUri;

            public static final String CONTENT_TYPE = VIDEO_CACHES.mimeTypeForMany;

            public static final String CONTENT_ITEM_TYPE = VIDEO_CACHES.mimeTypeForOne;
        }

        /**
         * Matches PLAYLISTS' column list name for name.
         */
        public interface PlaylistsColumns {

            String _ID = BaseColumns._ID;
            String CREATED = "created";
            String UPDATED = "updated";
            String NAME = "name";
            String VIDEO_COUNT = "video_count";
            String THUMBNAIL_URI = "thumbnail_uri";
        }

        /**
         * Groups the playlists table name, URI and MIME types with its column constants for
         * callers.
         */
        public static class Playlists implements PlaylistsColumns {

            public static final String TABLE_NAME = PLAYLISTS.tableName;

            public static final Uri CONTENT_URI = PLAYLISTS.contentUri;

            public static final String CONTENT_TYPE = PLAYLISTS.mimeTypeForMany;

            public static final String CONTENT_ITEM_TYPE = PLAYLISTS.mimeTypeForOne;

            /**
             * Nested under Playlists but backed by the PLAYLISTS_MEMBERS constant and its own
             * columns interface.
             */
            public static class Members implements PlaylistsMembersColumns {

                public static final String TABLE_NAME = PLAYLISTS_MEMBERS.tableName;

                public static final Uri CONTENT_URI = PLAYLISTS_MEMBERS.contentUri;

                public static final String CONTENT_TYPE = PLAYLISTS_MEMBERS.mimeTypeForMany;

                public static final String CONTENT_ITEM_TYPE = PLAYLISTS_MEMBERS.mimeTypeForOne;
            }

        }

        /**
         * The first four names are the stored columns of PLAYLISTS_MEMBERS; names such as
         * playlist_name and video_cache_title are the aliases the joined query assigns.
         */
        public interface PlaylistsMembersColumns {

            String _ID = BaseColumns._ID;
            String PLAYLIST_ID = "playlist_id";
            String VIDEO_CACHE_ID = "video_cache_id";
            String PLAY_ORDER = "play_order";
            String VIDEO_ID = "video_id";
            String PLAYLIST_NAME = "playlist_name";
            String VIDEO_CACHE_TITLE = "video_cache_title";
            String VIDEO_CACHE_AUTHOR_NAME = "video_cache_author_name";
            String VIDEO_CACHE_FILESIZE = "video_cache_filesize";
            String VIDEO_CACHE_WIDTH = "video_cache_width";
            String VIDEO_CACHE_HEIGHT = "video_cache_height";
            String VIDEO_CACHE_DURATION = "video_cache_duration";
            String VIDEO_CACHE_THUMBNAIL_URI = "video_cache_thumbnail_uri";
            String VIDEO_CACHE_DESTINATION_URI = "video_cache_destination_uri";
            String VIDEO_CACHE_STATUS = "video_cache_status";
            String PLATLIST_THUMBNAIL_URI = "playlist_thumbnail_uri";
            String PLAYLIST_VIDEO_COUNT = "playlist_video_count";

        }

        /**
         * Matches VIDEOS' seventeen-entry column list name for name and in the same order.
         */
        public interface VideosColumns {

            String _ID = BaseColumns._ID;
            String UID = "uid";
            String PUBLISHED = "published";
            String UPDATED = "updated";
            String TITLE = "title";
            String SUMMARY = "summary";
            String AUTHOR_NAME = "author_name";
            String VIEW_COUNT = "view_count";
            String FAVORITE_COUNT = "favorite_count";
            String RATE_ALLOWED = "rate_allowed";
            String NUM_LIKES = "num_likes";
            String NUM_DISLIKES = "num_dislikes";
            String THUMBNAIL_URI = "thumbnail_uri";
            String DURATION = "duration";
            String RELATED_LINK_URL = "related_link_url";
            String UPLOADER_LINK_URL = "uploader_link_url";
            String UPLOADER_VIDEO_LINK_URL = "uploader_video_link_url";
        }

        public static class Videos implements VideosColumns {

            public static final String TABLE_NAME = VIDEOS.tableName;

            public static final Uri CONTENT_URI = VIDEOS.contentUri;

            public static final String CONTENT_TYPE = VIDEOS.mimeTypeForMany;

            public static final String CONTENT_ITEM_TYPE = VIDEOS.mimeTypeForOne;

        }

        /**
         * The first five names match PLAY_HISTORIES' column list; the video_ names are the Videos
         * column names with that prefix, plus video_cache_status.
         */
        public interface PlayHistoriesColumns {

            String _ID = BaseColumns._ID;
            String VIDEO_ID = "video_id";
            String PLAY_COUNT = "play_count";
            String CREATED = "created";
            String UPDATED = "updated";
            String VIDEO_UID = "video_uid";
            String VIDEO_PUBLISHED = "video_published";
            String VIDEO_UPDATED = "video_updated";
            String VIDEO_TITLE = "video_title";
            String VIDEO_SUMMARY = "video_summary";
            String VIDEO_AUTHOR_NAME = "video_author_name";
            String VIDEO_VIEW_COUNT = "video_view_count";
            String VIDEO_FAVORITE_COUNT = "video_favorite_count";
            String VIDEO_RATE_ALLOWED = "video_rate_allowed";
            String VIDEO_NUM_LIKES = "video_num_likes";
            String VIDEO_NUM_DISLIKES = "video_num_dislikes";
            String VIDEO_THUMBNAIL_URI = "video_thumbnail_uri";
            String VIDEO_DURATION = "video_duration";
            String VIDEO_RELATED_LINK_URL = "video_related_link_url";
            String VIDEO_UPLOADER_LINK_URL = "video_uploader_link_url";
            String VIDEO_UPLOADER_VIDEO_LINK_URL = "video_uploader_video_link_url";
            String VIDEO_CACHE_STATUS = "video_cache_status";
        }

        /**
         * Groups the play_histories table name, URI and MIME types; notifyChange fires this URI
         * after update or delete on videos or video_caches.
         */
        public static class PlayHistories implements PlayHistoriesColumns {

            public static final String TABLE_NAME = PLAY_HISTORIES.tableName;

            public static final Uri CONTENT_URI = PLAY_HISTORIES.contentUri;

            public static final String CONTENT_TYPE = PLAY_HISTORIES.mimeTypeForMany;

            public static final String CONTENT_ITEM_TYPE = PLAY_HISTORIES.mimeTypeForOne;

        }

    }

}
