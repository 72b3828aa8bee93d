/*
 * Drives the bookmarks screen from a browser page that openBrowser opens. openBookmarks clicks the
 * titlebar button and builds the recorded activity, and row, titles and contextMenu read and click
 * rows after forcing a layout. The first test edits the list step by step, then checks it again
 * with the in-memory store dropped; the second first writes an entry without a uuid to
 * bookmarks.dat.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.a4.multiclip.SGApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * Bookmarks from the browser: the first run seeds the defaults, the current page is added, a
 * bookmark is edited, one deleted, one opened in the browser; the list outlives the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Test
    public void addEditDeleteOpenAndKeep() {
        MainActivity main = openBrowser("cats");
        // Captured to compare with the editor's prefilled location and with the new bookmark's
        // URL.
        String page = main.getWebView().getUrl();

        ActivityController<BookmarksActivity> first = openBookmarks(main);
        ListView list = first.get().getListView();
        // row 0 adds the current page; then the three defaults and the featured one
        assertEquals("[Add bookmark, Google, Google Images, "
                + "Portable Document Format - Wikipedia, the free encyclopedia, Example]", titles(list));

        // Row 0 opens the editor, prefilled with the current page.
        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page, ((EditText) editor.findViewById(R.id.bookmarks_editor_location)).getText().toString());
        ((EditText) editor.findViewById(R.id.bookmarks_editor_name)).setText("Cats");
        // Saved as Cats, which is added at the end of the list.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Row 1 is Google, which is renamed to Search next.
        contextMenu(list, 1, "Edit bookmark");
        editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(R.id.bookmarks_editor_name)).setText("Search");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
        assertEquals("Search", ((TwoLineListItem) row(list, 1)).getText1().getText().toString());

        // Row 2 is Google Images. Deleting it leaves Add, Search, the PDF page, Example and Cats,
        // so Cats moves to row 4.
        contextMenu(list, 2, "Delete bookmark");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
        assertEquals("[Add bookmark, Search, Portable Document Format - Wikipedia, the free encyclopedia, "
                + "Example, Cats]", titles(list));
        // Cats holds the page URL captured earlier.
        assertEquals(page, ((TwoLineListItem) row(list, 4)).getText2().getText().toString());

        // Open: the browser loads the bookmark
        list.performItemClick(row(list, 3), 3, list.getItemIdAtPosition(3));
        // The bookmarks screen answers with a result intent, which is handed to main as if that
        // screen had returned.
        Intent result = shadowOf(first.get()).getResultIntent();
        first.pause().stop().destroy();
        // first.get().getIntent() is used as the request intent that main started.
        shadowOf(main).receiveResult(first.get().getIntent(), shadowOf(first.get()).getResultCode(), result);
        assertEquals("http://example.com/", main.getWebView().getUrl());

        // A new process starts without the store in memory: it reads the saved list, and the
        // defaults and featured bookmarks are not added again.
        ((SGApplication) main.getApplication()).setBookmarkStore(null);
        // The same list as before, now read back from storage.
        ListView again = openBookmarks(main).get().getListView();
        assertEquals("[Add bookmark, Search, Portable Document Format - Wikipedia, the free encyclopedia, "
                + "Example, Cats]", titles(again));
    }

    @Test
    public void unreadableFileGivesTheDefaults() throws Exception {
        // Mode 0 is MODE_PRIVATE. The entry has no uuid, and the expected list shows the app
        // falling back to the defaults.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bookmarks.dat", 0)) {
            out.write("{\"data\": [{\"title\": \"no uuid\"}]}".getBytes("UTF-8"));
        }
        ListView list = openBookmarks(openBrowser("cats")).get().getListView();
        assertEquals("[Add bookmark, Google, Google Images, "
                + "Portable Document Format - Wikipedia, the free encyclopedia, Example]", titles(list));
    }

    /** Launches the app, types the words in the top screen's search box and presses search. */
    static MainActivity openBrowser(String words) {
        Activity top = AppRunner.launch();
        ((EditText) top.findViewById(R.id.searchText)).setText(words);
        // Presses search after filling the box; the 500 ms wait lets the page load before its URL
        // is read.
        top.findViewById(R.id.button_search).performClick();
        AppRunner.idle(500);
        // The top screen is itself the browser, so no new activity is followed.
        return (MainActivity) top;
    }

    private static ActivityController<BookmarksActivity> openBookmarks(MainActivity main) {
        main.findViewById(R.id.titlebarBookmarks).performClick();
        Intent intent = AppRunner.nextStartedActivity(2000);
        ActivityController<BookmarksActivity> controller =
                Robolectric.buildActivity(BookmarksActivity.class, intent).setup();
        // The list creates no child rows until it is measured and laid out, so row lookups would
        // otherwise find none.
        layout(controller.get().getListView());
        return controller;
    }

    /** Long-presses a row and picks the named item of the context menu that opens. */
    private static void contextMenu(ListView list, int position, String item) {
        // The context menu appears as an AlertDialog and is found as the latest one.
        row(list, position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Items are matched by their text, for example Edit bookmark.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(item)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private static View row(ListView list, int position) {
        layout(list);
        // Children are indexed from the first visible row. With a 2000 px tall list every row here
        // is visible, and a missing row fails assertNotNull.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull(row);
        return row;
    }

    private static void layout(View view) {
        // Fixed at 480x2000 px so that all rows fit on screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
    }

    private static String titles(ListView list) {
        StringBuilder sb = new StringBuilder("[");
        layout(list);
        for (int i = 0; i < list.getCount(); i++) {
            // Row 0 is the Add bookmark item, so the result always starts with it.
            sb.append(i == 0 ? "" : ", ").append(((TwoLineListItem) row(list, i)).getText1().getText());
        }
        return sb.append(']').toString();
    }
}
