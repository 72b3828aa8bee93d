/*
 * Builds the SQLite schema for cached videos and playlists. There are three tables: cached video
 * files with their metadata, named playlists, and a member table that links a playlist id to a
 * video cache id at a play order. SQLiteOpenHelper calls onCreate once for a fresh database, and
 * onCreate creates the three tables in turn through one execSQL helper.
 */
package app.playlist.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.playlist.provider.VideoCacheContentProvider;

//--------------------------------------------------------------------------------------------------
// video_cache database
//--------------------------------------------------------------------------------------------------
public class VideoCacheOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = VideoCacheOpenHelper.class.getSimpleName();

    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------
    public static final int VERSION = 25;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------
    public VideoCacheOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory){
        // name and factory go straight to SQLiteOpenHelper. A null name gives an in-memory
        // database.
        super(context, name, factory, VERSION);
    }

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No foreign keys are declared, so the order of these creates places no constraint on
        // SQLite. The tables are linked only by matching id values.
        createVideoCaches(db);
        createPlaylists(db);
        createPlaylistsMembers(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private static void createVideoCaches(SQLiteDatabase db){
        // This table name is a literal, unlike the other two, which come from the provider
        // contract. Only created and destination_uri are required; timestamps, sizes and video
        // dimensions are stored as integers.
        String sql = "CREATE TABLE " + "video_caches" + "  (" +
                        "_id"  + " INTEGER PRIMARY KEY autoincrement" + ", " +
                        "created" + " INTEGER NOT NULL" + ", " +
                        "updated" + " INTEGER" + ", " +
                        "source_uri" + " TEXT" + ", " +
                        "destination_uri" + " TEXT NOT NULL" + ", " +
                        "title" + " TEXT" + ", " +
                        "thumbnail_uri" + " TEXT" + ", " +
                        "author_name" + " TEXT" + ", " +
                        "filesize" + " INTEGER" + ", " +
                        "video_width" + " INTEGER" + ", " +
                        "video_height" + " INTEGER" + ", " +
                        "video_duration" + " INTEGER" +
                     " );";
        execSql(db, sql);
    }

    private static void createPlaylists(SQLiteDatabase db) {
        // Each playlist needs a name. video_count starts at 0 when an insert omits it.
        String sql = "CREATE TABLE " + VideoCacheContentProvider.Contract.Playlists.TABLE_NAME +
                "(" +
                "_id"  + " INTEGER PRIMARY KEY autoincrement" + ", " +
                "created" + " INTEGER NOT NULL" + ", " +
                "updated" + " INTEGER" + ", " +
                "name" + " TEXT NOT NULL" + ", " +
                "video_count" + " INTEGER NOT NULL DEFAULT 0" + ", " +
                "thumbnail_uri" + " TEXT" +
                " );";
        execSql(db, sql);
    }

    private static void createPlaylistsMembers(SQLiteDatabase db) {
        // Each row places one video_cache_id in one playlist_id at a play_order. No unique
        // constraint exists, so the same video can appear twice in a playlist.
        String sql = "CREATE TABLE " + VideoCacheContentProvider.Contract.Playlists.Members.TABLE_NAME +
                "(" +
                "_id"  + " INTEGER PRIMARY KEY autoincrement" + ", " +
                "playlist_id" + " INTEGER NOT NULL" + ", " +
                "video_cache_id" + " INTEGER NOT NULL" + ", " +
                "play_order" + " INTEGER NOT NULL" +
                ");";
        execSql(db, sql);

        // This index serves lookups of one playlist's members by playlist_id, which is the filter
        // the video list's loader uses.
        sql = "CREATE INDEX " + "idx_playlist_id" + " ON " + VideoCacheContentProvider.Contract.Playlists.Members.TABLE_NAME + "(playlist_id)";
        execSql(db, sql);
    }

    /**
     * execSQL throws on a bad statement. Because the framework runs onCreate inside a transaction,
     * a failure leaves no partial schema behind.
     */
    private static void execSql(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }
}
