/*
 * Follows a page to its queued downloads. The browser's Download button loads a script, and the
 * test calls that script's bridge object with the page's HTML. LinksActivity then groups the found
 * links into sections, and the selection returns to the browser, which starts a
 * DOWNLOAD_MULTIPLE_ITEMS intent for DownloadActivity. Images are sized with HEAD requests to
 * TestServer, so the second test checks that types left out send none. The third test drives
 * InterestingItemsExtractor and LinksCollector directly with three types switched on.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.a4.multiclip.InterestingItemInterface;
import com.a4.multiclip.InterestingItemsExtractor;
import com.a4.multiclip.LinkExtractor;
import com.a4.multiclip.LinksCollector;
import com.a4.multiclip.download.Download;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The browser's Download button, LinksActivity's sections and the queued selection. Pages
 * and images come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /** A page's document.documentElement.innerHTML: no html element around it. */
    private static final String PAGE = "<head><title>Page</title></head><body>"
            + "<video src=\"/clip.mp4\" title=\"Tag video\"></video>"
            + "<a href=\"/linked.mp4\">Linked video</a>"
            + "<img src=\"/big.jpg\" alt=\"Big picture\">"
            + "<img src=\"/small.png\" alt=\"Small picture\">"
            + "<img src=\"/gone.gif\" alt=\"Missing picture\">"
            + "<a href=\"/doc.pdf\">The doc</a>"
            + "<a href=\"/notes.txt\">Notes</a></body>";

    /**
     * big.jpg is exactly 10240 bytes and small.png one byte less, on either side of the size
     * limit. gone.gif is never put, so its HEAD request gets a 404.
     */
    private final TestServer server = new TestServer().put("/page.html", "text/html", PAGE)
            .put("/big.jpg", "image/jpeg", new byte[10 * 1024])
            .put("/small.png", "image/png", new byte[10 * 1024 - 1]);

    /**
     * Declares throws Exception because the server field's initializer can throw, and Java then
     * requires every constructor to declare it.
     */
    public LinksTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadButtonListsThePagesFilesAndQueuesTheSelection() throws Exception {
        MainActivity top = (MainActivity) AppRunner.launch();
        BrowserTest.openBrowser(top, "cats");
        String page = server.url("/page.html");
        // Loading the page from TestServer makes its relative links resolve against the loopback
        // host.
        BrowserTest.goTo(top, page);

        top.findViewById(R.id.titlebarDownload).performClick();
        // The device's WebView runs the script and hands the page's HTML to the JS interface.
        ShadowWebView device = shadowOf(top.getWebView());
        String script = device.getLastLoadedUrl();
        Object bridge = device.getJavascriptInterface(
                script.substring("javascript:".length(), script.indexOf(".setResult(")));
        Method setResult = bridge.getClass().getMethod("setResult", String.class);
        // setAccessible lets the reflective call work whatever the bridge class's access.
        setResult.setAccessible(true);
        // The page is fetched over HTTP and passed in as the script's result.
        setResult.invoke(bridge, fetch(page));

        // The bridge's result makes the browser start LinksActivity; that intent is taken and
        // shown.
        Intent linksIntent = AppRunner.nextStartedActivity(2000);
        Activity links = AppRunner.show(linksIntent);
        ListView list = waitForList(links);
        // Locked, the videos section is left out; images under 10 KiB or not found are dropped.
        assertEquals(Arrays.asList("Images", "Big picture", "PDFs", "The doc"), rows(list));
        // Every image got a HEAD request, including those that were later dropped.
        assertTrue(server.requests.containsAll(Arrays.asList("HEAD /big.jpg", "HEAD /small.png", "HEAD /gone.gif")));

        View download = links.findViewById(R.id.downloadButton);
        assertFalse(download.isEnabled());
        shadowOf(list).performItemClick(1);
        // Positions 1 and 3 are Big picture and The doc; positions 0 and 2 are the section
        // headers.
        shadowOf(list).performItemClick(3);
        assertTrue(download.isEnabled());
        download.performClick();
        assertTrue(links.isFinishing());

        // Delivering the links result to the browser makes it start the enqueue intent.
        shadowOf(top).receiveResult(linksIntent, shadowOf(links).getResultCode(), shadowOf(links).getResultIntent());
        Intent enqueue = AppRunner.nextStartedActivity(2000);
        assertEquals("DOWNLOAD_MULTIPLE_ITEMS", enqueue.getAction());
        Activity downloads = AppRunner.show(enqueue);
        AppRunner.idle(200);
        Adapter queue = ((ListView) downloads.findViewById(android.R.id.list)).getAdapter();
        int n = queue.getCount();
        assertTrue(n >= 2);
        assertEquals(server.url("/big.jpg"), ((Download) queue.getItem(n - 2)).getDisplayName());
        // The two new rows come last, after any rows already queued; at this stage a queued item's
        // display name is its URL.
        assertEquals(server.url("/doc.pdf"), ((Download) queue.getItem(n - 1)).getDisplayName());
    }

    @Test
    public void itemTypeSettingKeepsOnlyTheChosenSectionsAndSkipsUnwantedHeadChecks() throws Exception {
        Activity top = AppRunner.launch();
        PreferenceManager.getDefaultSharedPreferences(top).edit()
                .putStringSet("interestingItemTypes", new HashSet<>(Collections.singletonList("pdf"))).commit();
        Activity links = AppRunner.show(com.a4.multiclip.LinksActivity.newIntentToExtractDocument(
                top, PAGE, Uri.parse(server.url("/page.html"))));

        assertEquals(Arrays.asList("PDFs", "The doc"), rows(waitForList(links)));
        assertTrue(server.requests.isEmpty());
    }

    /** Behind the licence check: the extractor and collector as the unlocked links screen uses them. */
    @Test
    public void unlockedExtractionFindsVideoTagsButNotLinkedMovieFiles() throws Exception {
        LinksCollector collector = new LinksCollector.Generic();
        // An array, so that the anonymous listener can set it.
        final boolean[] stopped = {false};
        InterestingItemsExtractor extractor = new InterestingItemsExtractor(
                new LinkExtractor(PAGE, Uri.parse(server.url("/page.html"))),
                new InterestingItemsExtractor.EventListener() {
                    @Override
                    public void onStop() {
                        stopped[0] = true;
                    }

                    @Override
                    public void onItemFound(InterestingItemInterface item) {
                        collector.collect(item);
                    }
                });
        // Three type numbers, which switch on the three sections read below.
        extractor.setInterestingFileTypes(new HashSet<>(Arrays.asList(1, 2, 3)));
        extractor.run();
        // Idles the looper until onStop has been called or 5 seconds pass.
        for (long end = System.currentTimeMillis() + 5000; !stopped[0] && System.currentTimeMillis() < end; ) {
            AppRunner.idle(20);
        }

        LinksCollector.Section[] sections = collector.getSections();
        // FileType's movie extensions are hidden (empty): a linked .mp4 is no movie, a <video> is.
        assertEquals(Collections.singletonList("Tag video"), titles(sections[0]));
        assertEquals(server.url("/clip.mp4"), sections[0].getItems().get(0).getResourceUri().toString());
        assertEquals(Collections.singletonList("Big picture"), titles(sections[1]));
        // The size the HEAD request found for big.jpg: 10 * 1024 = 10240 bytes.
        assertEquals(10 * 1024, sections[1].getItems().get(0).getFilesize());
        assertEquals(Collections.singletonList("The doc"), titles(sections[2]));
    }

    private static ListView waitForList(Activity links) {
        ListView list = links.findViewById(android.R.id.list);
        // The adapter is set only when extraction ends, so its absence means the screen is still
        // working.
        for (long end = System.currentTimeMillis() + 5000; list.getAdapter() == null && System.currentTimeMillis() < end; ) {
            AppRunner.idle(20);
        }
        // The extra idle lets the rows be laid out before they are read.
        AppRunner.idle(100);
        return list;
    }

    /** The texts of the list's rows, section headers included. */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds each row fresh, so rows that are off screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            // Section headers are plain TextViews; item rows hold their text in R.id.textView.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.textView);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private static List<String> titles(LinksCollector.Section section) {
        List<String> titles = new ArrayList<>();
        for (InterestingItemInterface item : section.getItems()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole body as UTF-8, the same HTML the bridge would be given on a device.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
