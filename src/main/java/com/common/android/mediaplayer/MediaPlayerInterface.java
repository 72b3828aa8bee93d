/*
 * Contract that the service's clients use to drive playback. It extends MediaController's control
 * interface and adds media selection, display attachment, and listeners that receive this
 * interface rather than the raw MediaPlayer. NotificationManager is the hook a service subclass
 * supplies to learn of the service's lifecycle and of each playback start.
 */
package com.common.android.mediaplayer;

import android.net.Uri;
import android.view.SurfaceHolder;
import android.widget.MediaController;

public interface MediaPlayerInterface extends MediaController.MediaPlayerControl {
    public interface MediaInfo {
        Uri getUri();
    }

    /**
     * 在新的{@link MediaInfo}上开始播放时，由媒体播放器通知。
     */
    public interface NotificationManager {
        /**
         * 在{@link android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)}中调用
         */
        void onStartPlaying(final MediaInfo mediaInfo);

        /**
         * Called from AbsMediaPlayerService.onCreate after the player is wired, and
         * onServiceUnavailable from onDestroy before the player is released.
         */
        void onServiceAvailable(AbsMediaPlayerService mediaPlayerService);
        void onServiceUnavailable(AbsMediaPlayerService mediaPlayerService);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayerInterface mp);
    }

    public void setOnPreparedListener(OnPreparedListener listener);

    public interface OnCompletionListener {
        void onCompletion(MediaPlayerInterface mp);
    }

    public void setOnCompletionListener(OnCompletionListener listener);

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayerInterface mp, int percent);
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    public interface OnErrorListener {
        void onError(MediaPlayerInterface mp, int what, int extra);
    }

    public void setOnErrorListener(OnErrorListener listener);

    /**
     * The implementation plays only when the Uri's path names an existing file; otherwise nothing
     * happens.
     */
    public void playMedia(MediaInfo video);

    public MediaInfo getCurrentMedia();

    public void setDisplay(SurfaceHolder holder);

    /**
     * With reset true, while playing, the implementation re-prepares the current media on the new
     * surface from the current position.
     */
    public void setDisplay(SurfaceHolder holder, boolean reset);

    public boolean isCurrentMediaAudioOnly();
}
