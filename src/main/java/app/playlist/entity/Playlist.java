/*
 * Maps one row of a database cursor to a plain object with the playlist's id and name.
 */
package app.playlist.entity;

import android.database.Cursor;

/**
 * A row of the playlists table.
 */
public class Playlist {
    public long id;
    public String name;

    /**
     * Reads the cursor's current row, which must hold _id and name.
     */
    public static Playlist createFromCursor(Cursor cursor) {
        // Reads only the current row and never moves the cursor, so the caller steps through the
        // rows itself.
        Playlist playlist = new Playlist();
        playlist.id = cursor.getLong(cursor.getColumnIndex("_id"));
        playlist.name = cursor.getString(cursor.getColumnIndex("name"));
        return playlist;
    }
}
