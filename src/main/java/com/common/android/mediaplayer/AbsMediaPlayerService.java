/*
 * Base Android Service that owns one MediaPlayer and exposes it to bound clients through
 * MediaPlayerInterfaceImpl. onCreate registers that implementation as the player's prepared,
 * completion, buffering, info and error listener. It then reports the service to the subclass's
 * NotificationManager, and onDestroy reports its removal and releases the player. Clients bind to
 * obtain the interface through LocalBinder, while a start command carrying ACTION_PAUSE leaves
 * foreground state and pauses. The static maps hold readable names for MediaPlayer info and error
 * codes.
 */
package com.common.android.mediaplayer;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.util.SparseArrayCompat;

/**
 * 运行MediaPlayer的前台服务
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public abstract class AbsMediaPlayerService extends Service {

    /**
     * Hands out the interface created in onCreate; it is null after onDestroy.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerInterface getMediaPlayerInterface() {
            return mMediaPlayerInterface;
        }
    }
    /**
     * Action set by createStopIntent and matched in onStartCommand.
     */
    public static final String ACTION_PAUSE = "pause";

    /**
     * Static, so shared by all instances; each constructor call puts the same keys again,
     * overwriting rather than adding entries.
     */
    static SparseArrayCompat<String> sMediaInfoMap = new SparseArrayCompat<String>();
    static SparseArrayCompat<String> sMediaErrorMap = new SparseArrayCompat<String>();

    /**
     * Created with the object rather than in onCreate, so getMediaPlayer is usable as soon as the
     * service exists; onDestroy sets it to null.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private MediaPlayerInterfaceImpl mMediaPlayerInterface;

    /** 填充媒体信息码和错误码的名称表 */
    public AbsMediaPlayerService() {
        sMediaInfoMap.put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING, "MEDIA_INFO_BAD_INTERLEAVING");
        sMediaInfoMap.put(MediaPlayer.MEDIA_INFO_BUFFERING_END, "MEDIA_INFO_BUFFERING_END");
        sMediaInfoMap.put(MediaPlayer.MEDIA_INFO_BUFFERING_START, "MEDIA_INFO_BUFFERING_START");
        sMediaInfoMap.put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, "MEDIA_INFO_METADATA_UPDATE");
        sMediaInfoMap.put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, "MEDIA_INFO_NOT_SEEKABLE");
        sMediaInfoMap.put(MediaPlayer.MEDIA_INFO_UNKNOWN, "MEDIA_INFO_UNKNOWN");
        // Only added on API 17 and above, where this constant exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) sMediaInfoMap.put(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, "MEDIA_INFO_VIDEO_RENDERING_START");
        sMediaInfoMap.put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
        sMediaErrorMap.put(MediaPlayer.MEDIA_ERROR_UNKNOWN, "MEDIA_ERROR_UNKNOWN");
        sMediaErrorMap.put(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "MEDIA_ERROR_SERVER_DIED");
        sMediaErrorMap.put(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sMediaErrorMap.put(MediaPlayer.MEDIA_ERROR_IO, "");
            sMediaErrorMap.put(MediaPlayer.MEDIA_ERROR_MALFORMED, "MEDIA_ERROR_MALFORMED");
            sMediaErrorMap.put(MediaPlayer.MEDIA_ERROR_TIMED_OUT, "MEDIA_ERROR_TIMED_OUT");
            sMediaErrorMap.put(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "MEDIA_ERROR_UNSUPPORTED");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, but every binder returns the same mMediaPlayerInterface.
        return new LocalBinder();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The player's listeners and notification manager are wired before the NotificationManager
        // learns that the service is available.
        initializeMediaPlayer();
        getNotificationManager().onServiceAvailable(this);
    }

    private void initializeMediaPlayer() {
        mMediaPlayerInterface = new MediaPlayerInterfaceImpl(this);
        mMediaPlayerInterface.setNotificationManager(getNotificationManager());
        mMediaPlayer.setOnPreparedListener(mMediaPlayerInterface);
        mMediaPlayer.setOnCompletionListener(mMediaPlayerInterface);
        mMediaPlayer.setOnBufferingUpdateListener(mMediaPlayerInterface);
        mMediaPlayer.setOnInfoListener(mMediaPlayerInterface);
        mMediaPlayer.setOnErrorListener(mMediaPlayerInterface);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    }

    /**
     * 处理启动命令，收到暂停动作时暂停播放。
     * @return {@link #START_NOT_STICKY}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(ACTION_PAUSE.equals(action)){
            handlePauseIntent(intent,startId);
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * 服务销毁时调用，释放播放器。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The notification manager hears of the shutdown while the player still exists; the player
        // is released afterwards.
        getNotificationManager().onServiceUnavailable(this);
        mMediaPlayer.release();
        // After this, getMediaPlayer returns null; MediaPlayerInterfaceImpl.getAudioSessionId
        // checks for that and returns 0.
        mMediaPlayer = null;
        mMediaPlayerInterface.release();
        mMediaPlayerInterface = null;
    }

    /**
     * Called twice in onCreate and once in onDestroy; the instance given in initializeMediaPlayer
     * is the one that receives onStartPlaying.
     */
    protected abstract MediaPlayerInterface.NotificationManager getNotificationManager();
    /**
     * Builds an explicit intent for the given service class; sent with startService, it reaches
     * onStartCommand and pauses playback.
     */
    public static Intent createStopIntent(Context ctx, Class<? extends AbsMediaPlayerService> serviceClass) {
        Intent intent = new Intent(ctx,serviceClass);
        intent.setAction(ACTION_PAUSE);
        return intent;
    }

    private void handlePauseIntent(Intent intent, int startId) {
        // 退出前台状态并移除通知，然后暂停播放
        stopForeground(true);
        // Skips pausing once onDestroy has cleared the interface.
        if (mMediaPlayerInterface != null) {
            mMediaPlayerInterface.pause();
        }
    }
}
