/*
 * Builds slideshow lists from single-colour images through SlideShowContentProviderUtil, then
 * drives the slideshow screens. The checks cover the grid, the database rows and the files on
 * disk. The list and browse helpers create the data before the activity opens, then wait for the
 * index and the grid to fill rather than assuming they fill at once. Shared helpers from
 * SlideShowListsTest open the screen, make images, find dialogs and query tables. Native graphics
 * mode lets the tests read real pixel colours, and the play test advances the clock in steps to
 * check slide timing.
 */
package app;

import static app.SlideShowListsTest.await;
import static app.SlideShowListsTest.color;
import static app.SlideShowListsTest.count;
import static app.SlideShowListsTest.dialog;
import static app.SlideShowListsTest.image;
import static app.SlideShowListsTest.menuItem;
import static app.SlideShowListsTest.name;
import static app.SlideShowListsTest.openSlideShow;
import static app.SlideShowListsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.a4.multiclip.slideshow.ImageFileImporter;
import com.a4.multiclip.slideshow.SlideShowContentProviderUtil;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Browsing a slideshow list: its image grid, multi-edit remove / move / copy, and
 * playing it from a tapped image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideShowBrowseTest {

    /**
     * Opaque ARGB colours. Each image is one colour, so reading a single pixel identifies which
     * image is shown.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;

    /**
     * The Robolectric application serves as context for the provider calls and the storage
     * directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates a named list and adds one new image per colour, one call each, so the list order
     * follows the arguments. Returns the new list's id.
     */
    private long list(String name, int... colors) throws Exception {
        long id = SlideShowContentProviderUtil.createSlideShow(context, name);
        for (int color : colors) {
            SlideShowContentProviderUtil.addListImage(context, id, new long[] {image(context, color)});
        }
        return id;
    }

    /** Opens the slideshow index, taps the first list and waits for its grid of n images. */
    private GridView browse(FragmentActivity activity, int n) {
        final ListView lists = (ListView) activity.findViewById(R.id.listview);
        // The index fills after the activity opens, so the test waits for a first row before
        // clicking it with its real view and id.
        await("lists", () -> lists.getChildCount() > 0);
        lists.performItemClick(lists.getChildAt(0), 0, lists.getItemIdAtPosition(0));
        return grid(activity, n);
    }

    private static GridView grid(FragmentActivity activity, int n) {
        // Idles first so a pending screen change has run before the grid is looked up.
        AppRunner.idle(100);
        final GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Waits for both the adapter count and the laid-out children, so children can be clicked
        // and read right away.
        await(n + " images", () -> grid.getCount() == n && grid.getChildCount() == n);
        return grid;
    }

    @Test
    public void gridThenMoveAndRemoveSelected() throws Exception {
        long a = list("A", RED, GREEN, BLUE);
        long b = list("B");
        FragmentActivity activity = openSlideShow();
        GridView grid = browse(activity, 3);
        // The third thumbnail is blue, the third colour added, which shows that the grid keeps the
        // list's order.
        assertEquals("thumbnail", BLUE, color((ImageView) grid.getChildAt(2).findViewById(R.id.imageView)));

        activity.onMenuItemSelected(0, menuItem(R.id.menu_multi_edit_mode));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        activity.onMenuItemSelected(0, menuItem(R.id.menu_move));
        // Row 0 of the destination dialog is B, the only other list. After the move A holds two
        // images.
        dialog(activity, "destination").getListView().performItemClick(null, 0, 0);
        grid(activity, 2);
        // image_count is read from each list's row in image_lists, so the stored counts must
        // follow the move.
        assertEquals("2", value(context, "image_lists", a, "image_count"));
        assertEquals("1", value(context, "image_lists", b, "image_count"));

        activity.onMenuItemSelected(0, menuItem(R.id.menu_select_all));
        activity.onMenuItemSelected(0, menuItem(R.id.menu_remove));
        dialog(activity, "confirm").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        grid(activity, 0);
        File storage = ImageFileImporter.getDefaultStorageDirectory(context);
        // ImageGC deletes removed images' files later, so the test waits for that. The moved
        // image's file stays because B still holds it.
        await("ImageGC deletes the removed images' files", () -> !new File(storage, "ff").exists());
        assertTrue("moved, so kept", new File(storage, "ff0000").exists());
        assertEquals("1", value(context, "image_lists", b, "image_count"));
    }

    @Test
    public void copyToANewListFromTheDestinationDialogOrMoveWhenNoOtherListExists() throws Exception {
        list("A", RED, GREEN);
        FragmentActivity activity = openSlideShow();
        GridView grid = browse(activity, 2);
        activity.onMenuItemSelected(0, menuItem(R.id.menu_multi_edit_mode));
        // Selects the second image: position 1, passed id 0.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        activity.onMenuItemSelected(0, menuItem(R.id.menu_move));
        // With A the only list, a new list B is named in the destination dialog through the shared
        // name helper, and the image moves there.
        name(dialog(activity, "destination"), "B");
        grid(activity, 1);
        // Counts through list_images_view that the image with that digest now belongs to the list
        // named B.
        assertEquals(1, count(context, "list_images_view", "image_id = (SELECT _id FROM images WHERE digest = 'ff00')"
                + " AND list_id = (SELECT _id FROM image_lists WHERE name = 'B')"));

        activity.onMenuItemSelected(0, menuItem(R.id.menu_select_all));
        activity.onMenuItemSelected(0, menuItem(R.id.menu_copy));
        // The negative button of the destination dialog leads to a naming dialog, where the new
        // list C is created for the copy.
        dialog(activity, "destination").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        name(dialog(activity, "playlist"), "C");
        assertEquals("Image copied", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(context, "list_images_view", "image_id = (SELECT _id FROM images WHERE digest = 'ff0000')"
                + " AND list_id = (SELECT _id FROM image_lists WHERE name = 'C')"));
        // The copied image's refcount is 2, one per list holding it. The grid keeps its one image,
        // since copying leaves the source in place.
        assertEquals(1, count(context, "images", "digest = 'ff0000' AND refcount = 2"));
        assertEquals(1, grid.getCount());
    }

    @Test
    public void playFromTheTappedImageAdvancesByItselfUntilTapped() throws Exception {
        list("A", RED, GREEN, BLUE);
        FragmentActivity activity = openSlideShow();
        GridView grid = browse(activity, 3);
        // Tapping the second image starts the show at it rather than at the first.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        // The pager appears when playback starts and gets its adapter afterwards, so the test
        // waits for both.
        await("playing", () -> activity.findViewById(R.id.pager) != null
                && ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertFalse(((AppCompatActivity) activity).getSupportActionBar().isShowing());
        assertEquals(GREEN, shown(pager));
        // The first slide stays 5 s, so 4900 ms keeps it and 200 ms more (5100 ms in all) moves
        // on. Later slides stay 3 s, checked at 2800 and then 3000 ms, and the show wraps from the
        // last image to the first.
        AppRunner.idle(4900);
        assertEquals(GREEN, shown(pager));
        AppRunner.idle(200);
        assertEquals("after 5 s", BLUE, shown(pager));
        AppRunner.idle(2800);
        assertEquals(BLUE, shown(pager));
        AppRunner.idle(200);
        assertEquals("then after 3 s, round to the first", RED, shown(pager));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, which pauses the show. Ten more
        // seconds leave the same image.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        AppRunner.idle(10000);
        assertEquals("paused", RED, shown(pager));
        // Leaving the screen and coming back starts the show again, 5 s on.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppRunner.idle(5200);
        assertEquals("resumed", GREEN, shown(pager));
    }

    /** The colour of the image on the pager's current page, once loaded. */
    private static int shown(ViewPager pager) {
        // For a fragment-based adapter, instantiateItem at the current position returns the page
        // fragment already made for it.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        ImageView image = (ImageView) page.getView().findViewById(R.id.imageView);
        // The image loads asynchronously, so this idles up to 1000 times until a drawable is set.
        // The top-left pixel then gives its colour.
        for (int i = 0; i < 1000 && image.getDrawable() == null; i++) {
            AppRunner.idle(0);
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }
}
