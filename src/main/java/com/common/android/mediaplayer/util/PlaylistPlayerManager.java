/*
 * Connects a caller to a media player service and hands out a playlist player for it. start()
 * binds to the given service class. When the binding arrives, the inner connection takes the
 * MediaPlayerInterface from the service's LocalBinder, gets that interface's player from the
 * shared PlaylistPlayerPool, stores it and calls onConnected. Until then, and after an unexpected
 * disconnect, player is null, so getPlaylistPlayer returns null and the display setters do
 * nothing. stop() detaches the surface and then unbinds.
 */
package com.common.android.mediaplayer.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.widget.MediaController;

import com.common.android.mediaplayer.AbsMediaPlayerService;
import com.common.android.mediaplayer.MediaPlayerInterface;
import com.common.android.mediaplayer.PlaylistPlayer;
import com.common.android.mediaplayer.PlaylistPlayerImpl;

public class PlaylistPlayerManager {

    public static interface Callback {
        public void onConnected();
        public void onDisconnected();
    }

    private Context                        context;
    private Class<? extends AbsMediaPlayerService> serviceClass;
    private Callback                       callback;
    private PlaylistPlayerImpl                    player;
    private LocalServiceConnection         serviceConnection = new LocalServiceConnection();

    /**
     * Blocks construction without the context, service class and callback that every binding step
     * uses.
     */
    private PlaylistPlayerManager() {}

    public PlaylistPlayerManager(
            Context context,
            Class<? extends AbsMediaPlayerService> serviceClass,
            Callback callback)
    {
        this.context      = context;
        this.serviceClass = serviceClass;
        this.callback     = callback;
    }

    public PlaylistPlayer getPlaylistPlayer() {
        return player;
    }

    private MediaPlayerInterface getMediaPlayerInterface() {
        return player == null ? null : player.getMediaPlayerInterface();
    }

    public void setDisplay(SurfaceHolder sh) {
        // Before the service connects this is a no-op rather than a failure.
        if (player != null) getMediaPlayerInterface().setDisplay(sh);
    }

    public void setDisplay(SurfaceHolder sh, boolean reset) {
        if (player != null) getMediaPlayerInterface().setDisplay(sh, reset);
    }

    private void bindService(Class<? extends Service> service) {
        // BIND_AUTO_CREATE creates the service if it is not running; the binding belongs to the
        // passed context, and stop() releases it through that same context.
        context.bindService(new Intent(context.getApplicationContext(), service), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        context.unbindService(serviceConnection);
    }

    public void start() {
        bindService(serviceClass);
    }

    public void stop() {
        // Clears the surface while the player is still reachable. Unbinding does not trigger
        // onServiceDisconnected, so player keeps its last value after stop().
        setDisplay(null);
        unbindService();
    }

    public void attachMediaController(MediaController contoller) {
        // Before onConnected this passes null, because getMediaPlayerInterface returns null when
        // there is no player.
        contoller.setMediaPlayer(getMediaPlayerInterface());
    }

    /**
     * Service Connections
     */

    private class LocalServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the bound service to return AbsMediaPlayerService.LocalBinder; any
            // other binder fails here with ClassCastException.
            AbsMediaPlayerService.LocalBinder binder = (AbsMediaPlayerService.LocalBinder) service;
            MediaPlayerInterface mediaPlayerInterface = binder.getMediaPlayerInterface();
            // The pool creates only PlaylistPlayerImpl instances and returns the same player for
            // the same interface while that player is alive, so managers that receive the same
            // interface share one player.
            player = (PlaylistPlayerImpl) PlaylistPlayerPool.getSharedPool().getPlaylistPlayer(mediaPlayerInterface);
            callback.onConnected();
        }

        public void onServiceDisconnected(ComponentName name) {
            // The callback runs while player is still set; the reference is dropped only
            // afterwards.
            callback.onDisconnected();
            player = null;
        }
    }


}
