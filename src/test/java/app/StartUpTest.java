/*
 * Launches the app once through AppRunner and checks what start-up leaves behind: the top screen,
 * the single licence request and its locked result, the objects Application.onCreate sets up, the
 * first-launch flag and the video-site handlers. Every check reads global state after launch
 * returns, so all of them depend on AppRunner having run the splash through to MainActivity.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.playlist.util.PlaylistUtil;

import com.a4.multiclip.CCM;
import com.a4.multiclip.FileFinderEx;
import com.a4.multiclip.TopFragment;
import com.a4.multiclip.download.DownloadManager;
import com.a4.multiclip.util.SecretFeaturesUtil;
import com.common.android.app.mopub.AdManagerMopubBackend;
import com.common.android.easyadkit.AdManager;
import com.common.android.filefinder.FileFinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The app's start, from Application.onCreate through the splash to the top screen. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void startSetsUpTheAppAsksTheLicenceServerAndShowsTheTopScreenLocked() {
        Activity top = AppRunner.launch();
        Context app = RuntimeEnvironment.getApplication();

        assertEquals(MainActivity.class, top.getClass());
        // The top screen's container holds TopFragment.
        assertTrue(((MainActivity) top).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer) instanceof TopFragment);

        // The splash asked the licence stand-in (featuresunlock_host) once and got its answer, a
        // refusal (a failed request, a bad status or body would log a warning): the app stays locked.
        List<ShadowLog.LogItem> licence = ShadowLog.getLogsForTag("AccLog");
        // Exactly one entry under the AccLog tag, so the request was made once.
        assertEquals(1, licence.size());
        assertEquals(Log.DEBUG, licence.get(0).type);
        // The message carries the request URL, built from the featuresunlock_host resource and the
        // app's bundle id; the version is not checked.
        assertTrue(licence.get(0).msg, licence.get(0).msg.startsWith(
                "fetch http://" + app.getString(R.string.featuresunlock_host) + "/boot?bundleId=org.sample.clipapp&version="));
        // The refusal leaves the features locked.
        assertFalse(SecretFeaturesUtil.getSecretFeatures(app).isUnlocked());

        // Application.onCreate: class map, the MoPub ad backend, download manager, "Default" playlist.
        assertEquals(SettingActivity.class, CCM.activity(com.a4.multiclip.SettingActivity.class));
        assertTrue(AdManager.getInstance().getBackend() instanceof AdManagerMopubBackend);
        // A one-element array lets the lambda write the status; -1 stays if the callback has not
        // run, so the assertion needs waitForReady to call back before it returns.
        final int[] ready = {-1};
        DownloadManager.getDefaultManager().waitForReady(status -> ready[0] = status);
        assertEquals(DownloadManager.STATUS_READY, ready[0]);
        long playlistId = PlaylistUtil.getDefaultPlaylistId(app);
        // The first playlist row is the default playlist, titled "Default".
        try (Cursor c = PlaylistUtil.openCursorForPlaylistIdentifiersAndTitles(app)) {
            assertTrue(c.moveToFirst());
            assertEquals(playlistId, c.getLong(0));
            assertEquals("Default", c.getString(1));
        }

        // The first launch is recorded only once the main activity started (no ad before it).
        assertTrue(app.getSharedPreferences("FirstLaunchRecorder", 0).getBoolean("didLaunch", false));

        // Video-site handlers; YouTube, set up by performExtraSetupForVideoSources, only as an
        // extra handler while locked.
        assertEquals("vimeo", FileFinder.getInstance().handlerForUri(Uri.parse("http://vimeo.com/123")).handlerId());
        assertEquals("dailymotion", FileFinder.getInstance()
                .handlerForUri(Uri.parse("http://www.dailymotion.com/video/x1")).handlerId());
        Uri youtube = Uri.parse("http://www.youtube.com/watch?v=abcdefghijk");
        // While locked, the main finder has no handler for this URL; only FileFinderEx has one.
        assertNull(FileFinder.getInstance().handlerForUri(youtube));
        assertEquals("youtube", FileFinderEx.getInstance().handlerForUri(youtube).handlerId());
    }
}
