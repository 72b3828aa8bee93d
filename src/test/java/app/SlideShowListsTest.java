/*
 * Covers the slideshow index screen and the provider rules under it, and holds static helpers that
 * the import tests reuse. The UI tests start the app through AppRunner, open the slideshow screen
 * and drive menus, popups and dialogs. They wait on the main looper with await because loads and
 * writes finish later. The provider tests call SlideShowContentProviderUtil directly and read
 * results back through value and count. image writes a file and an images row the way an import
 * leaves them, so the count, thumbnail, refcount and ImageGC rules can be checked without the
 * picker.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.a4.multiclip.slideshow.ImageFileImporter;
import com.a4.multiclip.slideshow.ImageGC;
import com.a4.multiclip.slideshow.SlideShowContentProviderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Slideshow lists: the index screen's create, rename and delete, and the provider's
 * cascade, refcount and count triggers that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideShowListsTest {

    @Test
    public void createRenameAndDeleteFromTheIndex() throws Exception {
        FragmentActivity activity = openSlideShow();
        // The add menu shows a naming dialog tagged "slideshow"; name fills it in and confirms it.
        activity.onMenuItemSelected(0, menuItem(R.id.menu_add));
        name(dialog(activity, "slideshow"), "Trip");
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        // The list loads asynchronously, so the row is awaited before its views are read.
        await("created", () -> list.getChildCount() == 1);
        assertEquals("0 images", text(list.getChildAt(0), R.id.text_video_count));
        // When play is absent, popup returns false without clicking and leaves the popup open,
        // hence the dismiss below.
        assertFalse("an empty list can't play", popup(list.getChildAt(0), R.id.menu_play));
        dismissPopup();

        Context context = RuntimeEnvironment.getApplication();
        // Stored on disk as "ff0000", a name taken from the colour's lower 24 bits.
        long red = image(context, 0xFFFF0000);
        // Adds both images to the only row's list; the row's count then updates from the provider,
        // so it is awaited.
        SlideShowContentProviderUtil.addListImage(context, list.getItemIdAtPosition(0),
                new long[] {red, image(context, 0xFF0000FF)});
        await("counted", () -> text(list.getChildAt(0), R.id.text_video_count).equals("2 images"));
        assertEquals("Trip", text(list.getChildAt(0), R.id.text_title));
        final ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.image_thumbnail);
        // The row's thumbnail is the first image added, read from its top-left pixel.
        assertEquals("the first image's thumbnail", 0xFFFF0000, color(thumbnail));

        assertTrue(popup(list.getChildAt(0), R.id.menu_rename));
        AlertDialog rename = dialog(activity, "slideshow");
        // The rename dialog reuses the same tag and starts filled with the current title.
        assertEquals("Trip", ((EditText) rename.findViewById(R.id.playlist_name)).getText().toString());
        name(rename, "Beach");
        await("renamed", () -> text(list.getChildAt(0), R.id.text_title).equals("Beach"));

        assertTrue(popup(list.getChildAt(0), R.id.menu_remove));
        // Removing a list asks for confirmation in a dialog tagged "confirm".
        dialog(activity, "confirm").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("deleted", () -> list.getCount() == 0);
        assertEquals("List deleted", ShadowToast.getTextOfLatestToast());
        final File file = new File(ImageFileImporter.getDefaultStorageDirectory(context), "ff0000");
        // Once the list is gone the first image has no reference left, so ImageGC removes its
        // file; this happens later, so it is awaited.
        await("ImageGC deletes the unreferenced image's file", () -> !file.exists());
        // The rows go with the file, so no images or thumbnails remain.
        assertEquals(0, count(context, "images", null));
        assertEquals(0, count(context, "thumbnails", null));
    }

    @Test
    public void recreatedScreenKeepsOneIndex() {
        Activity top = AppRunner.launch();
        top.findViewById(R.id.toolbar_container).findViewById(R.id.slideShow).performClick();
        // The intent is captured and reused to build two activities, the second restored from the
        // first one's saved state.
        Intent open = AppRunner.nextStartedActivity(5000);
        Bundle state = new Bundle();
        // Runs a full lifecycle up to destroy, so the state bundle holds what the screen saves.
        Robolectric.buildActivity(SlideShowActivity.class, open).setup().saveInstanceState(state).pause().stop().destroy();
        FragmentActivity rotated = Robolectric.buildActivity(SlideShowActivity.class, open).setup(state).get();
        AppRunner.idle(300);
        // Restoring must not add a second index on top of the restored one: the container has one
        // child.
        assertEquals(1, ((ViewGroup) rotated.findViewById(R.id.fragmentContainer)).getChildCount());
    }

    @Test
    public void triggersFollowMovesAndGcKeepsReferencedImages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long a = SlideShowContentProviderUtil.createSlideShow(context, "A");
        long b = SlideShowContentProviderUtil.createSlideShow(context, "B");
        long red = image(context, 0xFFFF0000);
        long blue = image(context, 0xFF0000FF);
        // items holds the list_images ids, one per added image and in order, so items[0] is red's
        // entry in A.
        long[] items = SlideShowContentProviderUtil.addListImage(context, a, new long[] {red, blue});
        SlideShowContentProviderUtil.addListImage(context, b, new long[] {red});
        // A list's thumbnail is its first image.
        assertEquals(String.valueOf(red), value(context, "image_lists", a, "thumbnail_image_id"));

        // Moving red's entry from A to B leaves A with blue and gives B red twice; A's thumbnail
        // follows to blue.
        assertTrue(SlideShowContentProviderUtil.moveListItem(context, a, b, new long[] {items[0]}));
        assertEquals("1", value(context, "image_lists", a, "image_count"));
        assertEquals("2", value(context, "image_lists", b, "image_count"));
        assertEquals(String.valueOf(blue), value(context, "image_lists", a, "thumbnail_image_id"));
        // Red stays at 2 because the moved entry still references it; blue's single entry is still
        // in A.
        assertEquals("2", value(context, "images", red, "refcount"));
        assertEquals("1", value(context, "images", blue, "refcount"));

        assertTrue(SlideShowContentProviderUtil.deleteSlideShow(context, new long[] {a}));
        // Deleting A removes its entries too, which drops blue's refcount to 0.
        assertEquals(0, count(context, "list_images", "list_id = " + a));
        assertEquals("0", value(context, "images", blue, "refcount"));
        // ImageGC removes only images whose refcount is 0: red, still referenced by B, keeps its
        // file, while blue loses its row, its thumbnail and its file.
        assertTrue(ImageGC.sharedInstance().run(context));
        File dir = ImageFileImporter.getDefaultStorageDirectory(context);
        assertTrue("still in B", new File(dir, "ff0000").exists());
        assertEquals(0, count(context, "images", "_id = " + blue));
        assertEquals(0, count(context, "thumbnails", "image_id = " + blue));
        // Blue's file is named "ff" because Integer.toHexString drops the leading zeros of
        // 0x0000FF.
        assertFalse(new File(dir, "ff").exists());
    }

    // Helpers shared by the slideshow tests.

    /** Launches the app and clicks the slideshow button of the top screen's toolbar. */
    static FragmentActivity openSlideShow() {
        Activity top = AppRunner.launch();
        top.findViewById(R.id.toolbar_container).findViewById(R.id.slideShow).performClick();
        FragmentActivity activity = (FragmentActivity) AppRunner.follow(top, 5000);
        // Idles so the new screen's pending work runs before the activity is returned.
        AppRunner.idle(300);
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds of its clock. */
    static void await(String what, BooleanSupplier condition) {
        // The condition is checked before each step, so one that already holds returns at once;
        // there are at most 1000 steps of 10.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            AppRunner.idle(10);
        }
        // Checked once more, so a timeout fails with the given label as its message.
        assertTrue(what, condition.getAsBoolean());
    }

    /** The colour of the image that the view shows, once it shows one. */
    static int color(final ImageView view) {
        // Loading may set no drawable or a non-bitmap one first, so the helper waits for a
        // BitmapDrawable that has a bitmap.
        await("image shown", () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    static MenuItem menuItem(int id) {
        // Carries only the id, which is all the onMenuItemSelected calls in these tests pass on.
        return new org.robolectric.fakes.RoboMenuItem(id);
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        // A DialogFragment is shown after its transaction runs, so the looper is idled before the
        // lookup by tag; a missing tag gives null and getDialog then throws NullPointerException.
        AppRunner.idle(100);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void name(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the work started by the confirm runs before the caller continues.
        AppRunner.idle(200);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the row's popup menu and clicks the item; false when the menu has no such item. */
    static boolean popup(View row, int itemId) {
        row.findViewById(R.id.button_menu).performClick();
        // The ids come from the popup just opened; an absent item leaves that popup open for the
        // caller to dismiss.
        if (!PlaylistTest.popupItemIds().contains(itemId)) {
            return false;
        }
        PlaylistTest.clickPopupItem(itemId);
        return true;
    }

    static void dismissPopup() {
        // Closes the newest popup window, the one popup leaves open when it returns false.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
    }

    /** A 300x200 PNG of one colour. */
    static byte[] png(int color) {
        // ARGB_8888 keeps the full colour for eraseColor; the size matches the 300 and 200 that
        // image passes to createImage.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An imported image as the importer leaves it: its file, its row and its thumbnail. */
    static long image(Context context, int color) throws IOException {
        // Only the RGB bits name the file: 0xFFFF0000 gives "ff0000".
        String name = Integer.toHexString(color & 0xFFFFFF);
        File dir = ImageFileImporter.getDefaultStorageDirectory(context);
        // The storage folder may not exist yet in a fresh test.
        dir.mkdirs();
        byte[] png = png(color);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(png);
        }
        // The row is created only after the file is written, so the file is on disk whenever the
        // row exists.
        return SlideShowContentProviderUtil.createImage(context, name, name, png.length, 300, 200, png);
    }

    static String value(Context context, String table, long id, String column) {
        // Reads one column of the row at table/id; the value comes back as a string, so numbers
        // are compared as text.
        try (Cursor c = context.getContentResolver().query(
                android.net.Uri.parse("content://org.sample.clipapp.sscp/" + table + "/" + id), new String[] {column}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    static int count(Context context, String table, String selection) {
        // Queries the whole table with the given filter; a null selection counts every row.
        try (Cursor c = context.getContentResolver().query(
                android.net.Uri.parse("content://org.sample.clipapp.sscp/" + table), null, selection, null, null)) {
            return c.getCount();
        }
    }
}
