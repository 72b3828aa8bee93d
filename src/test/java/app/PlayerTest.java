/*
 * Robolectric tests of video playback. One test goes from a playlist row into the player screen
 * and checks next, previous, repeat, shuffle, fullscreen, and playback kept up in the background
 * through the foreground notification. Another drives a PlaylistPlayer directly over five cursor
 * rows to check shuffle and repeat-all, and a third checks that the shared PlaylistPlayerPool lets
 * a destroyed service's player interface be collected. Playback state is read from the service's
 * MediaPlayer through its shadow, with getMediaPlayer called by name; the PlaylistTest helpers add
 * videos, open the first playlist, tap rows and settle the looper.
 */
package app;

import static app.PlaylistTest.addVideo;
import static app.PlaylistTest.openVideosOfFirstPlaylist;
import static app.PlaylistTest.settle;
import static app.PlaylistTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import app.playlist.activity.VideoPlayActivity;
import app.playlist.player.PlaylistAccessorImpl;
import app.playlist.player.PlaylistPlayerPlaylistFragment;
import app.playlist.util.PlaylistUtil;

import com.common.android.mediaplayer.AbsMediaPlayerService;
import com.common.android.mediaplayer.MediaPlayerInterface;
import com.common.android.mediaplayer.PlaylistPlayer;
import com.common.android.mediaplayer.util.PlaylistPlayerPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * The player, started from a row of a playlist's videos.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void playsTheQueueWithControlsAndKeepsPlayingInTheBackground() throws IOException {
        Activity top = AppRunner.launch();
        Application app = RuntimeEnvironment.getApplication();
        long defaultId = PlaylistUtil.getDefaultPlaylistId(app);
        for (String title : new String[] {"A", "B", "C"}) {
            addVideo(app, defaultId, title, null);
            File file = new File(app.getFilesDir(), title + ".mp4");
            file.createNewFile();
            // a device decodes the file; Robolectric's player needs its length
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // a device binds the service by itself; Robolectric needs the binder handed to it
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.onBind(null));

        // Row 1 is B, so playback starts at B with A before it and C after it, which enables both
        // buttons.
        tap((ListView) openVideosOfFirstPlaylist(top).findViewById(R.id.listview), 1);
        ActivityController<VideoPlayActivity> controller =
                Robolectric.buildActivity(VideoPlayActivity.class, AppRunner.nextStartedActivity(1000)).setup();
        VideoPlayActivity screen = controller.get();
        settle();
        View queueView = null;
        // Searches the fragments for the one that shows the queue, and its view gives the list and
        // the current title.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaylistPlayerPlaylistFragment) {
                queueView = f.getView();
            }
        }
        ListView queue = (ListView) queueView.findViewById(R.id.listview);
        TextView playing = (TextView) queueView.findViewById(R.id.text_title);
        View previous = screen.findViewById(R.id.button_previous);
        View next = screen.findViewById(R.id.button_next);
        TextView repeat = (TextView) screen.findViewById(R.id.button_repeat_mode);
        assertPlaying(service, queue, playing, 1, "B");
        assertTrue(previous.isEnabled() && next.isEnabled());

        next.performClick();
        settle();
        assertPlaying(service, queue, playing, 2, "C");
        assertTrue(previous.isEnabled());
        // At position 2 of 3 with repeat off, there is no next video.
        assertFalse("repeat off ends at the last video", next.isEnabled());
        repeat.performClick();
        assertEquals("Repeat: all", repeat.getText().toString());
        assertTrue(next.isEnabled());
        // With repeat all, next wraps from position 2 to 0.
        next.performClick();
        settle();
        assertPlaying(service, queue, playing, 0, "A");
        repeat.performClick();
        assertEquals("Repeat: one", repeat.getText().toString());
        // With repeat one, next plays A again.
        next.performClick();
        settle();
        assertPlaying(service, queue, playing, 0, "A");
        repeat.performClick();
        assertEquals("Repeat: off", repeat.getText().toString());
        TextView shuffle = (TextView) screen.findViewById(R.id.button_shuffle_mode);
        shuffle.performClick();
        assertEquals("Shuffle: on", shuffle.getText().toString());
        // With shuffle on, tapping a row still plays that row.
        tap(queue, 2);
        settle();
        assertPlaying(service, queue, playing, 2, "C");
        shuffle.performClick();
        tap(queue, 1);
        settle();
        assertPlaying(service, queue, playing, 1, "B");

        screen.findViewById(R.id.button_fullscreen).performClick();
        settle();
        assertTrue(fullscreen(screen));
        // Fullscreen removes the controller frame, and closing it from the toolbar menu brings the
        // frame back.
        assertNull(screen.findViewById(R.id.frame_controller));
        ((Toolbar) screen.findViewById(R.id.toolbar_ab)).getMenu()
                .performIdentifierAction(R.id.menu_close_fullscreen_video, 0);
        settle();
        assertFalse(fullscreen(screen));
        assertNotNull(screen.findViewById(R.id.frame_controller));

        controller.pause().stop();
        // Pausing and stopping the screen leaves the service playing, and its foreground
        // notification shows the current title.
        assertEquals(ShadowMediaPlayer.State.STARTED, state(service));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TITLE));
        // Reopened from the notification, the controls follow the queue that the player holds.
        VideoPlayActivity reopened = Robolectric.buildActivity(VideoPlayActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        settle();
        assertTrue(reopened.findViewById(R.id.button_previous).isEnabled());
        assertTrue(reopened.findViewById(R.id.button_next).isEnabled());
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(AbsMediaPlayerService.ACTION_PAUSE, stop.getAction());
        // The pause action is delivered by calling onStartCommand on the service directly.
        service.onStartCommand(stop, 0, 2); // the system delivers the action to the service
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(service));
        // Pausing also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void shufflePlaysEachVideoOnceAndRepeatAllGoesOn() {
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        PlaylistPlayer player = PlaylistPlayerPool.getSharedPool().getPlaylistPlayer(
                ((AbsMediaPlayerService.LocalBinder) service.onBind(null)).getMediaPlayerInterface());
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "video_cache_destination_uri",
                "video_cache_duration", "video_cache_thumbnail_uri", "video_cache_filesize", "video_cache_title"});
        for (int i = 0; i < 5; i++) {
            rows.addRow(new Object[] {i + 1, "file:///none/" + i + ".mp4", 60, null, 1000, "V" + i});
        }
        // Starts at position 2 of 5 and only then turns shuffle on, so the order from there is
        // shuffled.
        player.play(new PlaylistAccessorImpl(1, "List", rows), 2);
        player.setShufflePlayOn(true);

        Set<Integer> played = new HashSet<>();
        played.add(player.getCurrentPosition());
        while (player.hasNext()) {
            assertTrue(player.moveToNext());
            // Set.add returns false for a position already played, which fails the assert.
            assertTrue("played twice: " + player.getCurrentPosition(), played.add(player.getCurrentPosition()));
        }
        // The start plus each move covers all five positions.
        assertEquals(5, played.size());
        // At the end of a shuffled run with repeat off, moveToNext returns false, but a previous
        // video remains.
        assertFalse(player.moveToNext());
        assertTrue(player.hasPrevious());

        // Repeat all gives a next again, and it moves to a position other than the last one.
        player.setRepeatMode(PlaylistPlayer.RepeatMode.All);
        int last = player.getCurrentPosition();
        assertTrue(player.hasNext());
        assertTrue(player.moveToNext());
        assertTrue(player.getCurrentPosition() != last);
    }

    @Test
    public void theSharedPoolLetsADestroyedServicesPlayerGo() throws InterruptedException {
        // The reference is made in another method, so no local variable here keeps the interface
        // strongly reachable; GC is requested up to 50 times, 10 ms apart.
        WeakReference<MediaPlayerInterface> destroyed = interfaceOfADestroyedService();
        for (int i = 0; i < 50 && destroyed.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(destroyed.get());
    }

    /** A service that the player used, as the manager uses it, and that has since been destroyed. */
    private static WeakReference<MediaPlayerInterface> interfaceOfADestroyedService() {
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create();
        MediaPlayerInterface used = ((AbsMediaPlayerService.LocalBinder) service.get().onBind(null)).getMediaPlayerInterface();
        // The pool is asked for a player over this interface, so the test fails if the pool holds
        // on to it.
        PlaylistPlayerPool.getSharedPool().getPlaylistPlayer(used);
        service.destroy();
        return new WeakReference<>(used);
    }

    private static void assertPlaying(MediaPlayerService service, ListView queue, TextView playing,
            int position, String title) {
        // The queue's checked row marks the position now playing.
        assertEquals(position, queue.getCheckedItemPosition());
        assertEquals(title, playing.getText().toString());
        Application app = RuntimeEnvironment.getApplication();
        // The player's data source must be the file named after the title.
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(new File(app.getFilesDir(), title + ".mp4"))),
                shadowOf(mediaPlayer(service)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, state(service));
    }

    private static boolean fullscreen(Activity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static MediaPlayer mediaPlayer(MediaPlayerService service) {
        return ReflectionHelpers.callInstanceMethod(service, "getMediaPlayer");
    }

    private static ShadowMediaPlayer.State state(MediaPlayerService service) {
        return shadowOf(mediaPlayer(service)).getState();
    }
}
