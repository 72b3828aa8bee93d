/*
 * Extends the create dialog so that the new playlist is used right away. Depending on ARG_ACTION,
 * it either only announces the creation, or adds the videos in ARG_VIDEO_CACHE_IDS to the playlist
 * and, for a move, also removes the entries in ARG_PLAYLISTS_MEMBER_IDS. The parent's create
 * button calls getDelegate, which here returns a private delegate, so no DelegateProvider is
 * consulted; the null result from cancel is ignored. Outcomes are reported only through Toasts,
 * and any exception during the work becomes an action-specific error Toast.
 * PlaylistSelectDialogFragment passes its own argument bundle through newInstance(Bundle), which
 * is why both classes share keys and action codes.
 */
package app.playlist.fragment.dialog;

import android.os.Bundle;
import android.widget.Toast;

import app.R;
import app.playlist.entity.Playlist;
import app.playlist.util.PlaylistUtil;

public class PlaylistCreateDialogFragment extends GenericPlaylistCreateDialogFragment {

    /**
     * Same key strings as PlaylistSelectDialogFragment, which lets that fragment's argument bundle
     * be reused here unchanged.
     */
    public static final String ARG_ACTION = "action";
    public static final String ARG_VIDEO_CACHE_IDS = "videoCacheIds";
    public static final String ARG_PLAYLISTS_MEMBER_IDS = "playlistsMemberIds";

    /**
     * Values 1 to 3 match the constants in PlaylistSelectDialogFragment; 0 exists only here, for a
     * plain creation.
     */
    public static final int ACTION_CREATE = 0;
    public static final int ACTION_ADD = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_COPY = 3;

    private static final String TAG = PlaylistCreateDialogFragment.class.getSimpleName();

    /**
     * Delegate.
     */

    private Delegate delegate = new Delegate() {
        @Override
        public void onCreatePlaylist(GenericPlaylistCreateDialogFragment f, Playlist result) {
            // Null means the user pressed cancel in the parent dialog, and then nothing further
            // happens.
            if (result != null) {
                performActionOnPlaylist(result);
            }
        }

    };

    @Override
    protected Delegate getDelegate() {
        return delegate;
    }

    public static PlaylistCreateDialogFragment newInstance() {
        PlaylistCreateDialogFragment f = new PlaylistCreateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ACTION, ACTION_CREATE);
        f.setArguments(args);
        return f;
    }

    /**
     * ARG_ACTION is stored as ACTION_ADD, so the given videos are added to the new playlist.
     */
    public static PlaylistCreateDialogFragment newInstance(long[] ids) {
        PlaylistCreateDialogFragment f = new PlaylistCreateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ACTION, ACTION_ADD);
        args.putLongArray(ARG_VIDEO_CACHE_IDS, ids);
        f.setArguments(args);
        return f;
    }

    /**
     * Used by PlaylistSelectDialogFragment to forward its own arguments, so the action, video ids
     * and member ids carry over.
     */
    public static PlaylistCreateDialogFragment newInstance(Bundle args) {
        PlaylistCreateDialogFragment f = new PlaylistCreateDialogFragment();
        f.setArguments(args);
        return f;
    }

    private void performActionOnPlaylist(Playlist playlist) {
        long playlistId = playlist.id;
        String playlistName = playlist.name;
        // getInt returns 0 when the key is missing, and 0 equals ACTION_CREATE.
        int action = getArguments().getInt(ARG_ACTION);
        long[] cacheIds = getArguments().getLongArray(ARG_VIDEO_CACHE_IDS);
        long[] memberIds = getArguments().getLongArray(ARG_PLAYLISTS_MEMBER_IDS);

        String message = null;
        try {
            if (action == ACTION_CREATE) {
                Toast.makeText(getActivity(), R.string.playlist__playlist_created, Toast.LENGTH_SHORT).show();
            } else {
                // Add, move and copy all begin by adding the videos. The parent has already
                // created the playlist, so playlistId is the new playlist's id.
                PlaylistUtil.addVideos(getActivity(), playlistId, cacheIds);
                // A move is an add followed by removing the old memberships; if the add throws,
                // the removal is skipped.
                if (action == ACTION_MOVE) {
                    PlaylistUtil.removeFromPlaylist(getActivity(), memberIds);
                }
                switch (action) {
                    case ACTION_ADD:
                        message = getString(R.string.playlist__videos_added_to_playlist, playlistName);
                        break;
                    case ACTION_MOVE:
                        message = getString(R.string.playlist__videos_moved_to_playlist, playlistName);
                        break;
                    case ACTION_COPY:
                        message = getString(R.string.playlist__videos_copied_to_playlist, playlistName);
                        break;
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // An exception from either step lands here, so a removal that fails after a successful
            // add is still reported as a failed move.
            message = null;
            switch (action) {
                case ACTION_CREATE:
                    message = getString(R.string.playlist__error_create_playlist);
                    break;
                case ACTION_ADD:
                    message = getString(R.string.playlist__error_add_to_playlist);
                    break;
                case ACTION_MOVE:
                    message = getString(R.string.playlist__error_move_to_playlist);
                    break;
                case ACTION_COPY:
                    message = getString(R.string.playlist__error_copy_to_playlist);
                    break;
            }
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
