/*
 * Tests the share flow by faking installed apps in Robolectric's package manager and reading back
 * the intent that each chooser choice starts. The share helper taps the browser's share button and
 * returns the newest dialog's shadow, so every call opens a fresh chooser. The install helper
 * registers one activity with one intent filter, and the chooser's items follow what is
 * registered. The web fallback is checked with activity checking on, so that intents for absent
 * apps cannot be started.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The browser's share button: the chooser of apps, and what each choice hands on; the top screen's
 * Facebook icon.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The app's store page, expected as the shared link in both web share pages and from the
     * top-screen icon.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=org.sample.clipapp";

    @Test
    public void chooserOffersInstalledApps() throws Exception {
        MainActivity main = BookmarksTest.openBrowser("cats");
        String page = main.getWebView().getUrl();

        // With nothing installed the chooser holds only the fixed entries. It is dismissed so the
        // next share builds a new one.
        assertEquals("[Twitter, Facebook, Other app]", Arrays.toString(share(main).getItems()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // One app matches a view intent with its own scheme, the other a plain-text send intent.
        // Both are listed ahead of the fixed entries.
        install("jp.naver.line.android", Intent.ACTION_VIEW, null, "line");
        install("com.whatsapp", Intent.ACTION_SEND, "text/plain", null);
        assertEquals("[LINE, WhatsApp, Twitter, Facebook, Other app]", Arrays.toString(share(main).getItems()));
        // Item 1 is the second installed app. Its send intent is aimed at its package and carries
        // the current page URL in the text.
        share(main).clickOnItem(1);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(page));
    }

    @Test
    public void otherAppAndWebFallback() throws Exception {
        MainActivity main = BookmarksTest.openBrowser("cats");
        // Without any app for text, "Other app" hands the plain intent to the system.
        share(main).clickOnItem(2);
        // With no text handler, the started intent is the bare send intent rather than a chooser.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());

        // With apps for text, the chooser targets them and leaves this app out.
        install("com.example.mail", Intent.ACTION_SEND, "text/plain", null);
        // The app itself is registered as a text handler too, to show that it is left out of the
        // targets.
        install(main.getPackageName(), Intent.ACTION_SEND, "text/plain", null);
        share(main).clickOnItem(2);
        sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With handlers present, the result is a system chooser wrapping an intent aimed at the
        // other app, with no extra initial intents.
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        assertEquals("com.example.mail", ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        assertEquals(0, sent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        // Twitter's and Facebook's apps are absent: their share pages open in the app's web view,
        // carrying the app's store page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Item 0 is Twitter. With its app absent, the share page opens in SimpleWebViewActivity,
        // with the store page in the url parameter.
        share(main).clickOnItem(0);
        sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("twitter.com", sent.getData().getHost());
        assertEquals(STORE_PAGE, sent.getData().getQueryParameter("url"));
        // Facebook's share page takes the link in a parameter named u rather than url.
        share(main).clickOnItem(1);
        sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("www.facebook.com", sent.getData().getHost());
        assertEquals(STORE_PAGE, sent.getData().getQueryParameter("u"));
    }

    @Test
    public void topScreenFacebookIconSharesTheStorePage() {
        AppRunner.launch().findViewById(R.id.menu_icon_facebook).performClick();
        // Read through AppRunner.nextStartedActivity with up to 1000 ms to wait, since the icon's
        // activity may not start within the click itself.
        Intent sent = AppRunner.nextStartedActivity(1000);
        assertEquals(SimpleWebViewActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(STORE_PAGE, sent.getData().getQueryParameter("u"));
    }

    private static ShadowAlertDialog share(MainActivity main) {
        main.findViewById(R.id.titlebarShare).performClick();
        // Each tap builds a new dialog, so the latest alert dialog is the chooser just opened.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Makes an app "installed": one activity of the package that takes the given intents. */
    private static void install(String pkg, String action, String type, String scheme) throws Exception {
        ComponentName activity = new ComponentName(pkg, pkg + ".ShareActivity");
        IntentFilter filter = new IntentFilter(action);
        // The default category is needed because implicit intents passed to startActivity carry
        // it, and a filter without it would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // Adds the activity only if absent. Installing a package twice therefore gives one
        // activity two filters.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }
}
