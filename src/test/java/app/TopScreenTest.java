/*
 * Launches the app and presses each toolbar button on the top screen, checking which activity each
 * one starts. It then runs a search and checks the URL loaded into the web view. assertOpens shows
 * each started screen and idles before the next button is pressed. The search URL is compared with
 * the app's own query builder and, while locked, checked for the parameters it must carry.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import app.playlist.activity.PlaylistActivity;

import com.a4.multiclip.MainFragment;
import com.a4.multiclip.SGApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The top screen's search box and toolbar buttons. */
@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {

    @Test
    public void buttonsOpenTheirScreensAndSearchOpensTheBrowserOnTheBuiltUrl() {
        MainActivity top = (MainActivity) AppRunner.launch();
        View root = top.getWindow().getDecorView();
        View toolbar = root.findViewById(R.id.toolbar_container);

        assertOpens(PlaylistActivity.class, toolbar.findViewById(R.id.playlist));
        assertOpens(DownloadActivity.class, toolbar.findViewById(R.id.titlebarHistory));
        // Locked, the settings button is hidden; its handler, what the unlocked button runs, opens
        // the settings.
        View settings = toolbar.findViewById(R.id.titlebarSettings);
        // While locked the button is gone, yet performClick still runs its click handler.
        assertEquals(View.GONE, settings.getVisibility());
        settings.performClick();
        assertEquals(SettingActivity.class.getName(),
                AppRunner.nextStartedActivity(1000).getComponent().getClassName());
        MediaProvider.register();
        assertOpens(VideoImportActivity.class, toolbar.findViewById(R.id.videosOnDevice));
        assertOpens(SlideShowActivity.class, toolbar.findViewById(R.id.slideShow));
        View share = toolbar.findViewById(R.id.titlebarShare);
        assertTrue(share.isShown());
        share.performClick();
        // Share shows an alert dialog instead of starting an activity; the dialog is dismissed
        // before the search.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) root.findViewById(R.id.searchText)).setText("cats dogs");
        root.findViewById(R.id.button_search).performClick();
        // Lets the search swap in the fragment and load the URL.
        AppRunner.idle(100);

        assertTrue(top.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MainFragment);
        String loaded = shadowOf(top.getWebView()).getLastLoadedUrl();
        SGApplication app = (SGApplication) RuntimeEnvironment.getApplication();
        // The loaded URL must equal what the app's builder makes from the same text.
        assertEquals(app.newSearchQueryUriBuilder().query("cats dogs").build().toString(), loaded);
        // Locked: web scope (no tbm) and the video site left out of the results.
        Uri uri = Uri.parse(loaded);
        assertEquals("www.google.com", uri.getHost());
        // The query is the typed text with the video site excluded.
        assertEquals("cats dogs -site:www.youtube.com", uri.getQueryParameter("q"));
        assertNull(uri.getQueryParameter("tbm"));
    }

    private static void assertOpens(Class<?> screen, View button) {
        // isShown requires the button and all its parents to be visible.
        assertTrue(button.isShown());
        button.performClick();
        Intent intent = AppRunner.nextStartedActivity(1000);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The started intent is shown through AppRunner and idled, so each screen is actually
        // opened and not only requested.
        AppRunner.show(intent);
        AppRunner.idle(200);
    }
}
