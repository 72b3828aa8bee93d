/*
 * Adapts a cursor of playlist-member rows to the player's PlaylistAccessor interface. Each
 * position is read on demand by moving the cursor and building a PlayerMediaInfo. The item ids
 * given to the player are those PlayerMediaInfo objects, and getItemPosition maps one back through
 * the position stored inside it. The accessor owns the cursor: after close, the count is 0 and
 * every lookup returns null.
 */
package app.playlist.player;

import android.database.Cursor;
import android.net.Uri;

import com.common.android.mediaplayer.MediaPlayerInterface;
import com.common.android.mediaplayer.PlaylistAccessor;

public class PlaylistAccessorImpl implements PlaylistAccessor {
    private long id;
    private String listTitle;

    private Cursor cursor;

    /**
     * Takes ownership of the cursor. Every lookup moves the cursor's row pointer, so the pointer
     * is state that all callers share.
     */
    public PlaylistAccessorImpl(long id, String listTitle, Cursor cursor) {
        this.id = id;
        this.listTitle = listTitle;

        this.cursor = cursor;
    }

    /**
     * Nulling the field after closing makes later calls take the empty path instead of touching a
     * closed cursor.
     */
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = null;
    }

    public String getListTitle() {
        return listTitle;
    }

    public long getRowId() {
        return id;
    }

    @Override
    public Object getListId() {
        return Long.valueOf(id);
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Returns a newly built PlayerMediaInfo as the id, so two calls for the same position give
     * different objects.
     */
    @Override
    public Object getItemId(int position) {
        return getMediaInfo(position);
    }

    /**
     * Expects an id produced by getItemId; any other type throws ClassCastException.
     */
    @Override
    public int getItemPosition(Object id) {
        PlayerMediaInfo media = (PlayerMediaInfo) id;
    
        return media.getPosition();
    }

    @Override
    public MediaPlayerInterface.MediaInfo getMediaInfo(int position) {
        PlayerMediaInfo info = null;

        // moveToPosition fails for positions outside 0..count-1, which makes the method return
        // null.
        if (cursor != null && cursor.moveToPosition(position)) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));

            // A null URI column leaves the item's URI null instead of parsing it.
            String uriStr = cursor.getString(cursor.getColumnIndex("video_cache_destination_uri"));
            Uri uri = null;
            if (uriStr != null) {
                uri = Uri.parse(uriStr);
            }

            int duration = cursor.getInt(cursor.getColumnIndex("video_cache_duration"));
            String thumbnailUrl = cursor.getString(cursor.getColumnIndex("video_cache_thumbnail_uri"));

            int filesize = cursor.getInt(cursor.getColumnIndex("video_cache_filesize"));
            info = new PlayerMediaInfo.Builder(this, id, position)
                    .uri(uri)
                    .title(cursor.getString(cursor.getColumnIndex("video_cache_title")))
                    .thumbnailUrl(thumbnailUrl)
                    .duration(duration)
                    .filesize(filesize)
                    .build();
        }

        return info;
    }
}
