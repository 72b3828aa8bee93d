/*
 * Robolectric tests of downloading end to end: links picked in the browser, single URLs sent by
 * intent, the history screen's rows, menus and dialogs, error messages, and trimming of the stored
 * history. Each test starts with newProcess, which points DownloadManager's static default at the
 * current application's own manager, and ends with endProcess, which clears it. startServices
 * plays the system's part: it builds DownloadService once and hands it each queued start.
 * Downloads run on real threads against local HTTP servers, so checks poll with waitFor, which
 * idles the main looper between tries. The DeviceMediaScanner shadow reports each scan as finished
 * at once.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.a4.multiclip.LinksActivity;
import com.a4.multiclip.MainFragment;
import com.a4.multiclip.SGApplication;
import com.a4.multiclip.download.Download;
import com.a4.multiclip.download.DownloadHistoryStore;
import com.a4.multiclip.download.DownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Downloads from the browser's selection and by intent, the history screen, and the error paths.
 * Files come from TestServer; the download threads run for real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.DeviceMediaScanner.class)
public class DownloadTest {

    /** A device's media scanner calls back when the scan is done; Robolectric's never does. */
    @Implements(MediaScannerConnection.class)
    public static class DeviceMediaScanner {
        /**
         * Calls the callback synchronously for each path in turn, with a file URI built from that
         * path; with a null callback nothing is called.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            }
        }
    }

    /**
     * Static so that the helpers share the one service built per test; it is null until
     * startServices builds it, and newProcess resets it so that no test reuses an earlier test's
     * service.
     */
    static ServiceController<DownloadService> service;
    private TestServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        server = new TestServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        endProcess();
    }

    /**
     * Mounts external storage and gives this test the state of a new process: its first download
     * manager is its application's (this JVM keeps an earlier test's) and it runs no service yet.
     * A device also knows the type of an .mp4 file.
     */
    static void newProcess() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Copies the application's private downloadManager into DownloadManager's static
        // defaultManager, so that code asking for the default gets this application's instance and
        // not one an earlier test left in the same JVM.
        Field own = SGApplication.class.getDeclaredField("downloadManager");
        own.setAccessible(true);
        defaultManager().set(null, own.get(RuntimeEnvironment.getApplication()));
        service = null;
        // The mapping lets the history screen's open intent carry the type video/mp4 for clip.mp4.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    /** Leaves no download manager behind, so the next test's application makes the first one. */
    static void endProcess() throws Exception {
        defaultManager().set(null, null);
    }

    private static Field defaultManager() throws Exception {
        Field first = DownloadManager.class.getDeclaredField("defaultManager");
        first.setAccessible(true);
        return first;
    }

    @Test
    public void browserSelectionIsSavedInItsMediaFolderTwoAtATime() throws Exception {
        // Each file has a 20000-byte body: 10000 bytes are sent at once and the rest only after
        // release, so the first downloads stay running while the test counts requests.
        SlowServer files = new SlowServer(20000);
        StringBuilder html = new StringBuilder();
        // The page links a.pdf, b.pdf and c.pdf on the slow server, while the page itself comes
        // from the other server.
        for (String name : new String[] {"a", "b", "c"}) {
            html.append("<a href=\"").append(files.url("/" + name + ".pdf")).append("\">").append(name).append("</a>");
        }
        storage("Download").mkdirs();
        // A one-byte a.pdf already in Download forces the new a.pdf to take another name; the
        // asserts below expect a-1.pdf and the old file still at length 1.
        Files.write(storage("Download/a.pdf").toPath(), new byte[1]);
        Activity main = AppRunner.launch();
        // Launching queued the service start; this call turns it into a created service, so
        // `service` is no longer null.
        startServices();
        assertNotNull("the browser starts the download service", service);
        Uri page = Uri.parse(server.url("/page.html"));
        ((MainActivity) main).search(page);
        AppRunner.idle(100);
        Fragment browser = ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // LinksActivity is opened directly with the HTML, and its result is passed to the browser
        // fragment by hand below, with the ACTIVITY_LINKS request code.
        Activity links = AppRunner.show(LinksActivity.newIntentToExtractDocument(main, html.toString(), page));
        ListView list = links.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null, 5000);
        AppRunner.idle(100);
        // Clicks rows 1, 2 and 3, which the asserts below expect to select all three links.
        for (int i = 1; i <= 3; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
        }
        links.findViewById(R.id.downloadButton).performClick();
        browser.onActivityResult(MainFragment.ACTIVITY_LINKS, Activity.RESULT_OK, shadowOf(links).getResultIntent());
        assertTrue(AppRunner.follow(main, 1000) instanceof DownloadActivity);
        startServices();
        AppRunner.idle(500);
        // After 500 ms only two requests have reached the server: the first two downloads hold
        // both slots until release, so c.pdf waits.
        assertEquals("two run at a time", new HashSet<>(Arrays.asList("GET /a.pdf HTTP/1.1",
                "GET /b.pdf HTTP/1.1")), new HashSet<>(files.requests));

        // Releasing lets a and b finish, which frees a slot for c.pdf.
        files.release.countDown();
        waitFor(() -> storage("Download/c.pdf").exists() && storage("Download/b.pdf").exists()
                && storage("Download/a-1.pdf").exists(), 10000);
        // Closing the server socket makes accept throw, which ends the accept thread.
        files.socket.close();
        assertEquals(1, storage("Download/a.pdf").length());
        // 20000 bytes = 10000 sent at once + min(10000, 20000 - 10000) sent after release.
        assertEquals(20000, storage("Download/a-1.pdf").length());
        // a.pdf, a-1.pdf, b.pdf and c.pdf make four names, so no temporary .download file remains.
        assertEquals("no .download file is left", 4, storage("Download").list().length);
        assertEquals(3, historyRows().size());
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals("Download completed", shadowOf(done).getContentTitle());
        // The toast repeats the notification's text with "Download completed" on a new line.
        assertEquals(shadowOf(done).getContentText() + "\nDownload completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyScreenOpensInfoAndDeletesRows() throws Exception {
        // 20000 bytes show below as 19.5 KB: 20000 / 1024 = 19.53.
        server.put("/clip.mp4", "video/mp4", new byte[20000]);
        Activity main = AppRunner.launch();
        // TYPE "Movies" chooses the folder under external storage that the file is saved to.
        AppRunner.show(download(main, server.url("/clip.mp4")).putExtra("TYPE", "Movies"));
        startServices();
        waitFor(() -> storage("Movies/clip.mp4").exists(), 10000);
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        // The completion notification's content intent opens the history screen.
        Activity history = AppRunner.show(shadowOf(done.contentIntent).getSavedIntent());
        AppRunner.idle(100);
        ListView list = history.findViewById(android.R.id.list);
        View row = list.getChildAt(0);
        assertEquals("clip.mp4", text(row, R.id.filename));
        assertEquals("Completed (19.5 KB)", text(row, R.id.status));
        assertEquals(View.GONE, row.findViewById(R.id.progressbar).getVisibility());

        // Tapping a completed row opens the file with ACTION_VIEW, its file URI and the type
        // mapped from its .mp4 extension.
        list.performItemClick(row, 0, 0);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(storage("Movies/clip.mp4")), open.getData());
        assertEquals("video/mp4", open.getType());

        assertEquals(Arrays.asList("Play", "Delete", "Details"), longPress(row));
        // Item 2 is Details, which opens a dialog that shows where the file was saved.
        pick(2);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Saved to: " + storage("Movies/clip.mp4")));
        longPress(row);
        // Item 1 is Delete: it removes the row from the list and from the database, but the file
        // stays.
        pick(1);
        AppRunner.idle(100);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue("the file stays", storage("Movies/clip.mp4").exists());
        assertEquals(0, historyRows().size());
    }

    @Test
    public void oneUrlByIntentWarnsOfLowDiskAndIsCancelled() throws Exception {
        // The body is announced as 1000000 bytes, but only 10000 are sent before release and 10000
        // after, so the transfer can never complete and the cancel decides the outcome.
        SlowServer slow = new SlowServer(1000000);
        // 100 blocks in all with 10 free and 10 available, which is little enough to bring up the
        // low-storage warning.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        Activity main = AppRunner.launch();
        // NAME "a/Big file.bin" shows as "Big file.bin", TYPE "Music" chooses the folder, and
        // REL_ITEM_PAGE_URI is kept in the stored row, as the asserts below check.
        Intent intent = new Intent("DOWNLOAD").setDataAndType(Uri.parse(slow.url("/get?id=7")),
                "application/octet-stream").putExtra("NAME", "a/Big file.bin").putExtra("TYPE", "Music")
                .putExtra("MODE", "direct").putExtra("REL_ITEM_PAGE_URI", Uri.parse("http://127.0.0.1/item"));
        Activity history = AppRunner.show(deliver(main, intent));
        startServices();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Little storage is left for Big file.bin.", shadowOf(warning).getMessage().toString());
        View row = ((ListView) history.findViewById(android.R.id.list)).getChildAt(0);
        assertTrue(text(row, R.id.status).startsWith("Downloading"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressbar).getVisibility());
        // While it runs, the file has a temporary name: the file name, a number, then .download.
        assertTrue(storage("Music").list()[0].matches("Big file\\.bin\\.\\d+\\.download"));
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // A running row's menu offers only Cancel download and Details; item 0 cancels.
        assertEquals(Arrays.asList("Cancel download", "Details"), longPress(row));
        pick(0);
        // Releasing lets the server thread finish once the download has been cancelled.
        slow.release.countDown();
        waitFor(() -> text(row, R.id.status).startsWith("Failed"), 10000);
        assertEquals("Failed: The download was cancelled.", text(row, R.id.status));
        // Cancelling removes the temporary file.
        assertEquals("nothing is left", 0, storage("Music").list().length);
        Download saved = historyRows().get(0);
        assertEquals("Big file.bin", saved.getDisplayName());
        assertEquals(Uri.parse("http://127.0.0.1/item"), saved.getRelItemPageUri());
        slow.socket.close();
    }

    @Test
    public void errorsShowAsTheCodeSetsThem() throws Exception {
        server.put("/paid.bin", 402, "text/plain", new byte[1]);
        server.put("/w.bin", "application/octet-stream", new byte[1]);
        Activity main = AppRunner.launch();
        startServices();
        AppRunner.show(DownloadActivity.newIntentToView(main));
        // Opening the history screen by itself starts the service; the assert takes that start off
        // the queue.
        assertEquals("the history screen starts the download service", DownloadService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A file where the Download folder should be makes the folder impossible to create, which
        // produces the write error.
        Files.write(storage("Download").toPath(), new byte[1]);
        assertEquals("The file could not be written.: w.bin", fail(main, "/w.bin"));
        storage("Download").delete();
        // TestServer does not have this path, so it fails as a download error.
        assertEquals("The download failed.: missing.bin", fail(main, "/missing.bin"));
        assertEquals("The server asks for payment.: paid.bin", fail(main, "/paid.bin"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the failure happens at start, and the message names the whole URL
        // instead of a file name.
        assertEquals("No storage was found.: " + server.url("/w.bin"), fail(main, "/w.bin"));
        assertEquals("No storage was found.: " + server.url("/w.bin"), fail(main, "/w.bin"));
        // Failures at start leave no slot taken: with storage back, the next download runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRunner.show(download(main, server.url("/w.bin")));
        waitFor(() -> storage("Download/w.bin").exists(), 10000);
    }

    @Test
    public void historyIsTrimmedToItsCapacity() throws Exception {
        // The capacity is kept as a string preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("historyCapacity", "10").commit();
        Activity main = AppRunner.launch();
        Activity history = AppRunner.show(DownloadActivity.newIntentToView(main));
        startServices();
        for (int i = 1; i <= 12; i++) {
            fail(main, "/n" + i);
            // The 2 ms pause keeps the twelve failures apart, so that the two oldest, n1 and n2,
            // are the ones trimmed and n3 comes first.
            Thread.sleep(2);
        }
        ListView list = history.findViewById(android.R.id.list);
        AppRunner.show(DownloadActivity.newIntentToView(main));
        List<Download> rows = historyRows();
        assertEquals(10, rows.size());
        assertEquals(server.url("/n3"), rows.get(0).getSourceUri().toString());
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void historyOverItsCapacityAtStartIsListedOnce() throws Exception {
        Activity main = AppRunner.launch();
        startServices();
        for (int i = 1; i <= 12; i++) {
            fail(main, "/n" + i);
        }
        // The capacity is lowered only after all 12 rows are stored, so no trim has happened yet.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("historyCapacity", "10").commit();
        // The next process's manager opens the 12 stored rows, and its trim deletes 2.
        endProcess();
        // A new manager opens the stored rows as the next process would, and its start trims them.
        new DownloadManager(app).setDownloadConfiguration((SGApplication) app).start();
        ListView list = AppRunner.show(DownloadActivity.newIntentToView(main)).findViewById(android.R.id.list);
        // Ten rows: each survivor is listed once, with no duplicate left by the trim.
        assertEquals(10, list.getAdapter().getCount());
    }

    /** Queues the URL (a 404 unless the server has it) and returns the error dialog's message. */
    private String fail(Activity main, String path) {
        // The dialog seen before is kept, so the wait notices a new dialog by identity even when
        // its message repeats the last one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppRunner.show(download(main, server.url(path)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Another app's intent to download one URL, as the host delivers it. */
    static Intent download(Context from, String url) {
        return deliver(from, new Intent("DOWNLOAD", Uri.parse(url)));
    }

    /** Points the intent at the activity that the manifest declares for it, as startActivity does. */
    private static Intent deliver(Context from, Intent intent) {
        // Resolving with MATCH_DEFAULT_ONLY matches what startActivity would pick; the assert
        // fails if the manifest sends DOWNLOAD to another activity.
        ActivityInfo target = from.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(DownloadActivity.class.getName(), target.name);
        return intent.setClassName(target.packageName, target.name);
    }

    /** Long-presses the row and returns the titles of the context menu that it opens. */
    private static List<String> longPress(View row) {
        row.performLongClick();
        // The row's context menu appears as an alert dialog with a list, and the titles are read
        // from that list's adapter.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Idling runs the work that the chosen item posts before the caller checks it.
        AppRunner.idle(10);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The rows of the history database, as the code reads them. */
    static List<Download> historyRows() {
        // The store is opened and closed on each call, so each call reads what the database holds
        // at that moment.
        DownloadHistoryStore store = DownloadHistoryStore.open(RuntimeEnvironment.getApplication());
        List<Download> rows = store.fetchAll();
        store.close();
        return rows;
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Creates the service that the app started, as a device would, and hands it each start. */
    static void startServices() {
        Intent intent;
        // Drains every queued start: the first one also builds the service, and every start, the
        // first included, goes to startCommand.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    static void waitFor(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        // Polls every 50 ms through AppRunner.idle, so that main-thread callbacks posted by
        // download threads run; the condition is tested once more after the deadline.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppRunner.idle(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Answers each GET with a body of the given length: its first 10000 bytes at once, the rest
     * once released, so the downloads stay running until then.
     */
    private static class SlowServer {
        /**
         * Port 0 takes a free port on loopback only, with a backlog of 10.
         */
        final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * A copy-on-write list, because serve threads add to it while the test reads it.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final int length;

        SlowServer(int length) throws Exception {
            this.length = length;
            new Thread(() -> {
                try {
                    // One thread per connection lets parallel downloads be served at the same
                    // time; accept throws once the socket is closed, which ends the loop.
                    while (true) {
                        Socket client = socket.accept();
                        new Thread(() -> serve(client)).start();
                    }
                } catch (Exception e) {
                    // closed
                }
            }).start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }

        private void serve(Socket client) {
            try (Socket s = client) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Records the request line, such as "GET /a.pdf HTTP/1.1".
                requests.add(in.readLine());
                // Skips header lines up to the blank line that ends the request.
                while (!in.readLine().isEmpty()) {
                    // the request's headers
                }
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                        + "Content-Length: " + length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(new byte[10000]);
                out.flush();
                // Every connection blocks here until the test counts the latch down.
                release.await();
                out.write(new byte[Math.min(10000, length - 10000)]);
            } catch (Exception e) {
                // the download stopped reading
            }
        }
    }
}
