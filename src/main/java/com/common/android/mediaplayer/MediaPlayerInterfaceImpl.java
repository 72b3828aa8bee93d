/*
 * Adapter between the service's MediaPlayer and its clients. As the player's listener it caches
 * capability flags, buffer percentage and video size, and forwards events to listeners registered
 * through MediaPlayerInterface. playMedia resets the player, sets a data source and prepares
 * asynchronously. onPrepared then reads capabilities, applies the pending start position, notifies
 * the NotificationManager and starts playback. The player is fetched from the service on each use,
 * so this class shares it rather than owning it.
 */
package com.common.android.mediaplayer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.File;

class MediaPlayerInterfaceImpl implements MediaPlayerInterface, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    private SurfaceHolder mSurfaceHolder;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnErrorListener mOnErrorListener;
    private int mVideoWidth;
    private int mVideoHeight;
    private Uri mCurrentPlayingVideoUri;
    private MediaInfo mCurrentPlayingVideo;
    /**
     * Position in milliseconds sought once preparation finishes; 0 means starting from the
     * beginning.
     */
    private int mInitialPlaybackPosition;
    /**
     * These flags stay false until the first onPrepared.
     */
    private boolean mCanPause;
    private boolean mCanSeekBack;
    private boolean mCanSeekForward;
    private final AbsMediaPlayerService mediaPlayerService;
    /**
     * Last percent reported by onBufferingUpdate; it stays 0 before any report.
     */
    private int mCurrentBufferPercentage;
    private NotificationManager notificationManager;

    public MediaPlayerInterfaceImpl(AbsMediaPlayerService mediaPlayerService) {
        this.mediaPlayerService = mediaPlayerService;
    }

    private MediaPlayer getMediaPlayer(){
        return mediaPlayerService.getMediaPlayer();
    }

    void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }


    @Override
    public boolean canPause() {
        return mCanPause;
    }

    @Override
    public boolean canSeekBackward() {
        return mCanSeekBack;
    }

    @Override
    public boolean canSeekForward() {
        return mCanSeekForward;
    }

    @Override
    public int getAudioSessionId() {
        MediaPlayer mp = getMediaPlayer();
        // The player is null after the service's onDestroy.
        return mp == null ? 0 : mp.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        return mCurrentBufferPercentage;
    }

    @Override
    public int getCurrentPosition() {
        // Reports the player's position, including while paused mid-media.
        return getMediaPlayer().getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // Yields -1 unless playing; e.g. paused 30 s in, this returns -1 while getCurrentPosition
        // returns 30000.
        return getMediaPlayer().isPlaying() ? getMediaPlayer().getDuration() : -1;
    }

    @Override
    public boolean isPlaying() {
        return getMediaPlayer().isPlaying();
    }

    @Override
    public void pause() {
        // Pausing only while playing avoids calling pause from a state where MediaPlayer rejects
        // it.
        if (getMediaPlayer().isPlaying()) {
            getMediaPlayer().pause();
        }
    }

    @Override
    public void seekTo(int pos) {
        getMediaPlayer().seekTo(pos);
    }

    @Override
    public void start() {
        getMediaPlayer().start();
    }

    public void stop() {
        pause();
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        MediaMetadata data = MediaMetadata.getMetadata(mp, false, false);
        if (data != null) {
            // A missing key counts as allowed and a present key decides by its boolean: no
            // PAUSE_AVAILABLE entry gives true, an entry set to false gives false.
            mCanPause = !data.has(MediaMetadata.PAUSE_AVAILABLE) || data.getBoolean(MediaMetadata.PAUSE_AVAILABLE);
            mCanSeekBack = !data.has(MediaMetadata.SEEK_BACKWARD_AVAILABLE) || data.getBoolean(MediaMetadata.SEEK_BACKWARD_AVAILABLE);
            mCanSeekForward = !data.has(MediaMetadata.SEEK_FORWARD_AVAILABLE) || data.getBoolean(MediaMetadata.SEEK_FORWARD_AVAILABLE);
        } else {
            // When metadata cannot be read, every control is allowed.
            mCanSeekForward = mCanSeekBack = mCanPause = true;
        }

        setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
        // The seek comes before start, so a re-prepare from setDisplay resumes at the saved
        // position, e.g. 45000 ms.
        if (mInitialPlaybackPosition > 0) {
            mp.seekTo(mInitialPlaybackPosition);
        }
        // Relies on setNotificationManager having run, which initializeMediaPlayer does before any
        // player listener is registered.
        notificationManager.onStartPlaying(getCurrentMedia());
        mp.start();

        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Passing false leaves foreground state but keeps the notification shown.
        mediaPlayerService.stopForeground(false);
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mCurrentBufferPercentage = percent;
        if (mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        setVideoSize(width, height);
    }

    private void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // The surface is resized only when both dimensions are known and a holder is attached;
        // audio-only media reports 0 and leaves the surface alone.
        if (mVideoWidth != 0 && mVideoHeight != 0 && mSurfaceHolder != null) {
            mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false marks the info event as not handled.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(this, what, extra);
        }
        // Returning false tells MediaPlayer the error was not handled, so it then calls its
        // OnCompletionListener, which also reaches onCompletion here.
        return false;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        setDisplay(sh, false);
    }

    @Override
    public void setDisplay(SurfaceHolder sh, boolean reset) {
        mSurfaceHolder = sh;
        getMediaPlayer().setDisplay(sh);
        // Applies the cached size to the newly attached holder.
        setVideoSize(mVideoWidth, mVideoHeight);
        // Restarts only when a reset is asked for, a surface is present and the player is playing;
        // paused media is not re-prepared.
        if (mSurfaceHolder != null && getMediaPlayer().isPlaying() && reset) {
            playVideoInternal(mCurrentPlayingVideo, mCurrentPlayingVideoUri, getMediaPlayer().getCurrentPosition());
        }
    }

    @Override
    public void playMedia(MediaInfo video) {
        Uri uri = video.getUri();
        // The Uri's path is checked as a local file path; if no such file exists, the call does
        // nothing and the current media stays unchanged.
        File file = new File(uri.getPath());
        if (file.exists()) {
            playVideoInternal(video, uri);
        }
    }

    private void playVideoInternal(MediaInfo video, Uri uri){
        playVideoInternal(video, uri,0);
    }

    private void playVideoInternal(MediaInfo video, Uri uri, int position) {
        try {
            // The new media is recorded before reset, so getCurrentMedia reports it even when
            // setDataSource throws; a thrown exception is dropped and onPrepared never follows.
            mCurrentPlayingVideo = video;
            mCurrentPlayingVideoUri = uri;
            mInitialPlaybackPosition = position;
            // reset returns the player to the idle state, the state setDataSource requires,
            // whatever it was doing before.
            getMediaPlayer().reset();
            getMediaPlayer().setDataSource(mediaPlayerService.getApplicationContext(), uri);
            // prepareAsync returns at once; playback continues in onPrepared.
            getMediaPlayer().prepareAsync();
        } catch (Exception e){
        }
    }

    @Override
    public MediaInfo getCurrentMedia(){
        return mCurrentPlayingVideo;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }


    public void release() {
    }


    @Override
    public boolean isCurrentMediaAudioOnly(){
        return isAudioOnly(getMediaPlayer());
    }

    private boolean isAudioOnly(MediaPlayer mp) {
        boolean audioOnly = false;
        if (mp != null) {
            try {
                // On API 16 and above, any video track makes the media not audio-only, and an
                // empty track list counts as audio-only. Older versions treat a video height of 0
                // as audio-only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
                    audioOnly = true;
                    for (MediaPlayer.TrackInfo t : tracks) {
                        if (t.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                            audioOnly = false;
                            break;
                        }
                    }
                } else {
                    audioOnly = mp.getVideoHeight() == 0;
                }
            } catch (IllegalStateException e) {
            }
        }
        // Stays false when the player is null or when getTrackInfo throws IllegalStateException
        // because the player is in a state that rejects the call.
        return audioOnly;
    }
}
