/*
 * Drives the browser fragment under Robolectric, where the WebView loads nothing, so the test
 * pushes history entries and runs client callbacks itself. openBrowser reaches the browser by
 * searching from the top screen, and goTo enters an address through the options menu's dialog. The
 * first test walks through loading pages, the scheme filter, unwinding the back stack and the
 * locked-mode block dialogs. The second checks Blocker's host matching directly. Both helpers idle
 * the looper after acting so that fragment transactions and dialogs have settled before the
 * checks, and LinksTest reuses them.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.a4.multiclip.Blocker;
import com.a4.multiclip.MainFragment;
import com.a4.multiclip.TopFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The in-app browser (MainFragment). Robolectric's WebView loads nothing: the test plays
 * the device's part, recording each loaded page in the history and running the client's
 * callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Loopback addresses on both allowed schemes, so each passes the filter; no server is needed
     * because nothing is fetched.
     */
    private static final String PAGE1 = "http://127.0.0.1/one.html";
    private static final String PAGE2 = "https://127.0.0.1/two.html";

    @Test
    public void loadsGoesToAddressesGoesBackAndBlocksVideoSitesWhileLocked() {
        MainActivity top = (MainActivity) AppRunner.launch();
        WebView web = top.getWebView();
        // The shadow is the handle through which the test plays the device: it records history and
        // triggers the WebViewClient's callbacks.
        ShadowWebView device = shadowOf(web);
        openBrowser(top, "cats");
        String start = web.getUrl();
        // The start page goes into the history first, so that after PAGE1 and PAGE2 three back
        // presses exhaust it and the last one leaves the browser.
        device.pushEntryToHistory(start);
        device.performSuccessfulPageLoadClientCallbacks();

        goTo(top, PAGE1);
        assertEquals(PAGE1, web.getUrl());
        device.pushEntryToHistory(PAGE1);
        assertEquals(View.GONE, top.findViewById(R.id.webviewProgressBar).getVisibility());
        // Only http and https addresses are opened.
        goTo(top, "ftp://127.0.0.1/file.txt");
        goTo(top, "file:///sdcard/a.html");
        goTo(top, "javascript:alert(1)");
        // Had any of the ftp, file or javascript addresses reached loadUrl, it would be the last
        // loaded URL; PAGE1 shows all three were turned away.
        assertEquals(PAGE1, device.getLastLoadedUrl());
        goTo(top, PAGE2);
        device.pushEntryToHistory(PAGE2);

        // Back walks the pushed history from PAGE2 to PAGE1 and then to the start page; with no
        // entry left, the third press pops the browser fragment.
        top.onBackPressed();
        assertEquals(PAGE1, web.getUrl());
        top.onBackPressed();
        assertEquals(start, web.getUrl());
        top.onBackPressed();
        // Idling lets the fragment transaction commit before the container is checked.
        AppRunner.idle(100);
        assertTrue(currentFragment(top) instanceof TopFragment);

        // Locked, block variation 1: a link to a video site is not followed; the block dialog shows.
        openBrowser(top, "dogs");
        // Blocking of followed links happens in shouldOverrideUrlLoading: false lets the WebView
        // load the page, and true means the app took over, here by showing the block dialog.
        WebViewClient client = device.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, PAGE1));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.youtube.com/watch?v=abcdefghijk"));
        assertDialogSays(R.string.this_site_is_unsupported);
        // A video site's page typed in: its Download button is refused too.
        goTo(top, "http://m.youtube.com/watch?v=abcdefghijk");
        top.findViewById(R.id.titlebarDownload).performClick();
        assertDialogSays(R.string.this_file_type_is_unsupported);

        // The title bar's top button returns to TopFragment in one step, without walking the
        // history.
        top.findViewById(R.id.titlebarTop).performClick();
        AppRunner.idle(100);
        assertTrue(currentFragment(top) instanceof TopFragment);
    }

    @Test
    public void blockerMatchesTheVideoSitesAndTheirSubdomainsOnlyOverHttp() {
        // Blocker is built from the application context alone. The cases show that whole host
        // labels must match: a subdomain matches, while a host that only contains a blocked name
        // or starts with one does not. Schemes other than http and https, and a URL without a
        // host, never match.
        Blocker blocker = new Blocker(RuntimeEnvironment.getApplication());
        assertTrue(blocker.matches("https://vimeo.com/123"));
        assertTrue(blocker.matches("http://video.fc2.com/a"));
        assertFalse(blocker.matches("http://notyoutube.com/watch?v=abcdefghijk"));
        assertFalse(blocker.matches("http://youtube.com.example.org/"));
        assertFalse(blocker.matches("ftp://youtube.com/a"));
        assertFalse(blocker.matches("http:///nohost"));
    }

    /**
     * The assertion makes every caller stop right away if the search did not switch the container
     * to the browser.
     */
    static void openBrowser(MainActivity top, String words) {
        ((EditText) top.findViewById(R.id.searchText)).setText(words);
        top.findViewById(R.id.button_search).performClick();
        AppRunner.idle(100);
        assertTrue(currentFragment(top) instanceof MainFragment);
    }

    /** Picks "go to" in the activity's options menu, types the address and presses OK. */
    static void goTo(MainActivity top, String url) {
        Menu menu = ((Toolbar) top.findViewById(R.id.toolbar_ab)).getMenu();
        // The menu is prepared before the item is looked up, as a device does before showing it,
        // so that findItem can find MENU_GOTO.
        top.onPrepareOptionsMenu(menu);
        top.onOptionsItemSelected(menu.findItem(MainFragment.MENU_GOTO));
        // The go-to dialog is taken to be the newest alert dialog; the address goes into its
        // R.id.url field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the browser load the address, or reject it, before the caller checks.
        AppRunner.idle(100);
    }

    /**
     * getLatestDialog returns the newest dialog of any kind, even one already dismissed.
     */
    private static void assertDialogSays(int message) {
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                shadowOf((AlertDialog) dialog).getMessage().toString());
        // Dismissing matters because a later call would find this same dialog again if no new one
        // opened; it now fails on isShowing instead of passing on an old message.
        dialog.dismiss();
    }

    /**
     * The fragment in the container tells which screen the activity is showing.
     */
    private static Object currentFragment(MainActivity top) {
        return top.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
