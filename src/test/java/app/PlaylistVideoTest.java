/*
 * Robolectric tests of a playlist's video list and of PlaylistUtil.changePlayOrder, built on
 * PlaylistTest's helpers. The first test drives play, rename, remove, drag reordering and the
 * multi-edit action mode's move, copy and remove, and checks both the rows on screen and the
 * provider's tables after each step. The multi-edit steps depend on each other: the move creates
 * the "Later" playlist that the copy later targets. The second test calls changePlayOrder directly
 * and checks the resulting order, the renumbering and the playlist thumbnail.
 */
package app;

import static app.PlaylistTest.addVideo;
import static app.PlaylistTest.clickPopupItem;
import static app.PlaylistTest.column;
import static app.PlaylistTest.confirm;
import static app.PlaylistTest.imageUrl;
import static app.PlaylistTest.openVideosOfFirstPlaylist;
import static app.PlaylistTest.rowView;
import static app.PlaylistTest.rows;
import static app.PlaylistTest.settle;
import static app.PlaylistTest.tap;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;

import app.playlist.util.PlaylistUtil;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A playlist's videos, opened from a row of the playlists screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistVideoTest {

    @Test
    public void playRenameRemoveReorderAndMultiEdit() {
        Activity top = AppRunner.launch();
        Context ctx = top.getApplicationContext();
        long defaultId = PlaylistUtil.getDefaultPlaylistId(ctx);
        addVideo(ctx, 0, "Spare", null); // member ids and video cache ids now differ
        for (String title : new String[] {"A", "B", "C"}) {
            addVideo(ctx, defaultId, title, "x-thumbnail:///" + title);
        }
        FragmentActivity screen = (FragmentActivity) openVideosOfFirstPlaylist(top);
        DragSortListView list = (DragSortListView) screen.findViewById(R.id.listview);
        // 2048 bytes show as "2.0 KB" and 75 seconds as "01:15".
        assertEquals("[A by A 2.0 KB 01:15, B by B 2.0 KB 01:15, C by C 2.0 KB 01:15]", rows(list,
                R.id.text_video_title, R.id.text_author_name, R.id.text_cache_size, R.id.text_duration).toString());
        assertEquals("x-thumbnail:///A", imageUrl(rowView(list, 0)));

        // Tapping row 1 and choosing play from row 2's menu both start the player on the default
        // playlist at that row's position.
        tap(list, 1);
        assertPlayerStartsAt(defaultId, 1);
        rowView(list, 2).findViewById(R.id.button_menu).performClick();
        clickPopupItem(R.id.menu_play);
        assertPlayerStartsAt(defaultId, 2);

        rowView(list, 0).findViewById(R.id.button_menu).performClick();
        clickPopupItem(R.id.menu_rename);
        // A video's rename dialog uses edit_title, not the playlist name field.
        confirm(R.id.edit_title, "Opening");
        assertEquals("[Opening, B, C]", rows(list, R.id.text_video_title).toString());
        rowView(list, 0).findViewById(R.id.button_menu).performClick();
        clickPopupItem(R.id.menu_remove);
        confirm(0, null);
        // Removing "Opening" renumbers the remaining members' play order to 1 and 2, drops the
        // count to 2 and makes B's thumbnail the playlist's thumbnail.
        assertEquals("[B, C]", rows(list, R.id.text_video_title).toString());
        assertEquals("[1, 2]", column(ctx, "playlists_members", "play_order").toString());
        assertEquals("[2]", column(ctx, "playlists", "video_count").toString());
        assertEquals("[x-thumbnail:///B]", column(ctx, "playlists", "thumbnail_uri").toString());

        list.moveItem(1, 0); // what dropping a dragged row does
        settle();
        // Moving row 1 to row 0 puts C before B.
        assertEquals("[C, B]", rows(list, R.id.text_video_title).toString());

        ActionMode mode = startMultiEdit(screen);
        // In multi-edit mode a tap checks the row; row 0 is now C.
        tap(list, 0);
        mode.getMenu().performIdentifierAction(R.id.menu_move, 0);
        AppRunner.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        confirm(R.id.playlist_name, "Later");
        assertEquals("Moved to Later", ShadowToast.getTextOfLatestToast());
        assertEquals("[B]", rows(list, R.id.text_video_title).toString());

        mode = startMultiEdit(screen);
        mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        // Only B is left in the default playlist, so select all checks one row.
        assertEquals(1, list.getCheckedItemCount());
        mode.getMenu().performIdentifierAction(R.id.menu_copy, 0);
        AppRunner.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        settle();
        assertEquals("Copied to Later", ShadowToast.getTextOfLatestToast());
        // Members sort by playlist then order: the default's B, then Later's C and the copied B.
        assertEquals("[B, C, B]", column(ctx, "playlists_members", "video_cache_title").toString());

        mode = startMultiEdit(screen);
        mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        mode.getMenu().performIdentifierAction(R.id.menu_remove, 0);
        confirm(0, null);
        assertEquals(0, list.getCount());
        // Removing every row empties the default playlist; Later keeps its two videos.
        assertEquals("[0, 2]", column(ctx, "playlists", "video_count").toString());
    }

    @Test
    public void changePlayOrderMovesDownAndRebuilds() {
        Context ctx = RuntimeEnvironment.getApplication();
        long defaultId = PlaylistUtil.getDefaultPlaylistId(ctx);
        for (String title : new String[] {"A", "B", "C", "D"}) {
            addVideo(ctx, defaultId, title, "x-thumbnail:///" + title);
        }
        // Members come sorted by playlist and play order, so the first _id is the member holding
        // A.
        long memberOfA = Long.parseLong(column(ctx, "playlists_members", "_id").get(0));

        // Moving A's member from order 1 to order 3 shifts B and C up one place each.
        PlaylistUtil.changePlayOrder(ctx, memberOfA, 1, 3);

        assertEquals("[B, C, A, D]", column(ctx, "playlists_members", "video_cache_title").toString());
        // Orders stay consecutive from 1, and the playlist thumbnail follows the new first video,
        // B.
        assertEquals("[1, 2, 3, 4]", column(ctx, "playlists_members", "play_order").toString());
        assertEquals("[x-thumbnail:///B]", column(ctx, "playlists", "thumbnail_uri").toString());
    }

    private static ActionMode startMultiEdit(FragmentActivity screen) {
        ((Toolbar) screen.findViewById(R.id.toolbar_ab)).getMenu()
                .performIdentifierAction(R.id.menu_multi_edit_mode, 0);
        AppRunner.idle(100);
        // The action mode lives in the frame_content fragment's mActionMode field and is read
        // there by reflection.
        return ReflectionHelpers.getField(
                screen.getSupportFragmentManager().findFragmentById(R.id.frame_content), "mActionMode");
    }

    private static void assertPlayerStartsAt(long playlistId, int position) {
        // Waits up to 1000 ms for the next started intent; its action must be "play" and its
        // extras must carry the playlist id and the start position.
        Intent play = AppRunner.nextStartedActivity(1000);
        assertEquals("play", play.getAction());
        assertEquals(playlistId, play.getLongExtra("playlistId", 0));
        assertEquals(position, play.getIntExtra("playlistPosition", -1));
    }
}
