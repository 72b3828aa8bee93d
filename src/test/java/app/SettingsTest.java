/*
 * Exercises the preference screens by tapping their list rows and dialogs, as a user would. The
 * preferences test opens the browser through BookmarksTest, creates a playlist and opens settings
 * from the options menu. It then checks that each change reaches the application, the shared
 * preferences or PlaylistUtil at once. The hide-ad test overrides AppFeatures and opens a reduced
 * settings screen from the top screen. The helpers build the options menu by hand, find a
 * preference's row by identity, and pick and dismiss single-choice dialog items.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;

import app.playlist.util.PlaylistUtil;

import com.a4.multiclip.AppFeatures;
import com.a4.multiclip.MainFragment;
import com.a4.multiclip.SGApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The settings screen, opened from the browser's menu, and its hide-ad form, opened from the top
 * screen's hide-ad button.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void preferenceScreens() {
        MainActivity main = BookmarksTest.openBrowser("cats");
        // A second playlist, made before settings open, so the default-playlist choice offers it
        // beside the one made at start.
        long trips = PlaylistUtil.create(main, "Trips");
        menu(main, MainFragment.MENU_PREFERENCES);
        // AppRunner.follow is given 2000 ms to return the activity that the menu item starts.
        PreferenceActivity settings = (PreferenceActivity) AppRunner.follow(main, 2000);
        AppRunner.idle(100);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        SGApplication app = (SGApplication) main.getApplication();
        // The ad-less app entry is absent in the standard configuration. The hide-ad test checks
        // the opposite.
        assertNull(settings.findPreference("useAdlessApplication"));

        // history capacity: the download history takes the new size at once
        assertEquals(30, app.getHistoryCapacity());
        click(settings, "historyCapacity");
        // Item 2 of the capacity list sets 50, which is read straight back from the application
        // with no restart.
        choose(2);
        assertEquals(50, app.getHistoryCapacity());

        // item types: dropping images is taken, dropping all the rest is refused
        assertEquals("Videos, Images, PDFs", settings.findPreference("interestingItemTypes").getSummary());
        click(settings, "interestingItemTypes");
        // Item 1 is Images. Unchecking it stores video and pdf, and the summary drops Images.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
        assertEquals(new HashSet<>(Arrays.asList("video", "pdf")), prefs.getStringSet("interestingItemTypes", null));
        assertEquals("Videos, PDFs", settings.findPreference("interestingItemTypes").getSummary());
        click(settings, "interestingItemTypes");
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // Unchecking items 0 and 2 would leave no type at all. After OK the stored set is still
        // video and pdf, so the empty choice was refused.
        shadowOf(types).clickOnItem(0);
        shadowOf(types).clickOnItem(2);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
        assertEquals(new HashSet<>(Arrays.asList("video", "pdf")), prefs.getStringSet("interestingItemTypes", null));

        // default playlist: the playlists are offered, the one made at start is chosen
        ListPreference playlist = (ListPreference) settings.findPreference("playlist.defaultPlaylistId");
        // Entries list playlist names in creation order: the default made at start, then Trips.
        assertEquals("[Default, Trips]", Arrays.toString(playlist.getEntries()));
        assertEquals("Default", playlist.getSummary());
        click(settings, "playlist.defaultPlaylistId");
        // Item 1 is Trips. PlaylistUtil then returns its id, so the new default applies to
        // downloads at once.
        choose(1);
        assertEquals("Trips", playlist.getSummary());
        assertEquals(trips, PlaylistUtil.getPlaylistToAddDownloads(main));

        // "add downloads to playlist" off: downloads go to no playlist, the choice is disabled
        click(settings, "playlist.addDownloadsToPlaylist");
        // The click helper has already idled, so the checkbox's new value is stored before
        // PlaylistUtil reads it. Zero means no playlist.
        assertEquals(0, PlaylistUtil.getPlaylistToAddDownloads(main));
        assertFalse(playlist.isEnabled());
    }

    @Test
    public void hideAdType() {
        // The app's configuration entry point turns on the hide-ad button and the ad-less app link.
        final AppFeatures standard = AppFeatures.getInstance();
        // Installed before launch so the top screen is built with it. The advertisement decision
        // still comes from the standard instance.
        AppFeatures.setInstance(new AppFeatures((SGApplication) RuntimeEnvironment.getApplication(),
                standard::isAdvertisementEnabled) {
            @Override
            public boolean isTopHideAdButtonEnabled() {
                return true;
            }

            @Override
            public boolean isLinkToAdlessApplicationEnabled() {
                return true;
            }
        });
        Activity top = AppRunner.launch();
        top.findViewById(R.id.top_hide_ad).performClick();
        // The hide-ad button opens a settings screen without the history and item-type entries but
        // with the ad-less link entry.
        PreferenceActivity settings = (PreferenceActivity) AppRunner.follow(top, 2000);
        assertNull(settings.findPreference("historyCapacity"));
        assertNull(settings.findPreference("interestingItemTypes"));
        assertNotNull(settings.findPreference("useAdlessApplication"));
    }

    /** Builds the activity's options menu as the system does and selects an item of it. */
    static void menu(Activity activity, int itemId) {
        // RoboMenu stands in for the inflated menu. Calling create and then prepare runs the
        // activity's callbacks in the system's order, so items changed in prepare appear as a user
        // would see them. findItem gives null for an id the activity did not add.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
    }

    /**
     * Taps an item of the single-choice dialog that is showing. The preference dismisses it
     * through a runnable posted to the dialog's window, which Robolectric's unattached dialog
     * window never runs: the test dismisses it as the device would.
     */
    private static void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.dismiss();
        // Idling lets the work queued by the dismissal run before the caller checks the result.
        AppRunner.idle(100);
    }

    /** Taps the preference's row in the settings list. */
    private static void click(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Compares by identity, because each row item is the Preference object itself. Rows
            // are found without relying on titles.
            if (list.getItemAtPosition(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
                AppRunner.idle(100);
                return;
            }
        }
        // A key with no row on this screen fails the test here instead of silently clicking
        // nothing.
        throw new AssertionError("no row for " + key);
    }
}
