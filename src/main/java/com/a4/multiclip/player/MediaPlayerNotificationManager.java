/*
 * Keeps the media player service in the foreground with an ongoing notification while video plays
 * and the player screen is not visible. Three pieces of state drive updateNotification: the
 * attached service, whether the player UI is presented, and the media last started. Each present,
 * dismiss or start call recomputes it, but attaching a service does not, so a change made with no
 * service attached takes effect only at the next such call. initialize must supply the application
 * context before any notification is built, because building reads resources and creates pending
 * intents from it.
 */
package com.a4.multiclip.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import app.MediaPlayerService;
import app.R;
import app.playlist.activity.VideoPlayActivity;
import app.playlist.player.PlayerMediaInfo;
import app.playlist.player.PlaylistAccessorImpl;

import com.common.android.mediaplayer.AbsMediaPlayerService;
import com.common.android.mediaplayer.MediaPlayerInterface;

public class MediaPlayerNotificationManager implements MediaPlayerInterface.NotificationManager {
    public static void initialize(Context applicationContext) {
        getInstance().setApplicationContext(applicationContext);
    }

    private static final int NOTIFICATION_ID_PLAYING = 1;

    // region Singleton
    private static MediaPlayerNotificationManager sharedInstance = new MediaPlayerNotificationManager();

    public static MediaPlayerNotificationManager getInstance() {
        return sharedInstance;
    }
    // endregion

    private Context applicationContext;

    private Context getApplicationContext() {
        return applicationContext;
    }

    private void setApplicationContext(Context ctx) {
        applicationContext = ctx;
    }

    // Service
    private Service mediaPlayerService;

    // region Player UI State
    private boolean playerUIPresented;

    public void onPlayerUIPresent() {
        playerUIPresented = true;
        updateNotification();
    }

    public void onPlayerUIDismiss() {
        playerUIPresented = false;
        updateNotification();
    }

    // endregion

    @Override
    public void onServiceAvailable(AbsMediaPlayerService service) {
        mediaPlayerService = service;
    }

    @Override
    public void onServiceUnavailable(AbsMediaPlayerService service) {
        // Compared by identity so that a late unavailable callback from an older service does not
        // clear a newer one.
        if (mediaPlayerService == service) {
            mediaPlayerService = null;
        }
    }

    private PlayerMediaInfo currentPlayingMedia;

    @Override
    public void onStartPlaying(MediaPlayerInterface.MediaInfo mediaInfo) {
        // Requires a PlayerMediaInfo; any other MediaInfo type fails this cast.
        currentPlayingMedia = (PlayerMediaInfo) mediaInfo;
        updateNotification();
    }

    private void updateNotification() {
        if (mediaPlayerService != null) {
            // With the player screen visible the notification is not needed, so foreground state
            // is dropped and true removes the notification. When the screen is hidden, foreground
            // starts only once some media has started.
            if (playerUIPresented) {
                // Do foreground release.
                mediaPlayerService.stopForeground(true);
            } else {
                // Started playing. Do foreground.
                if (null != currentPlayingMedia) {
                    Notification notification = createNotificationToStartForegorund(currentPlayingMedia);
                    mediaPlayerService.startForeground(NOTIFICATION_ID_PLAYING, notification);
                }
            }
        }
    }

    private Notification createNotificationToStartForegorund(PlayerMediaInfo media) {
        PlaylistAccessorImpl playlist = media.getPlaylist();

        int iconDrawableId = R.drawable.icon;
        Context appCtx = getApplicationContext();

        Bitmap icon = BitmapFactory.decodeResource(appCtx.getResources(), iconDrawableId);

        // The title falls back from the media title to the last URI path segment and then to a
        // fixed label; for example, an empty title with a URI ending in clips/a.mp4 gives a.mp4.
        String title = null;
        if (media != null) {
            title = media.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = media.getUri().getLastPathSegment();
            }
        }
        if (TextUtils.isEmpty(title)) {
            title = "Unknown Video";
        }

        String text = playlist.getListTitle();
        if (TextUtils.isEmpty(text)) {
            text = "";
        }

        // Both pending intents use NOTIFICATION_ID_PLAYING as their request code. Tapping the
        // notification opens the video player, and the pause action sends MediaPlayerService its
        // stop intent, with FLAG_UPDATE_CURRENT refreshing the extras of an existing matching
        // intent.
        PendingIntent contentIntent = PendingIntent.getActivity(appCtx, NOTIFICATION_ID_PLAYING, VideoPlayActivity.createViewIntent(appCtx), 0);

        PendingIntent stopIntent = PendingIntent.getService(appCtx, NOTIFICATION_ID_PLAYING, AbsMediaPlayerService.createStopIntent(appCtx, MediaPlayerService.class), PendingIntent.FLAG_UPDATE_CURRENT);

        return (new NotificationCompat.Builder(appCtx))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .setSmallIcon(iconDrawableId)
                .setLargeIcon(icon)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .addAction(android.R.drawable.ic_media_pause, appCtx.getString(R.string.stop_background_playing), stopIntent)
                .build();
    }
}
