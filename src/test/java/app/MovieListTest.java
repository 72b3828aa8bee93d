/*
 * Robolectric tests of the movie list screens, fed by a local HTTP server that the JVM's proxy
 * properties route the app's requests through. Each test launches the app, serves one JSON
 * document from "/vlist.php" with feature, new and popular lists plus a "meta" object, then opens
 * either the segmented New/Popular list or the embedded list. Helpers poll the main looper until a
 * fetch finishes, read row titles from the adapter, and count server requests to show whether a
 * response was cached. tearDown undoes the proxy properties and stops the server that launch
 * created.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.a4.multiclip.MainFragment;
import com.a4.multiclip.movielist.EmbeddedMovieListFragment;
import com.a4.multiclip.movielist.MovieListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The movie list, started behind the licence check from MainActivity's own movie-list entry
 * points. The list's host (movielist_datasource_host, "localhost") is reached through the HTTP
 * proxy setting, which points at the loopback test server.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieListTest {

    /**
     * Created by launch, so it stays null if a test fails before that point; tearDown checks for
     * this.
     */
    private TestServer server;

    /** Starts the app (its licence request goes straight to the stand-in), then the proxy. */
    private MainActivity launch() throws Exception {
        MainActivity main = (MainActivity) AppRunner.launch();
        // The server and proxy properties are set only after AppRunner.launch returns, so requests
        // made while launching are not routed to this server.
        server = new TestServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Keeps only the text after the last colon of the server's URL, so this depends on the
        // port being the last part of that URL.
        System.setProperty("http.proxyPort", server.url("").replaceAll(".*:", ""));
        // Java's default non-proxy list includes localhost and 127.*, so emptying it makes the
        // "localhost" list host go through the proxy too.
        System.setProperty("http.nonProxyHosts", "");
        return main;
    }

    @After
    public void tearDown() {
        // System properties outlive the test, so they are cleared to keep later tests in the same
        // JVM from using a stopped proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds a JSON array of count movies whose url and title are the prefix plus the index; for
     * example ("new", 3) yields titles new0, new1 and new2.
     */
    private static String movies(String prefix, int count) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "" : ",").append("{\"url\":\"http://127.0.0.1/").append(prefix).append(i)
                    .append("\",\"site\":\"s\",\"title\":\"").append(prefix).append(i)
                    .append("\",\"thumbnail\":\"\"}");
        }
        return sb.append("]").toString();
    }

    /**
     * One response carries all three lists, 2 featured, 3 new and 2 popular, so both segments can
     * be filled from a single request; calling serve again changes what the next request receives.
     */
    private void serve(String meta) {
        server.put("/vlist.php", "application/json", "{\"meta\":" + meta + ",\"response\":{\"feature\":"
                + movies("feature", 2) + ",\"new\":" + movies("new", 3) + ",\"popular\":" + movies("popular", 2) + "}}");
    }

    /**
     * Builds fresh row views from the adapter; a row with neither R.id.title nor R.id.textView
     * adds nothing, so heading rows that use textView are included while rows without text are
     * skipped.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View title = row.findViewById(R.id.title);
            if (title == null) {
                title = row.findViewById(R.id.textView);
            }
            if (title instanceof TextView) {
                titles.add(((TextView) title).getText().toString());
            }
        }
        return titles;
    }

    /** Opens the New/Popular list from the top screen, as the unlocked toolbar's news button does. */
    private static Fragment showAllNewMovies(MainActivity main) {
        // The segmented list is nested: the fragment in the activity's container hosts it in its
        // own child container that reuses the same id.
        main.showAllNewMovies();
        AppRunner.idle(100);
        Fragment movieList = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return movieList.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Idles until the segments, disabled while a fetch runs, are enabled again. */
    private static ListView afterFetch(Fragment segmented) {
        View segments = segmented.getView().findViewById(R.id.segmented_control);
        // Waits at most 100 rounds of 50 ms; if the segments never come back on, the list is
        // returned anyway and the title assertions fail.
        for (int i = 0; i < 100 && !segments.isEnabled(); i++) {
            AppRunner.idle(50);
        }
        return (ListView) segmented.getView().findViewById(R.id.listview);
    }

    @Test
    public void segmentsFillFromServerAndMovieOpensInBrowser() throws Exception {
        MainActivity main = launch();
        // Served before the list opens, because opening it starts the first fetch.
        serve("{\"updated\":\"2024-05-06T07:08:09Z\"}");
        Fragment segmented = showAllNewMovies(main);
        ListView list = afterFetch(segmented);
        assertEquals(Arrays.asList("new0", "new1", "new2"), titles(list));
        // The first request must ask for /vlist.php with a package and a lang parameter; the
        // failure message prints the whole request line.
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith("GET /vlist.php?package=org.sample.clipapp&lang="));

        segmented.getView().findViewById(R.id.button_popular).performClick();
        assertEquals(Arrays.asList("popular0", "popular1"), titles(afterFetch(segmented)));
        // Still one request: the Popular segment is filled from the response cached by the New
        // fetch.
        assertEquals(1, server.requests.size());

        // Item position 2 leads to "popular1"; the click returns to MainFragment and loads that
        // movie's url in its web view.
        list.performItemClick(null, 2, 2);
        AppRunner.idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MainFragment);
        assertEquals("http://127.0.0.1/popular1", shadowOf(main.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void embeddedListShowsFeaturedAndNewAndLeadsToAllNew() throws Exception {
        MainActivity main = launch();
        // Locked, the top screen has no movie list and no news button: the test opens the list.
        assertNull(main.findViewById(R.id.fragment_movie_list));
        assertEquals(View.GONE, main.findViewById(R.id.titlebarNews).getVisibility());
        serve("{\"updated\":\"2024-05-06T07:08:09Z\"}");
        // While locked the app never shows this fragment, so the test places it in the container
        // itself.
        EmbeddedMovieListFragment embedded = EmbeddedMovieListFragment.newInstance();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, embedded).commit();
        ListView list = null;
        // Polls until the fragment's view has a list with an adapter, up to 100 rounds of 50 ms.
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null); i++) {
            AppRunner.idle(50);
            list = (ListView) embedded.getView().findViewById(R.id.listview);
        }
        // Each section begins with its heading row, so the featured heading sits at index 0 and
        // the new-movies heading at index 3.
        assertEquals(Arrays.asList(main.getString(R.string.movie_list_featured_movie), "feature0", "feature1",
                main.getString(R.string.movie_list_new_movies), "new0", "new1", "new2"), titles(list));

        // Index 3 is the new-movies heading, whose show_all button opens the full
        // MovieListFragment.
        list.getAdapter().getView(3, null, list).findViewById(R.id.show_all).performClick();
        AppRunner.idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MovieListFragment);
    }

    @Test
    public void badOrMissingUpdateDateLeavesListEmpty() throws Exception {
        MainActivity main = launch();
        // An "updated" value that cannot be read as a date leaves the list empty even though the
        // movies were served.
        serve("{\"updated\":\"yesterday\"}");
        Fragment segmented = showAllNewMovies(main);
        assertEquals(Arrays.asList(), titles(afterFetch(segmented)));
        assertEquals(1, server.requests.size());

        // Nothing was cached, so the other segment asks again.
        serve("{}");
        segmented.getView().findViewById(R.id.button_popular).performClick();
        assertEquals(Arrays.asList(), titles(afterFetch(segmented)));
        // Because the failed response was not cached, switching segment makes a second request.
        assertEquals(2, server.requests.size());
    }
}
