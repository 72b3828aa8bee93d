/*
 * Runs the app's video-site finder end to end against three local servers that are rebuilt for
 * every test. One is a Vimeo-like HTTPS server answering a JSON config, one a Dailymotion-like
 * plain HTTP server answering an embed page, and one a file server whose 3000-byte mp4 bodies both
 * of them link to through files.url. The tests then check what each server was asked for, what was
 * saved under Movies, what the default playlist holds (read through defaultPlaylistTitles) and
 * which dialog message shows when nothing can be found.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.playlist.provider.VideoCacheContentProvider;
import app.playlist.provider.VideoCacheContentProvider.Contract;
import app.playlist.util.PlaylistUtil;

import com.a4.multiclip.download.Download;
import com.a4.multiclip.download.DownloadManager;
import com.common.android.filefinder.YouTubeHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The video sites' hosts resolve to loopback in tests (src/test/hosts), so their servers listen on
 * the ports of the URLs that the handlers build: 443 with a certificate made here, and 80. The
 * JDK's TLS (not Robolectric's Conscrypt, whose trust is fixed at its first use) trusts it.
 */
@RunWith(VideoFinderTest.Runner.class)
@Config(shadows = DownloadTest.DeviceMediaScanner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VideoFinderTest {

    /**
     * Loads org.apache.http from httpclient alone (pom.xml puts it ahead of android-all): Robolectric
     * would take the few legacy classes that android-all holds (conn.ssl) and mix them with
     * httpclient's, which breaks its HTTPS. Naming the class too gives this configuration a
     * sandbox of its own (Robolectric tells configurations apart by classes, not packages).
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Starts from Robolectric's own configuration for the test method, so these two
            // exclusions are the only change.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    /**
     * Static so that keytool runs and the trust-store properties are set once per JVM; every later
     * vimeoServer call builds its server from this same key store.
     */
    private static KeyStore keyStore;
    /**
     * The tests read each server's recorded requests as "METHOD path" strings, for instance "GET
     * /hd.mp4", in the order they arrived.
     */
    private TestServer files;
    private TestServer vimeo;
    private TestServer dailymotion;

    @Before
    public void setUp() throws Exception {
        DownloadTest.newProcess();
        // The file server must exist before the Vimeo config and the Dailymotion page are filled,
        // since both carry its URLs.
        files = new TestServer();
        vimeo = new TestServer(vimeoServer());
        // A plain HttpServer on port 80, because the Dailymotion address the first test downloads
        // is http, unlike the https Vimeo one that vimeoServer serves on 443.
        dailymotion = new TestServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        for (String file : new String[] {"/hd.mp4", "/sd.mp4", "/d.mp4"}) {
            // Each body is 3000 zero bytes, the length the first test expects of the saved file.
            files.put(file, "video/mp4", new byte[3000]);
        }
        // The config offers two qualities, hd and sd, both on the file server, and the title
        // "Vimeo clip". The download fetches only /hd.mp4 and names the file "Vimeo clip.mp4",
        // while the play button opens the sd URL.
        vimeo.put("/v2/video/12345/config", "application/json", "{\"request\":{\"files\":{\"h264\":{"
                + "\"hd\":{\"url\":\"" + files.url("/hd.mp4") + "\"},\"sd\":{\"url\":\"" + files.url("/sd.mp4")
                + "\"}}}},\"video\":{\"title\":\"Vimeo clip\"}}");
        // The page's script carries the title "Dm clip" and a single mp4 under quality 380, so the
        // download saves "Movies/Dm clip.mp4" from /d.mp4.
        dailymotion.put("/embed/video/x7abc", "text/html", "<script>var playerV5 = dmp.create(e, "
                + "{\"metadata\":{\"title\":\"Dm clip\",\"qualities\":{\"380\":[{\"type\":\"video/mp4\","
                + "\"url\":\"" + files.url("/d.mp4") + "\"}]}}});</script>");
    }

    @After
    public void tearDown() throws Exception {
        DownloadTest.endProcess();
        // Stopping matters beyond cleanup: the next setUp binds ports 443 and 80 again, and
        // HttpServer.create cannot bind while an earlier server still holds them.
        files.stop();
        vimeo.stop();
        dailymotion.stop();
    }

    @Test
    public void videoSitePagesDownloadWhatTheirHandlerFindsIntoThePlaylist() throws Exception {
        Activity main = AppRunner.launch();
        DownloadTest.startServices();
        AppRunner.show(DownloadTest.download(main, "https://vimeo.com/12345").putExtra("MODE", "finder"));
        DownloadTest.startServices();
        // The download counts as done once the default playlist holds one title, polled with a
        // limit of 10000.
        DownloadTest.waitFor(() -> defaultPlaylistTitles().size() == 1, 10000);
        // The title from the config's video object becomes the file name, and the length matches
        // the 3000 bytes served.
        assertEquals(3000, DownloadTest.storage("Movies/Vimeo clip.mp4").length());
        assertEquals(Arrays.asList("Vimeo clip.mp4"), defaultPlaylistTitles());

        // With this setting off, the Dailymotion download still saves its file but adds nothing,
        // so the playlist keeps only the Vimeo title, as the last assertion checks.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("playlist.addDownloadsToPlaylist", false).commit();
        AppRunner.show(DownloadTest.download(main, "http://www.dailymotion.com/video/x7abc"));
        // The playlist no longer changes, so the wait is on the saved file instead.
        DownloadTest.waitFor(() -> DownloadTest.storage("Movies/Dm clip.mp4").exists(), 10000);
        // Each page is asked for once, and of the two Vimeo qualities only hd is fetched.
        assertEquals(Arrays.asList("GET /v2/video/12345/config"), vimeo.requests);
        assertEquals(Arrays.asList("GET /embed/video/x7abc"), dailymotion.requests);
        assertEquals(Arrays.asList("GET /hd.mp4", "GET /d.mp4"), files.requests);
        assertEquals(Arrays.asList("Vimeo clip.mp4"), defaultPlaylistTitles());
    }

    @Test
    public void playButtonOnAVimeoPageStartsThePlayer() throws Exception {
        MainActivity main = (MainActivity) AppRunner.launch();
        // Opens the Vimeo address in the fragment in fragmentContainer, whose title bar holds the
        // play button pressed next.
        main.search(Uri.parse("https://vimeo.com/12345"));
        AppRunner.idle(100);
        main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView()
                .findViewById(R.id.titlebarPlay).performClick();
        // For playing, the sd URL is chosen rather than the hd one the download took, and it is
        // handed over as a VIEW intent typed video/mp4.
        Intent player = AppRunner.nextStartedActivity(10000);
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.parse(files.url("/sd.mp4")), player.getData());
        assertEquals("video/mp4", player.getType());

        // A page whose config names no file: the browser says so and goes on.
        vimeo.put("/v2/video/67890/config", "application/json", "{\"request\":{\"files\":{}}}");
        main.search(Uri.parse("https://vimeo.com/67890"));
        AppRunner.idle(100);
        main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView()
                .findViewById(R.id.titlebarPlay).performClick();
        String notFound = main.getString(R.string.streaming_url_not_found);
        // The message is polled for, up to 10000, rather than read at once as in the YouTube test.
        DownloadTest.waitFor(() -> notFound.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString()), 10000);
        assertFalse(main.isFinishing());
    }

    @Test
    public void youTubeWaitsForTheUnlockAndFindsNoFileWithTheStandIn() throws Exception {
        Activity main = AppRunner.launch();
        DownloadTest.startServices();
        Uri watch = Uri.parse("https://www.youtube.com/watch?v=abc");
        // Unlike the Vimeo case, the message is read without waiting, so the finder has already
        // shown it by the time show returns.
        AppRunner.show(DownloadTest.download(main, watch.toString()).putExtra("MODE", "finder"));
        assertEquals("The video file was not found.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Behind the check: the handler that the unlocked start registers.
        Download download = new Download(watch, null, "Movies", null, new YouTubeHandler());
        DownloadManager.getDefaultManager().manageDownload(download);
        DownloadTest.waitFor(download::isFinished, 10000);
        assertEquals("not found", 4, download.getErrorCode());
        assertNull(download.getFindResult().getMovieUri());
        // The failure dialog appends the download's URI to its message, here the watch address.
        assertEquals("The download failed.: " + watch,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Titles of the videos in the playlist that the settings name for downloads. */
    private static List<String> defaultPlaylistTitles() {
        // Keeps the video caches whose _id is listed for the default playlist in the members
        // table, ordered by _id. An empty playlist gives an empty list, which is what the first
        // test's size()==1 wait starts from.
        Context context = RuntimeEnvironment.getApplication();
        Cursor cursor = context.getContentResolver().query(
                VideoCacheContentProvider.getContentUri(context, Contract.VideoCaches.CONTENT_URI),
                new String[] {"title"}, "_id IN (SELECT video_cache_id FROM "
                        + Contract.Playlists.Members.TABLE_NAME + " WHERE playlist_id = ?)",
                new String[] {String.valueOf(PlaylistUtil.getDefaultPlaylistId(context))}, "_id");
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(0));
        }
        cursor.close();
        return titles;
    }

    /**
     * An HTTPS server on port 443 with a self-signed certificate for player.vimeo.com, made once
     * per JVM, which the JVM's default trust store is then.
     */
    private static HttpsServer vimeoServer() throws Exception {
        if (keyStore == null) {
            // Only the unique name is used: keytool refuses a keystore path that exists but is
            // empty, which is what createTempFile leaves.
            File store = File.createTempFile("site", ".p12");
            store.delete();
            // The java.home of the running JVM picks the keytool of the same JDK. The DNS SAN is
            // what HTTPS hostname checks match against, and -validity 2 keeps the certificate
            // valid for two days.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keyalg", "RSA", "-alias", "site", "-dname", "CN=player.vimeo.com",
                    "-ext", "SAN=dns:player.vimeo.com", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
            // A failed keytool run stops the test here, before the system properties point at a
            // store that was never written.
            assertEquals(0, keytool.waitFor());
            // JSSE reads these properties when the default trust manager is first built, so they
            // take effect only if set before any HTTPS client in the JVM starts. The one PKCS12
            // file is the key store here and the trust store for clients, its self-signed
            // certificate acting as its own anchor.
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keyStore.load(in, "secret".toCharArray());
            }
        }
        // The server side needs only key managers; the null trust managers and random given to
        // init take the JDK defaults.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // create binds at once, on port 443, which https URLs use when they name no port.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }
}
