/*
 * Two Robolectric tests list the device's videos from a MediaProvider filled with rows that media
 * builds, play one, and import selected ones into a playlist. media also writes each file and
 * registers its size, length and a frame with ShadowMediaMetadataRetriever, so what the app's
 * retriever reads agrees with the row. Row helpers such as tap, rows and column come from
 * PlaylistTest, and selectionMode fetches the fragment's action mode so its import item can be
 * run. The second test starts the import from a playlist row and cancels it midway.
 */
package app;

import static app.PlaylistTest.clickPopupItem;
import static app.PlaylistTest.column;
import static app.PlaylistTest.confirm;
import static app.PlaylistTest.openPlaylists;
import static app.PlaylistTest.rowView;
import static app.PlaylistTest.rows;
import static app.PlaylistTest.settle;
import static app.PlaylistTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's videos (MediaStore), from the top screen's importer button and from
 * a playlist row's "import".
 */
@RunWith(RobolectricTestRunner.class)
public class VideoImportTest {

    @Test
    public void listPlayAndImportIntoNewPlaylist() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        MediaProvider.register(media(ctx, 1, "Beach"), media(ctx, 2, "City"), media(ctx, 3, "Dog"));
        Activity top = AppRunner.launch();
        // The toolbar's videosOnDevice button starts the device-video screen, which
        // AppRunner.follow returns, waiting up to 5000.
        top.findViewById(R.id.toolbar_container).findViewById(R.id.videosOnDevice).performClick();
        FragmentActivity screen = (FragmentActivity) AppRunner.follow(top, 5000);
        settle();
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // Each row comes from media. For City, id 2 gives "by City", 2000 bytes shown as 2.0 KB, a
        // height of 48 shown as (48p) and 120000 ms shown as 02:00.
        assertEquals("[Beach by Beach 1.0 KB (48p) 01:00, City by City 2.0 KB (48p) 02:00, Dog by Dog 3.0 KB (48p) 03:00]",
                rows(list, R.id.text_video_title, R.id.text_author_name, R.id.text_cache_size, R.id.text_duration).toString());

        // A tap on the second row plays it: a VIEW intent on the City file's URI, typed video/mp4.
        tap(list, 1);
        Intent view = AppRunner.nextStartedActivity(1000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(ctx.getFilesDir(), "City.mp4")), view.getData());
        assertEquals("video/mp4", view.getType());

        // Once selection mode is on, rows 0 and 2 (Beach and Dog) are tapped and the mode's import
        // item is run.
        screen.findViewById(R.id.enterSelectionModeButton).performClick();
        ActionMode mode = selectionMode(screen);
        tap(list, 0);
        tap(list, 2);
        mode.getMenu().performIdentifierAction(R.id.menu_import, 0);
        AppRunner.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        confirm(R.id.playlist_name, "Imports");
        // By the time confirm returns the import has run through: the progress dialog reads 2/2
        // and is already dismissed, and the toast counts 2.
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("2/2", ((TextView) progress.findViewById(R.id.progressText)).getText().toString());
        assertFalse(progress.isShowing());
        assertEquals("2 videos imported", ShadowToast.getTextOfLatestToast());
        assertEquals("[Beach, Dog]", column(ctx, "playlists_members", "video_cache_title").toString());
        assertEquals("[Imports, Imports]", column(ctx, "playlists_members", "playlist_name").toString());
        // Sizes are id × 1000 bytes and durations id × 60000 ms stored in seconds, so ids 1 and 3
        // give 1000 and 3000, then 60 and 180.
        assertEquals("[1000, 3000]", column(ctx, "video_caches", "filesize").toString());
        assertEquals("[60, 180]", column(ctx, "video_caches", "video_duration").toString());
        for (String thumbnail : column(ctx, "video_caches", "thumbnail_uri")) {
            assertTrue(thumbnail, thumbnail.startsWith("x-thumbnail:///") && thumbnail.length() > 40); // the frame
        }
    }

    @Test
    public void importFromPlaylistRowGoesThereAndCancelStops() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        MediaProvider.register(media(ctx, 1, "Beach"), media(ctx, 2, "City"));
        Activity top = AppRunner.launch();
        FragmentActivity screen = (FragmentActivity) openPlaylists(top);
        ListView playlists = (ListView) screen.findViewById(R.id.listview);
        // Import from the first playlist row's menu opens the same device-video list bound to that
        // playlist, Default, so no name is asked for.
        rowView(playlists, 0).findViewById(R.id.button_menu).performClick();
        clickPopupItem(R.id.menu_import);
        settle();
        // The list view is looked up again after settle, since the screen now shows the video list
        // under the same id.
        ListView list = (ListView) screen.findViewById(R.id.listview);
        tap(list, 0);
        assertEquals(Intent.ACTION_VIEW, AppRunner.nextStartedActivity(1000).getAction());

        screen.findViewById(R.id.enterSelectionModeButton).performClick();
        ActionMode mode = selectionMode(screen);
        tap(list, 0);
        tap(list, 1);
        mode.getMenu().performIdentifierAction(R.id.menu_import, 0);
        // The progress dialog is read right after the import starts, and its title shows Beach,
        // the first video.
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Beach", ((TextView) progress.findViewById(R.id.title)).getText().toString());
        // Cancelling during Beach leaves Beach imported into Default and stops before City.
        progress.findViewById(R.id.cancelButton).performClick();
        assertFalse(progress.isShowing());
        settle();

        assertEquals("[Beach]", column(ctx, "playlists_members", "video_cache_title").toString());
        assertEquals("[Default]", column(ctx, "playlists_members", "playlist_name").toString());
    }

    /**
     * Reads the fragment's private currentActionMode field by reflection, so renaming that field
     * breaks these tests only when they run.
     */
    private static ActionMode selectionMode(FragmentActivity screen) {
        return ReflectionHelpers.getField(
                screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer), "currentActionMode");
    }

    /**
     * A MediaStore row for a small file; the host's media retriever gets the file's size, length
     * and a frame, as a device would decode them from the video.
     */
    private static Map<String, Object> media(Context ctx, int id, String title) throws IOException {
        // The file lives in filesDir under the title, the path the play intent's URI is checked
        // against.
        File file = new File(ctx.getFilesDir(), title + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // id × 1000 zero bytes, so ids 1 to 3 give 1000, 2000 and 3000 bytes, shown as 1.0 to
            // 3.0 KB.
            out.write(new byte[id * 1000]);
        }
        String path = file.getAbsolutePath();
        // The 64 by 48 size gives the (48p) in each row and matches the resolution column of the
        // row.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + id * 60000);
        // The frame sits at half the duration in microseconds, 60000000 for id 2. The long factor
        // keeps id × 60000 × 1000 from overflowing int, which it would from id 36.
        ShadowMediaMetadataRetriever.addFrame(path, id * 60000 * 1000L / 2,
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The row's _size and duration repeat the file length and the registered metadata, so the
        // list and the retriever agree.
        Map<String, Object> row = new HashMap<>();
        row.put("_id", id);
        row.put("_data", path);
        row.put("mime_type", "video/mp4");
        row.put("title", title);
        row.put("artist", "by " + title);
        row.put("duration", id * 60000);
        row.put("_size", id * 1000);
        row.put("resolution", "64x48");
        return row;
    }
}
