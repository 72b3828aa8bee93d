/*
 * One test opens the about and help pages, each in a SimpleWebViewActivity, from the top screen
 * and from its browser menu, and checks the URL each one loads. It then plays the WebView's part
 * by asking the help page's client about a market link, which must leave for another activity, and
 * about a page link, which must load in place.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.a4.multiclip.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The mediator's about and help pages open in SimpleWebViewActivity (mediator_host names the
 * server); a market: link there goes to another app, other links stay in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPagesTest {

    @Test
    public void helpAboutAndMarketLink() {
        Activity top = AppRunner.launch();
        // While locked the about icon is hidden; the test taps it behind that check.
        View about = top.findViewById(R.id.menu_icon_about);
        assertEquals(View.GONE, about.getVisibility());
        about.performClick();
        SimpleWebViewActivity page = (SimpleWebViewActivity) AppRunner.follow(top, 2000);
        assertEquals("http://localhost/page/about/clipapp", page.getWebView().getUrl());

        // Help from the browser's menu, which shows while locked
        ((EditText) top.findViewById(R.id.searchText)).setText("cats");
        top.findViewById(R.id.button_search).performClick();
        AppRunner.idle(500);
        SettingsTest.menu(top, MainFragment.MENU_HELP);
        page = (SimpleWebViewActivity) AppRunner.follow(top, 2000);
        WebView web = page.getWebView();
        assertEquals("http://localhost/page/help/clipapp", web.getUrl());

        // A device's WebView asks its client about each link tapped; the test asks it likewise.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the client handled the link itself by starting a browsable VIEW
        // intent for it, as the next lines check.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=org.example"));
        Intent out = AppRunner.nextStartedActivity(500);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("market://details?id=org.example", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The return value is not checked for an http link; the WebView's URL moving to the FAQ
        // page, with no activity started, shows it loaded in the same view.
        client.shouldOverrideUrlLoading(web, "http://localhost/page/faq/clipapp");
        assertEquals("http://localhost/page/faq/clipapp", web.getUrl());
        assertNull(AppRunner.nextStartedActivity(100));
    }
}
