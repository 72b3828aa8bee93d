/*
 * Specialises the playlist picker so that choosing a playlist immediately adds, moves or copies
 * the videos in its arguments into it. Picking an existing row reaches the private delegate
 * through the parent's onSelectItem, which applies ARG_ACTION and reports the result by Toast; a
 * null result stops there. Creation is always offered. Its button opens
 * PlaylistCreateDialogFragment with this fragment's own arguments instead of the parent's generic
 * create dialog, so the new playlist gets the same action there and this fragment's delegate is
 * not called for it.
 */
package app.playlist.fragment.dialog;

import android.os.Bundle;
import android.widget.Toast;

import app.R;
import app.playlist.entity.Playlist;
import app.playlist.util.PlaylistUtil;

public class PlaylistSelectDialogFragment extends GenericPlaylistSelectDialogFragment {

    public static final String ARG_ACTION = "action";
    public static final String ARG_VIDEO_CACHE_IDS = "videoCacheIds";
    public static final String ARG_PLAYLISTS_MEMBER_IDS = "playlistsMemberIds";

    /**
     * There is no create-only action here. These values match PlaylistCreateDialogFragment, which
     * receives this same bundle.
     */
    public static final int ACTION_ADD = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_COPY = 3;

    private static final String TAG = PlaylistSelectDialogFragment.class.getSimpleName();

    /**
     * Delegate.
     */

    private Delegate delegate = new Delegate() {
        @Override
        public void onSelectPlaylist(GenericPlaylistSelectDialogFragment f, Playlist result) {
            if (result != null) {
                performActionOnPlaylist(result);
            }
        }

    };

    @Override
    protected Delegate getDelegate() {
        return delegate;
    }

    public static PlaylistSelectDialogFragment newInstance(long[] ids) {
        // Defaults to a plain add with no member ids.
        return newInstance(ACTION_ADD, ids, null);
    }

    public static PlaylistSelectDialogFragment newInstance(int action, long[] cacheIds, long[] memberIds) {
        Bundle args = new Bundle();
        args.putInt(ARG_ACTION, action);
        args.putLongArray(ARG_VIDEO_CACHE_IDS, cacheIds);
        args.putLongArray(ARG_PLAYLISTS_MEMBER_IDS, memberIds);
        // Always true, so the parent's getCreateButtonTitle returns the new-playlist label.
        args.putBoolean(GenericPlaylistSelectDialogFragment.ARG_CREATE_ALLOWED, true);
        PlaylistSelectDialogFragment f = new PlaylistSelectDialogFragment();
        f.setArguments(args);
        return f;
    }

    private void performActionOnPlaylist(Playlist playlist) {
        long playlistId = playlist.id;
        String playlistName = playlist.name;
        int action = getArguments().getInt(ARG_ACTION);
        long[] cacheIds = getArguments().getLongArray(ARG_VIDEO_CACHE_IDS);
        long[] memberIds = getArguments().getLongArray(ARG_PLAYLISTS_MEMBER_IDS);
        try {
            // Every action starts by adding the videos to the chosen playlist.
            PlaylistUtil.addVideos(getActivity(), playlistId, cacheIds);
            // A move then removes the old playlist entries by member id; when the add throws, the
            // removal does not run.
            if (action == ACTION_MOVE) {
                PlaylistUtil.removeFromPlaylist(getActivity(), memberIds);
            }
            String message = null;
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
        } catch (Exception e) {
            String message = null;
            switch (action) {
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

    @Override
    protected void createNewPlaylist() {
        // No target fragment is set and the arguments are passed on, so the create dialog performs
        // the action itself through its own delegate.
        PlaylistCreateDialogFragment f = PlaylistCreateDialogFragment.newInstance(getArguments());
        f.show(getFragmentManager(), "playlist");
    }

}
