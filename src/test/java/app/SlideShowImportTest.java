/*
 * Robolectric tests drive the slideshow screen's image import from start to finish. setUp writes
 * three solid-colour PNGs and one non-image file into the cache and registers them as MediaStore
 * rows. Each test then opens the picker, checks grid cells, chooses a destination and waits for
 * the result toast. The checks then read the storage directory, where each imported copy is named
 * by the uppercase SHA-256 hex of its bytes, and the slideshow provider's tables.
 */
package app;

import static app.SlideShowListsTest.await;
import static app.SlideShowListsTest.color;
import static app.SlideShowListsTest.count;
import static app.SlideShowListsTest.dialog;
import static app.SlideShowListsTest.menuItem;
import static app.SlideShowListsTest.openSlideShow;
import static app.SlideShowListsTest.png;
import static app.SlideShowListsTest.popup;
import static app.SlideShowListsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.a4.multiclip.slideshow.ImageFileImporter;
import com.a4.multiclip.slideshow.SlideShowContentProviderUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Slideshow import: MediaStore images checked in the grid are copied under the app's
 * pictures folder by digest, with a thumbnail and a list entry each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideShowImportTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Directory the importer copies into, listed after each import to count stored files.
     */
    private File storage;
    /**
     * File contents indexed by grid position: red, green, blue, then bytes that do not decode as
     * an image.
     */
    private byte[][] files;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // External storage is reported as mounted before the storage directory is resolved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = ImageFileImporter.getDefaultStorageDirectory(context);
        files = new byte[][] {png(0xFFFF0000), png(0xFF00FF00), png(0xFF0000FF), "not an image".getBytes()};
        Map<String, Object>[] rows = new Map[files.length];
        for (int i = 0; i < files.length; i++) {
            File file = new File(context.getCacheDir(), "DCIM" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(files[i]);
            }
            rows[i] = new HashMap<>();
            // Ids are one-based, so the file at position i gets id i + 1, e.g. the blue file at
            // index 2 has id 3.
            rows[i].put("_id", i + 1L);
            rows[i].put("_data", file.getPath());
            rows[i].put("orientation", 0);
        }
        // These four rows are what the picker grid waits for in picker.
        MediaProvider.register(rows);
    }

    @Test
    public void importFromTheSlideShowScreenIntoANewList() throws Exception {
        FragmentActivity activity = openSlideShow();
        // The first import menu press opens the picker, and the second one below confirms the
        // checked cells.
        activity.onMenuItemSelected(0, menuItem(R.id.menu_import));
        GridView grid = picker(activity);
        // The cell shows the image file that MediaStore's thumbnail row names.
        assertEquals(0xFFFF0000, color((ImageView) grid.getChildAt(0).findViewById(R.id.imageView)));
        // Cells 0 and 2 are the red and blue images.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        activity.onMenuItemSelected(0, menuItem(R.id.menu_import));
        // No list exists yet, so the destination dialog asks for a new list name.
        AlertDialog name = dialog(activity, "destination");
        ((EditText) name.findViewById(R.id.playlist_name)).setText("Holiday");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-looper tasks one at a time until another dialog replaces the name dialog,
        // capped at 100 so a stalled import cannot hang the test.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == name; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // "1/2" shows the first of the two checked images while the import is still running.
        assertEquals("1/2", ((TextView) progress.findViewById(R.id.progressText)).getText().toString());
        awaitToast("2 images imported");
        assertFalse(progress.isShowing());
        // indexOfValue returns -1 when no position stays checked, so the grid selection was
        // cleared after the import.
        assertEquals(-1, grid.getCheckedItemPositions().indexOfValue(true));

        String[] names = storage.list();
        Arrays.sort(names);
        // Storage holds a .nomedia marker plus one copy per imported image. Both arrays are sorted
        // because list() gives no fixed order.
        String[] expected = {".nomedia", digest(files[0]), digest(files[2])};
        Arrays.sort(expected);
        assertEquals(Arrays.asList(expected), Arrays.asList(names));
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://org.sample.clipapp.sscp/thumbnails"),
                new String[] {"image_blob"}, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            Bitmap thumbnail = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
            // Thumbnails are stored as 144x144 bitmaps, whatever the source size.
            assertEquals(144, thumbnail.getWidth());
            assertEquals(144, thumbnail.getHeight());
        }
        assertEquals(2, count(context, "list_images_view", "list_id = (SELECT _id FROM image_lists WHERE name = 'Holiday')"));
    }

    @Test
    public void importIntoAListOrAChosenOneSkipsBrokenFilesAndKeepsOneCopy() throws Exception {
        // Two lists exist, so the later chooser offers exactly two entries.
        long a = SlideShowContentProviderUtil.createSlideShow(context, "A");
        long b = SlideShowContentProviderUtil.createSlideShow(context, "B");
        FragmentActivity activity = openSlideShow();
        final ListView lists = (ListView) activity.findViewById(R.id.listview);
        await("lists", () -> lists.getChildCount() == 2);
        // Importing from list A's popup fixes the destination, so no chooser appears.
        assertTrue(popup(lists.getChildAt(0), R.id.menu_import));
        GridView grid = picker(activity);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Cell 3 holds the non-image bytes, so only one of the two checked files is imported.
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        activity.onMenuItemSelected(0, menuItem(R.id.menu_import));
        awaitToast("1 image imported");
        assertEquals("1", value(context, "image_lists", a, "image_count"));
        // The .nomedia marker plus the red image's copy make 2 entries.
        assertEquals(2, storage.list().length);

        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.onMenuItemSelected(0, menuItem(R.id.menu_import));
        grid = picker(activity);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The red image is checked again, so its bytes are already stored.
        activity.onMenuItemSelected(0, menuItem(R.id.menu_import));
        ListView choices = dialog(activity, "destination").getListView();
        assertEquals(2, choices.getCount());
        // Position 1 in the chooser is list B, which the count check below confirms.
        choices.performItemClick(null, 1, 0);
        awaitToast("1 image imported");
        assertEquals("1", value(context, "image_lists", b, "image_count"));
        // Identical bytes reuse one images row with refcount 2, so storage still holds just 2
        // entries.
        assertEquals(1, count(context, "images", "refcount = 2"));
        assertEquals(2, storage.list().length);
    }

    /** The image picker's grid, once it shows the four MediaStore images. */
    private static GridView picker(FragmentActivity activity) {
        // Lets pending work run before the grid is looked up.
        AppRunner.idle(100);
        final GridView grid = (GridView) activity.findViewById(R.id.gridView);
        await("media grid", () -> grid.getChildCount() == 4);
        return grid;
    }

    private void awaitToast(String text) {
        // Clearing earlier toasts stops a previous message with the same text from ending the wait
        // at once.
        ShadowToast.reset();
        await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String digest(byte[] bytes) throws Exception {
        // BigInteger with signum 1 reads the digest as unsigned, and %064X pads to 64 uppercase
        // hex digits, so a digest that begins with a zero byte keeps its leading zeros.
        return String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }
}
