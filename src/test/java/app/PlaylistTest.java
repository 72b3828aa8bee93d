/*
 * Robolectric tests of the playlists screen and of PlaylistUtil, plus static helpers that the
 * player and playlist-video tests share. The helpers insert video cache rows through
 * VideoCacheContentProvider, read whole columns back in a fixed order, open screens from the top
 * activity, press dialogs and popup menus, and build row views straight from a list's adapter.
 * settle alternates real sleeps with main-looper idling, so loader results that arrive from
 * background threads reach the screen before assertions read it.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.playlist.activity.VideoPlayActivity;
import app.playlist.provider.VideoCacheContentProvider;
import app.playlist.util.PlaylistUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlists screen from the top screen's playlist button. Its static helpers
 * serve the other playlist tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void listCreateRenameDeleteAndPlay() {
        Activity top = AppRunner.launch();
        Context ctx = top.getApplicationContext();
        // The default playlist exists from the start; its id lets videos be added before the
        // screen opens.
        long defaultId = PlaylistUtil.getDefaultPlaylistId(ctx);
        addVideo(ctx, defaultId, "Intro", "x-thumbnail:///intro");
        Activity screen = openPlaylists(top);
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // Each row shows the name and the video count, joined by a space by rows.
        assertEquals("[Default 1 videos]", rows(list, R.id.text_title, R.id.text_video_count).toString());
        // The playlist row's thumbnail is the one given to its only video.
        assertEquals("x-thumbnail:///intro", imageUrl(rowView(list, 0)));

        ((Toolbar) screen.findViewById(R.id.toolbar_ab)).getMenu().performIdentifierAction(R.id.menu_add, 0);
        // Adding opens a name dialog; confirming appends "Trip" with no videos.
        confirm(R.id.playlist_name, "Trip");
        assertEquals("[Default 1 videos, Trip 0 videos]", rows(list, R.id.text_title, R.id.text_video_count).toString());
        rowView(list, 1).findViewById(R.id.button_menu).performClick();
        clickPopupItem(R.id.menu_rename);
        confirm(R.id.playlist_name, "Holiday");
        assertEquals("[Default, Holiday]", rows(list, R.id.text_title).toString());

        rowView(list, 0).findViewById(R.id.button_menu).performClick();
        // The default playlist's popup has no remove item, and cancel closes the popup without
        // changing anything.
        assertFalse("the default playlist can't be deleted", popupItemIds().contains(R.id.menu_remove));
        clickPopupItem(R.id.menu_cancel);
        rowView(list, 1).findViewById(R.id.button_menu).performClick();
        clickPopupItem(R.id.menu_remove);
        // The remove confirmation has no text field, so the field id is 0.
        confirm(0, null);
        assertEquals("Playlists removed", ShadowToast.getTextOfLatestToast());
        assertEquals("[Default]", rows(list, R.id.text_title).toString());

        rowView(list, 0).findViewById(R.id.button_menu).performClick();
        clickPopupItem(R.id.menu_play);
        // Play starts VideoPlayActivity for the whole playlist at position 0.
        Intent play = AppRunner.nextStartedActivity(1000);
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(defaultId, play.getLongExtra("playlistId", 0));
        assertEquals(0, play.getIntExtra("playlistPosition", -1));
    }

    @Test
    public void removeSparesTheDefaultAndDropsMembers() {
        Context ctx = RuntimeEnvironment.getApplication();
        long defaultId = PlaylistUtil.getDefaultPlaylistId(ctx);
        // Two playlists, each holding one video, show that remove removes only the non-default one
        // together with its members.
        long other = PlaylistUtil.create(ctx, "Other");
        addVideo(ctx, defaultId, "A", null);
        addVideo(ctx, other, "B", null);

        PlaylistUtil.remove(ctx, new long[] {defaultId, other});

        assertEquals("[Default]", column(ctx, "playlists", "name").toString());
        assertEquals("[A]", column(ctx, "playlists_members", "video_cache_title").toString());
        // After the removal, the video caches query for the removed playlist's id returns no rows.
        assertEquals("[]", column(ctx, "video_caches?playlist_id=" + other, "title").toString());
    }

    /** Adds a video cache row for files/TITLE.mp4, and appends it to the playlist if one is given. */
    static long addVideo(Context ctx, long playlistId, String title, String thumbnailUri) {
        ContentValues values = new ContentValues();
        // Fixed values give every video the same size and length, which is why rows in other tests
        // read "2.0 KB 01:15".
        values.put("created", 1);
        values.put("destination_uri", Uri.fromFile(new File(ctx.getFilesDir(), title + ".mp4")).toString());
        values.put("title", title);
        values.put("author_name", "by " + title);
        values.put("filesize", 2048);
        values.put("video_duration", 75);
        values.put("thumbnail_uri", thumbnailUri);
        // The provider returns the new row's URI, and parseId takes the video cache id from its
        // end.
        long id = ContentUris.parseId(ctx.getContentResolver().insert(VideoCacheContentProvider.getContentUri(ctx,
                VideoCacheContentProvider.Contract.VideoCaches.CONTENT_URI), values));
        // A playlist id of 0 or less adds only the video cache row, so the video belongs to no
        // playlist.
        if (playlistId > 0) {
            PlaylistUtil.addVideos(ctx, playlistId, new long[] {id});
        }
        return id;
    }

    /** A column of the video cache provider's table; members come by playlist, then play order. */
    static List<String> column(Context ctx, String table, String column) {
        // The table text may carry a query string, as "video_caches?playlist_id=…" does, since it
        // is appended to the URI unchanged.
        Uri uri = Uri.parse("content://" + VideoCacheContentProvider.getAuthority(ctx) + "/" + table);
        List<String> values = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null,
                table.equals("playlists_members") ? "playlist_id, play_order" : "_id")) {
            while (c.moveToNext()) {
                // Every value is read as a string, so numeric columns compare as text such as "[1,
                // 2]", and a missing column throws.
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    /** Types into the newest dialog's field (if any id), presses its positive button, settles. */
    static void confirm(int fieldId, String text) {
        // Idling first lets a dialog posted by the last click appear before getLatestDialog reads
        // it.
        AppRunner.idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A field id of 0 means the dialog has no text to fill, as in the remove confirmations.
        if (fieldId != 0) {
            ((EditText) dialog.findViewById(fieldId)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Lets the loaders' background queries finish and their results reach the screen. */
    static void settle() {
        // Ten rounds of a 30 ms sleep, giving background threads real time, then 50 ms of
        // main-looper idling, which delivers their posted results.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it, then keeps settling.
                Thread.currentThread().interrupt();
            }
            AppRunner.idle(50);
        }
    }

    /** The list of the popup menu shown last. */
    private static ListView popupList() {
        AppRunner.idle(100);
        // The popup's content view is the ListView whose items are MenuItems.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static List<Integer> popupItemIds() {
        ListView popup = popupList();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < popup.getCount(); i++) {
            ids.add(((MenuItem) popup.getItemAtPosition(i)).getItemId());
        }
        return ids;
    }

    /** Clicks an item of the popup menu shown last, as a tap on its row does. */
    static void clickPopupItem(int id) {
        // Looks up the position of the item id; an absent item fails with its id instead of
        // clicking position -1.
        int position = popupItemIds().indexOf(id);
        if (position < 0) {
            throw new AssertionError("no popup item " + id);
        }
        // Fetches the popup list again, which also idles first, and clicks the position as if the
        // row were tapped.
        popupList().performItemClick(null, position, position);
        AppRunner.idle(100);
    }

    /** The URL that a row's thumbnail view loads. */
    static String imageUrl(View row) {
        // Reads the thumbnail view's mUrl field by reflection, the URL it was told to load.
        return ReflectionHelpers.getField(row.findViewById(R.id.image_thumbnail), "mUrl");
    }

    /** From the top screen: the toolbar's playlist button. */
    static Activity openPlaylists(Activity top) {
        top.findViewById(R.id.toolbar_container).findViewById(R.id.playlist).performClick();
        // Waits up to 5000 ms for the activity the button started, then settles its loaders.
        Activity playlists = AppRunner.follow(top, 5000);
        settle();
        return playlists;
    }

    /** From the top screen: the playlist button, then the row of the (first) playlist. */
    static Activity openVideosOfFirstPlaylist(Activity top) {
        Activity playlists = openPlaylists(top);
        tap((ListView) playlists.findViewById(R.id.listview), 0);
        Activity videos = AppRunner.follow(playlists, 5000);
        settle();
        return videos;
    }

    static void tap(ListView list, int position) {
        // Passes a freshly built row view, the position and the adapter's item id, as a real tap
        // on that row would.
        list.performItemClick(rowView(list, position), position, list.getItemIdAtPosition(position));
    }

    static View rowView(ListView list, int position) {
        // A null convertView makes the adapter build a new view, so the row reflects the adapter's
        // current data and not the row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of the given views of each row, joined by spaces. */
    static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = rowView(list, i);
            StringBuilder text = new StringBuilder();
            for (int id : ids) {
                // The space goes only between texts; for example the title "Default" and the count
                // "1 videos" give "Default 1 videos".
                text.append(text.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }
}
