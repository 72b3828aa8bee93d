package com.common.android.mediaplayer.util;

import com.common.android.mediaplayer.MediaPlayerInterface;
import com.common.android.mediaplayer.PlaylistPlayer;
import com.common.android.mediaplayer.PlaylistPlayerImpl;

import java.util.WeakHashMap;

/**
 * Process-wide cache holding one PlaylistPlayer per MediaPlayerInterface, keyed weakly.
 */
public class PlaylistPlayerPool {

    private static PlaylistPlayerPool   sharedPool = new PlaylistPlayerPool();

    public static PlaylistPlayerPool getSharedPool() {
        return sharedPool;
    }

    private WeakHashMap<MediaPlayerInterface, PlaylistPlayer> players = new WeakHashMap<MediaPlayerInterface, PlaylistPlayer>();

    public PlaylistPlayer getPlaylistPlayer(MediaPlayerInterface mpi) {
        // Lookup and insert share one lock, so concurrent callers with the same interface get one
        // player.
        synchronized (this) {
            PlaylistPlayer player = players.get(mpi);
            if (player == null) {
                player = new PlaylistPlayerImpl(mpi);
                players.put(mpi, player);
            }
            return player;
        }
    }

}
