/*
 * Checks the clipbox flavour end to end by swapping the AppFeatures singleton before launch, so
 * that every screen built afterwards reads the clipbox type. The test walks from the top list to
 * the second screen. It then feeds a download straight into the default DownloadManager and reads
 * it back from the history list. Finally it drives the browser and address entries, judging each
 * result by the fragment in the fragment container and the URL the web view holds.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.a4.multiclip.AppFeatures;
import com.a4.multiclip.MainFragment;
import com.a4.multiclip.SGApplication;
import com.a4.multiclip.clipbox.ClipboxSecondScreenFragment;
import com.a4.multiclip.download.Download;
import com.a4.multiclip.download.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The clipbox variant (appfeatures_app_type "clipbox"), switched on through the app's own
 * configuration entry point, AppFeatures: its top screen leads to the second screen, whose
 * browser and address entries open the browser and whose history list shows the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {

    @Test
    public void clipboxSecondScreen() {
        SGApplication app = (SGApplication) RuntimeEnvironment.getApplication();
        final AppFeatures standard = AppFeatures.getInstance();
        // Guards the premise: the default configuration is the standard type, so any clipbox
        // behaviour below comes from the override.
        assertEquals(SGApplication.ApplicationType.Standard, standard.getApplicationType());
        // The replacement delegates the advertisement decision to the standard instance by method
        // reference and changes only the application type.
        AppFeatures.setInstance(new AppFeatures(app, standard::isAdvertisementEnabled) {
            @Override
            public SGApplication.ApplicationType getApplicationType() {
                return SGApplication.ApplicationType.Clipbox;
            }
        });
        MainActivity main = (MainActivity) AppRunner.launch();

        ListView top = (ListView) main.findViewById(R.id.listView);
        assertEquals("Search", top.getItemAtPosition(4).toString());
        // Row 4 is the search row in this configuration. The click passes position 4 and id 4,
        // with no view.
        top.performItemClick(null, 4, 4);
        // Idles 500 ms so the fragment transaction and its view creation have run before the
        // container is read.
        AppRunner.idle(500);
        ClipboxSecondScreenFragment second = (ClipboxSecondScreenFragment) current(main);
        ListView entries = (ListView) second.getView().findViewById(R.id.listView);
        assertEquals("Browser", entries.getItemAtPosition(0).toString());
        assertEquals("Open address", entries.getItemAtPosition(1).toString());

        // history list: a download that the clipbox browser hands to the manager shows up
        ListView history = (ListView) second.getView().findViewById(android.R.id.list);
        // The download is handed to the manager directly, with a null last argument. After idling,
        // the history adapter is expected to show it.
        DownloadManager.getDefaultManager().manageDownload(
                new Download(Uri.parse("http://localhost/clip.mp4"), "clip.mp4", "video", "video/mp4", null));
        AppRunner.idle(100);
        assertEquals(1, history.getCount());
        View row = history.getAdapter().getView(0, null, history);
        // The filename field shows the download's URI rather than its file name.
        assertEquals("http://localhost/clip.mp4", ((TextView) row.findViewById(R.id.filename)).getText().toString());

        // the browser entry opens the browser (search without words gives no page: the start page)
        entries.performItemClick(null, 0, 0);
        AppRunner.idle(500);
        assertTrue(current(main) instanceof MainFragment);
        // With no search words the browser loads the application's default startup URL, so the
        // test compares against that value rather than a literal.
        assertEquals(app.getDefaultWebViewStartupUrl(), main.getWebView().getUrl());
        // Back returns to the second screen, where the address checks start.
        main.onBackPressed();
        AppRunner.idle(500);

        // the address entry opens http addresses in the browser and ignores the rest
        openAddress(main, "ftp://example.com/clip.mp4");
        assertTrue(current(main) instanceof ClipboxSecondScreenFragment);
        openAddress(main, "http://example.com/clips");
        assertTrue(current(main) instanceof MainFragment);
        assertEquals("http://example.com/clips", main.getWebView().getUrl());
    }

    private static void openAddress(MainActivity main, String address) {
        // Finds the entries list again from whatever fragment is current, since back navigation
        // may have rebuilt the second screen.
        ListView entries = (ListView) current(main).getView().findViewById(R.id.listView);
        entries.performItemClick(null, 1, 1);
        // The address dialog is the latest alert dialog. Its url field is filled before the
        // positive button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.url)).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(500);
    }

    private static Fragment current(MainActivity main) {
        // The screen being shown is the fragment attached to the fragment container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
