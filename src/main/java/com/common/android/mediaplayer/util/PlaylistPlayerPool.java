package com.common.android.mediaplayer.util;

import com.common.android.mediaplayer.MediaPlayerInterface;
import com.common.android.mediaplayer.PlaylistPlayer;
import com.common.android.mediaplayer.PlaylistPlayerImpl;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Process-wide cache holding one PlaylistPlayer per MediaPlayerInterface, keyed weakly.
 */
public class PlaylistPlayerPool {

    private static PlaylistPlayerPool   sharedPool = new PlaylistPlayerPool();

    public static PlaylistPlayerPool getSharedPool() {
        return sharedPool;
    }

    /**
     * Values are weak too, as a player holds its interface. The interface's listeners hold the
     * player, so it lives as long as the interface.
     */
    private WeakHashMap<MediaPlayerInterface, WeakReference<PlaylistPlayer>> players = new WeakHashMap<MediaPlayerInterface, WeakReference<PlaylistPlayer>>();

    public PlaylistPlayer getPlaylistPlayer(MediaPlayerInterface mpi) {
        // Lookup and insert share one lock, so concurrent callers with the same interface get one
        // player.
        synchronized (this) {
            WeakReference<PlaylistPlayer> entry = players.get(mpi);
            PlaylistPlayer player = entry == null ? null : entry.get();
            if (player == null) {
                player = new PlaylistPlayerImpl(mpi);
                players.put(mpi, new WeakReference<PlaylistPlayer>(player));
            }
            return player;
        }
    }

}
