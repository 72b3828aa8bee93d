/*
 * Static helpers for playlists kept in VideoCacheContentProvider: they open the playlist dialogs,
 * create, rename and delete playlists, add, remove and reorder members, and read and write the
 * default-playlist preference. Members are rows in the Playlists.Members table that link a
 * playlist_id to a video_cache_id with a play_order, and each playlist row caches video_count,
 * thumbnail_uri and an updated time in seconds. Every change that removes or reorders members ends
 * by calling rebuildPlaylist, which renumbers play_order to 1..n and recomputes those cached
 * columns. addVideos relies on that gap-free numbering to work out where to append and the new
 * video count.
 */
package app.playlist.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import app.playlist.fragment.dialog.PlaylistRemoveDialogFragment;
import app.playlist.fragment.dialog.PlaylistRenameDialogFragment;
import app.playlist.fragment.dialog.PlaylistSelectDialogFragment;
import app.playlist.fragment.dialog.PlaylistVideoRemoveDialogFragment;
import app.playlist.provider.VideoCacheContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistUtil {
    private static final String TAG = PlaylistUtil.class.getSimpleName();

    /**
     * Read as a boolean by getPlaylistToAddDownloads, which treats a missing value as true.
     */
    private static final String PREF_KEY_ADD_DOWNLOADS_TO_PLAYLIST = "playlist.addDownloadsToPlaylist";

    /**
     * Holds the default playlist id as a decimal string, not a long; getDefaultPlaylistId parses
     * it and setDefaultPlaylistId writes it.
     */
    private static final String PREF_KEY_DEFAULT_PLAYLIST_ID = "playlist.defaultPlaylistId";

    public static void openRenamePopup(
            Context ctx,
            FragmentManager fragmentManager,
            long playlistId) {

        PlaylistRenameDialogFragment fragment =
                PlaylistRenameDialogFragment.newInstance(playlistId);

        fragment.show(fragmentManager, "playlist");
    }

    public static void openRemovePopup(
            Context ctx,
            FragmentManager fragmentManager,
            long[] playlistIds) {

        PlaylistRemoveDialogFragment fragment =
                PlaylistRemoveDialogFragment.newInstance(playlistIds);

        fragment.show(fragmentManager, "playlist");
    }

    /**
     * Without an action, the select dialog is given only the video cache ids, so no existing
     * membership is tied to the choice.
     */
    public static void openAddToPlaylistPopup(
            FragmentManager fragmentManager,
            long[] videoCacheIds) {

        PlaylistSelectDialogFragment fragment =
                PlaylistSelectDialogFragment.newInstance(
                        videoCacheIds);

        fragment.show(fragmentManager, "playlist");
    }

    public static void openRemoveFromPlaylistPopup(
            Context ctx,
            FragmentManager fragmentManager,
            long[] playlistsMemberIds) {

        PlaylistVideoRemoveDialogFragment fragment =
                PlaylistVideoRemoveDialogFragment.newInstance(playlistsMemberIds);

        fragment.show(fragmentManager, "playlist");
    }

    public static void openMovePopup(
            Context ctx,
            FragmentManager fragmentManager,
            long[] playlistsMemberIds) {

        // The select dialog needs video cache ids as well as member ids, so the members are
        // resolved first, ordered by play_order.
        long[] videoCacheIds = getVideoCacheIds(ctx, playlistsMemberIds);

        // Move the selected members to another playlist
        PlaylistSelectDialogFragment fragment =
                PlaylistSelectDialogFragment.newInstance(
                        PlaylistSelectDialogFragment.ACTION_MOVE,
                        videoCacheIds,
                        playlistsMemberIds);

        fragment.show(fragmentManager, "playlist");
    }

    /**
     * Maps playlist member row ids to their video_cache_id values in play_order. The result is as
     * long as the cursor, so ids that match no row are dropped rather than left as zeros. For
     * example, input {7, 9, 42} where 42 has no row gives two entries.
     */
    private static long[] getVideoCacheIds(
            Context ctx,
            long[] playlistsMemberIds) {

        Cursor c = null;
        try {
            ContentResolver cr = ctx.getContentResolver();
            Uri uri =
                    VideoCacheContentProvider
                    .getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);
            // One "?" placeholder per id keeps the values bound as arguments instead of spliced
            // into the SQL; {7, 9} becomes "_id IN (?,?)" with args {"7","9"}.
            String[] selectionArgsQ = new String[playlistsMemberIds.length];
            String[] selectionArgs  = new String[playlistsMemberIds.length];
            for (int i = 0; i < playlistsMemberIds.length; i++) {
                selectionArgsQ[i] = "?";
                selectionArgs[i]  = String.valueOf(playlistsMemberIds[i]);
            }
            String[] projection = {"video_cache_id"};
            String selection = "_id IN (" + TextUtils.join(",", selectionArgsQ) + ")";
            String sortOrder = "play_order";
            c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            long[] video_cache_ids = new long[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                video_cache_ids[i] = c.getLong(c.getColumnIndex("video_cache_id"));
                i++;
            }
            return video_cache_ids;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static void openCopyPopup(
            Context ctx,
            FragmentManager fragmentManager,
            long[] playlistsMemberIds) {

        long[] videoCacheIds = getVideoCacheIds(ctx, playlistsMemberIds);

        // Copy the selected members to another playlist
        PlaylistSelectDialogFragment fragment =
                PlaylistSelectDialogFragment.newInstance(
                        PlaylistSelectDialogFragment.ACTION_COPY,
                        videoCacheIds,
                        playlistsMemberIds);

        fragment.show(fragmentManager, "playlist");
    }

    /**
     * Inserts a playlist row with zero videos and equal created and updated times in epoch
     * seconds, and returns the id that the provider put at the end of the returned URI.
     */
    public static long create(
            Context ctx,
            String playlistName) {

        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.CONTENT_URI);

        ContentValues values = new ContentValues();
        values.put(
                "created",
                System.currentTimeMillis() / 1000);
        values.put(
                "updated",
                System.currentTimeMillis() / 1000);
        values.put(
                "name",
                playlistName);
        values.put(
                "video_count",
                0);

        Uri dataUri = ctx.getContentResolver().insert(uri, values);
        return ContentUris.parseId(dataUri);
    }

    /**
     * Targets the single row through an id-appended URI, so no selection is needed, and refreshes
     * the updated time in seconds.
     */
    public static void rename(
            Context ctx,
            long playlistId,
            String name) {

        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.CONTENT_URI);
        uri = ContentUris.withAppendedId(uri, playlistId);

        ContentValues values = new ContentValues();
        values.put(
                "name",
                name);
        values.put(
                "updated",
                currentTimeSec());

        ctx.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Deletes the given playlists but leaves the default playlist in place. The first loop only
     * checks whether any id is protected, so the common case passes the caller's array straight
     * through without copying it.
     */
    public static void remove(
            Context ctx,
            long[] playlistIds) {

        boolean hasUndeletablePlaylistId = false;
        for (int i = 0; i < playlistIds.length; i++) {
            if (!canDeletePlaylist(ctx, playlistIds[i])) {
                hasUndeletablePlaylistId = true;
                break;
            }
        }

        // Protected ids are set to 0 in a copy, so the caller's array is not changed; {3, 5} with
        // default 5 becomes {3, 0}. Each check re-reads the preference through canDeletePlaylist.
        if (hasUndeletablePlaylistId) {
            playlistIds = Arrays.copyOf(playlistIds, playlistIds.length);
            for (int i = 0; i < playlistIds.length; i++) {
                if (!canDeletePlaylist(ctx, playlistIds[i])) {
                    playlistIds[i] = 0;
                }
            }
        }

        _remove(ctx, playlistIds);
    }

    /**
     * Deletes playlist rows and all their member rows without the default-playlist check that
     * remove applies. Null or empty input returns before any query is built.
     */
    public static void _remove(
            Context ctx,
            long[] playlistIds) {

        if (playlistIds == null || playlistIds.length == 0) {
            return;
        }

        ArrayList<ContentProviderOperation> satements = new ArrayList<ContentProviderOperation>();

        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.CONTENT_URI);

        String[] selectionArgsQ = new String[playlistIds.length];
        String[] selectionArgs  = new String[playlistIds.length];
        for (int i = 0; i < playlistIds.length; i++) {
            selectionArgsQ[i] = "?";
            selectionArgs[i]  = String.valueOf(playlistIds[i]);
        }
        String selection = "_id IN (" + TextUtils.join(",", selectionArgsQ) + ")";

        // The playlist delete and the member delete share one placeholder list and argument array,
        // because both match on the same id values, only against different columns.
        satements.add(ContentProviderOperation.newDelete(uri)
                .withSelection(selection, selectionArgs)
                .build());

        uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);

        selection = "playlist_id IN (" + TextUtils.join(",", selectionArgsQ) + ")";

        satements.add(ContentProviderOperation.newDelete(uri)
                .withSelection(selection, selectionArgs)
                .build());

        // Both deletes go to the provider in one applyBatch call; any failure, checked or not, is
        // rethrown as a RuntimeException with the cause attached.
        try {
            ctx.getContentResolver().applyBatch(
                        VideoCacheContentProvider.getAuthority(ctx),
                        satements);
        } catch (Exception e) {
            throw new RuntimeException("remove playlist failed", e);
        }
    }

    /**
     * Appends videos to the end of a playlist, then updates that playlist's cached count, updated
     * time and, for a playlist that was empty, its thumbnail. Null or empty input changes nothing.
     */
    public static void addVideos(
            Context ctx,
            long playlistId,
            long[] videoCacheIds) {

        if (videoCacheIds == null || videoCacheIds.length == 0) {
            return;
        }

        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);

        // The highest existing play_order serves both as the append point and as the current
        // member count. This holds because rebuildPlaylist keeps play orders numbered 1..n with no
        // gaps.
        String[] projection = {"max(play_order)"};
        String selection = "playlist_id = ?";
        String[] selectionArgs = {String.valueOf(playlistId)};
        String sortOrder = null;
        Cursor c = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        // An aggregate query returns one row even when nothing matches, with max() as NULL, so an
        // empty playlist gives a maxPlayOrder of 0.
        c.moveToFirst();
        int maxPlayOrder;
        if (c.isNull(0)) {
            maxPlayOrder = 0;
        } else {
            maxPlayOrder = c.getInt(0);
        }
        c.close();

        ContentValues values = new ContentValues();
        for (int i = 0; i < videoCacheIds.length; i++) {
            long videoCacheId = videoCacheIds[i];

            values.clear();
            values.put(
                    "playlist_id",
                    playlistId);
            values.put(
                    "video_cache_id",
                    videoCacheId);
            // New members take the next numbers in input order; with maxPlayOrder 3 and two videos
            // they get play_order 4 and 5.
            values.put(
                    "play_order",
                    maxPlayOrder + i + 1);

            ctx.getContentResolver().insert(uri, values);
        }

        values.clear();

        // Only a playlist that was empty before this call takes its thumbnail from the first added
        // video. If that video has no row or no thumbnail, the column is left unchanged because it
        // is not put into values.
        if (maxPlayOrder == 0) {
            String thumbnailUri = null;

            uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.VideoCaches.CONTENT_URI);
            projection = null;
            selection = "_id = ?";
            selectionArgs = new String[] {String.valueOf(videoCacheIds[0])};
            sortOrder = null;
            c = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            if (c.moveToFirst()) {
                thumbnailUri = c.getString(c.getColumnIndex("thumbnail_uri"));
            }
            c.close();
            if (thumbnailUri != null) {
                values.put(
                        "thumbnail_uri",
                        thumbnailUri);
            }
        }
        // Count is the old count plus the number added, so max 3 plus two new videos gives
        // video_count 5, with no recount query.
        values.put(
                "video_count",
                maxPlayOrder + videoCacheIds.length);
        values.put(
                "updated",
                System.currentTimeMillis() / 1000);

        uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.CONTENT_URI);
        selection = "_id = ?";
        String[] playlistSelectionArgs = {String.valueOf(playlistId)};
        ctx.getContentResolver().update(uri, values, selection, playlistSelectionArgs);
    }

    /**
     * Removes member rows by their own ids, then rebuilds every playlist they belonged to. The
     * playlist ids must be read before the delete, because the rows that hold them are gone
     * afterwards.
     */
    public static void removeFromPlaylist(
            Context ctx,
            long[] playlistsMemberIds) {

        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);
        String[] projection = {"playlist_id"};
        String[] selectionArgsQ = new String[playlistsMemberIds.length];
        String[] selectionArgs  = new String[playlistsMemberIds.length];
        for (int i = 0; i < playlistsMemberIds.length; i++) {
            selectionArgsQ[i] = "?";
            selectionArgs[i]  = String.valueOf(playlistsMemberIds[i]);
        }
        String selection = "_id IN (" + TextUtils.join(",", selectionArgsQ) + ")";
        ContentResolver cr = ctx.getContentResolver();

        Cursor c = cr.query(uri, projection, selection, selectionArgs, null);
        // A playlist appears once for each removed member that belonged to it, so it can be
        // rebuilt more than once.
        List<Long> playlistIds = new ArrayList<Long>();
        try {
            while (c.moveToNext()) {
                long playlistId = c.getLong(c.getColumnIndex("playlist_id"));
                playlistIds.add(playlistId);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // The same selection and arguments used for the lookup are reused for the delete, so both
        // act on the same set of rows.
        cr.delete(uri, selection, selectionArgs);

        for (long playlistId : playlistIds) {
            rebuildPlaylist(ctx, playlistId);
        }
    }

    /**
     * Removes one video from every playlist that contains it, using the same
     * read-then-delete-then-rebuild order as removeFromPlaylist.
     */
    public static void deleteFromAllPlaylists (
            Context ctx,
            long videoCacheId) {

        String selection = "video_cache_id = ?";
        String[] selectionArgs = new String[] {String.valueOf(videoCacheId)};
        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);
        ContentResolver cr = ctx.getContentResolver();

        Cursor c = cr.query(uri, null, selection, selectionArgs, "_id");
        List<Long> playlistIds = new ArrayList<Long>();
        try {
            while (c.moveToNext()) {
                long playlistId = c.getLong(c.getColumnIndex("playlist_id"));
                playlistIds.add(playlistId);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        cr.delete(uri, selection, selectionArgs);

        for (long playlistId : playlistIds) {
            rebuildPlaylist(ctx, playlistId);
        }
    }

    /**
     * Targets one video in one playlist; the playlist id is already known, so no lookup is needed
     * before the rebuild.
     */
    public static void deleteFromPlaylist (
            Context ctx,
            long playlistId,
            long videoCacheId) {

        String selection = "video_cache_id = ? AND playlist_id = ?";
        String[] selectionArgs = new String[] {String.valueOf(videoCacheId), String.valueOf(playlistId)};
        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);

        ctx.getContentResolver().delete(uri, selection, selectionArgs);

        rebuildPlaylist(ctx, playlistId);
    }

    /**
     * Renumbers a playlist's members to play_order 1..n, following the order of the rows that the
     * provider returns, and writes the new count, the first row's thumbnail and the updated time
     * to the playlist row. All updates are applied together in one batch.
     */
    public static void rebuildPlaylist(
            Context ctx,
            long playlistId) {

        ContentResolver cr = ctx.getContentResolver();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.VideoCaches.CONTENT_URI);
        // The VideoCaches query is narrowed to one playlist by a URI query parameter rather than a
        // selection. Each row is expected to carry play_order, playlists_member_id and
        // thumbnail_uri.
        uri = uri.buildUpon().appendQueryParameter("playlist_id", String.valueOf(playlistId)).build();

        String thumbnailUri = null;
        int videoCount = 0;

        Cursor c = cr.query(uri, null, null, null, null);
        try {
            // With no rows left, videoCount stays 0 and thumbnailUri stays null, so the playlist
            // row ends up with no thumbnail.
            videoCount = c.getCount();

            int i = 0;
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                i++;
                int playOrder = c.getInt(c.getColumnIndex("play_order"));
                long id = c.getLong(c.getColumnIndex("playlists_member_id"));

                // renumber members so play orders run 1..n without gaps
                if (playOrder != i) {
                    Uri u = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);
                    u = ContentUris.withAppendedId(u, id);
                    ContentProviderOperation op = ContentProviderOperation
                            .newUpdate(u)
                            .withValue("play_order", i)
                            .build();
                    operations.add(op);
                }
                // The thumbnail comes from whichever row is read first, whether or not that row
                // needed renumbering.
                if (i == 1) {
                    thumbnailUri = c.getString(c.getColumnIndex("thumbnail_uri"));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put(
                "updated",
                currentTimeSec());
        values.put(
                "thumbnail_uri",
                thumbnailUri);
        values.put(
                "video_count",
                videoCount);
        Uri u = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.CONTENT_URI);
        u = ContentUris.withAppendedId(u, playlistId);
        ContentProviderOperation op = ContentProviderOperation.newUpdate(u)
                .withValues(values)
                .build();
        operations.add(op);

        // The member updates come before the playlist update in the list, and all of them go
        // through a single applyBatch call. A failure is rethrown unchecked.
        try {
            cr.applyBatch(VideoCacheContentProvider.getAuthority(ctx), operations);
        } catch (Exception e) {
            throw new RuntimeException("rebuild playlist failed.", e);
        }
    }

    /**
     * Epoch seconds, the same unit that create and addVideos compute inline for created and
     * updated.
     */
    private static long currentTimeSec() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Moves the member with row id `id` from play position `from` to `to` by shifting the members
     * in between, then lets rebuildPlaylist close any gap. Equal positions, or an id with no row,
     * return without changes.
     */
    public static void changePlayOrder(
            Context ctx,
            long id,
            int from,
            int to) {

        if (from == to) {
            return;
        }

        ContentResolver cr = ctx.getContentResolver();
        long playlistId;
        {
            Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);
            String[] projection = {"playlist_id"};
            String selection = "_id = ?";
            String[] selectionArgs = {String.valueOf(id)};
            String sortOrder = null;
            Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            try {
                if (c.moveToFirst()) {
                    playlistId = c.getLong(c.getColumnIndex("playlist_id"));
                } else {
                    return;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);
        String[] projection = {"_id",
                "play_order"};
        String selection = "playlist_id = ?";
        String[] selectionArgs = {String.valueOf(playlistId)};
        String sortOrder = "play_order";
        Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        try {
            while (c.moveToNext()) {
                long tmpId = c.getLong(c.getColumnIndex(
                        "_id"));
                int tmpPlayOrder = c.getInt(c.getColumnIndex(
                        "play_order"));

                // The moved member is set to `to`. Other members are shifted only on the side of
                // the target: a move toward the front increments orders at or after `to`, and a
                // move toward the back decrements orders at or before `to`.
                if (tmpId == id) {
                    operations.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(
                                    VideoCacheContentProvider.getContentUri(
                                            ctx,
                                            VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI),
                                    tmpId))
                            .withValue(
                                    "play_order",
                                    to)
                            .build());
                } else if (from > to && tmpPlayOrder >= to) {
                    // Example moving 4 to 2 in orders 1..5: the members at 2, 3 and 5 become 3, 4
                    // and 6, and the moved member becomes 2. This leaves the numbers 1, 2, 3, 4,
                    // 6, which are renumbered later.
                    operations.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(
                                    VideoCacheContentProvider.getContentUri(
                                            ctx,
                                            VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI),
                                    tmpId))
                            .withValue(
                                    "play_order",
                                    tmpPlayOrder + 1)
                            .build());
                } else if (from < to && tmpPlayOrder <= to) {
                    // Example moving 2 to 4 in orders 1..5: the members at 1, 3 and 4 become 0, 2
                    // and 3, and the moved member becomes 4. This gives 0, 2, 3, 4, 5, which the
                    // later rebuild turns back into 1..5.
                    operations.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(
                                    VideoCacheContentProvider.getContentUri(
                                            ctx,
                                            VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI),
                                    tmpId))
                            .withValue(
                                    "play_order",
                                    tmpPlayOrder - 1)
                            .build());
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        try {
            ContentProviderResult[] results = cr.applyBatch(VideoCacheContentProvider.getAuthority(ctx), operations);
            for (ContentProviderResult result : results) {
            }
        } catch (Exception e) {
            throw new RuntimeException("changePlayOrder failed", e);
        }

        dumpPlaylist(ctx, playlistId);

        // This rebuild is what turns the shifted numbers, which may include 0 or a gap, back into
        // 1..n. It also refreshes the playlist's thumbnail and updated time.
        rebuildPlaylist(ctx, playlistId);

        dumpPlaylist(ctx, playlistId);
    }

    private static void dumpPlaylist (Context ctx, long playlistId) {
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);
        String[] projection = null;
        String selection = "playlist_id = ?";
        String[] selectionArgs = {String.valueOf(playlistId)};
        String sortOrder = "play_order";
        Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        try {
            while (c.moveToNext()) {
                c.getLong(c.getColumnIndex(
                        "_id"));
                c.getInt(c.getColumnIndex(
                        "play_order"));
                if (c.isNull(c.getColumnIndex(
                        "play_order"))) {
                }
                c.getString(c.getColumnIndex("video_cache_title"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    /**
     * Returns 0 when the preference is switched off; otherwise it returns the default playlist id,
     * which may also be 0 when none is stored.
     */
    public static long getPlaylistToAddDownloads(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_KEY_ADD_DOWNLOADS_TO_PLAYLIST, true) ?
                getDefaultPlaylistId(ctx) :
                0;
    }

    /**
     * An empty, missing or unparsable stored value gives 0.
     */
    public static long getDefaultPlaylistId(Context ctx) {
        long playlistId = 0;
        String playlistIdText = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_KEY_DEFAULT_PLAYLIST_ID, "");
        if (!TextUtils.isEmpty(playlistIdText)) {
            try {
                playlistId = Long.parseLong(playlistIdText);
            } catch (NumberFormatException e) {}
        }
        return playlistId;
    }

    /**
     * commit writes synchronously, so a getDefaultPlaylistId call right after this one reads the
     * new value.
     */
    public static long setDefaultPlaylistId(Context ctx, long id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        prefs.edit().putString(PREF_KEY_DEFAULT_PLAYLIST_ID, "" +id).commit();
        return id;
    }

    /**
     * Only the stored default is protected; when none is stored, id 0 is the one refused.
     */
    public static boolean canDeletePlaylist(Context ctx, long id){
        return getDefaultPlaylistId(ctx)!=id;
    }

    /**
     * Returns an open cursor of _id and name ordered by _id; the caller must close it.
     */
    public static Cursor openCursorForPlaylistIdentifiersAndTitles(Context ctx) {
        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.CONTENT_URI);
        ContentResolver cr = ctx.getContentResolver();

        String[] projection = {"_id", "name"};
        return cr.query(uri, projection, null, null, "_id");
    }

    /**
     * Returns all playlist columns ordered by _id; the caller owns and must close the cursor.
     */
    public static Cursor openCursorForPlaylists(Context ctx) {
        Uri uri = VideoCacheContentProvider.getContentUri(ctx, VideoCacheContentProvider.Contract.Playlists.CONTENT_URI);
        ContentResolver cr = ctx.getContentResolver();

        return cr.query(uri, null, null, null, "_id");
    }
}
