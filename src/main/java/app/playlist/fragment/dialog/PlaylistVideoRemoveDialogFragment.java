/*
 * Shows a confirmation dialog listing the titles of the playlist members whose row ids arrive in
 * the fragment arguments, and removes those members when the user confirms. onCreateDialog reads
 * the id array, queries the playlist-members content URI with one bound placeholder per id, and
 * joins the returned titles under a fixed message. The positive-button listener reads the same
 * argument array again and passes it to PlaylistUtil.removeFromPlaylist, then shows a success
 * toast or, on any exception, an error toast. The arguments must be set through newInstance before
 * the dialog is created.
 */
package app.playlist.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import app.R;
import app.playlist.provider.VideoCacheContentProvider;
import app.playlist.util.PlaylistUtil;

import java.util.ArrayList;
import java.util.List;

public class PlaylistVideoRemoveDialogFragment extends DialogFragment {
    private static final String TAG = PlaylistVideoRemoveDialogFragment.class.getSimpleName();

    public static final String ARG_PLAYLISTS_MEMBER_IDS = "playlistsMemberIds";

    /**
     * The ids go into the argument bundle, so the framework restores them when it re-creates the
     * fragment, and both onCreateDialog and the click listener read them from there.
     */
    public static PlaylistVideoRemoveDialogFragment newInstance(long[] playlistsMemberIds) {
        PlaylistVideoRemoveDialogFragment f = new PlaylistVideoRemoveDialogFragment();

        Bundle args = new Bundle();
        args.putLongArray(ARG_PLAYLISTS_MEMBER_IDS, playlistsMemberIds);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        long[] playlistsMemberIds = getArguments().getLongArray(ARG_PLAYLISTS_MEMBER_IDS);

        AlertDialog dialog = null;
        // When the array is null or empty, no query runs and onCreateDialog returns null instead
        // of a dialog.
        if (playlistsMemberIds != null && playlistsMemberIds.length != 0) {

            // Builds one "?" per id alongside the string form of each id. For ids {7, 12, 30} the
            // selection becomes "_id IN (?,?,?)" with args "7", "12", "30", so the values are
            // bound rather than written into the SQL text.
            String[] tmp = new String[playlistsMemberIds.length];
            String[] selectionArgs = new String[playlistsMemberIds.length];
            for (int i = 0 ; i < playlistsMemberIds.length ; i++) {
                    tmp[i] = "?";
                    selectionArgs[i] = String.valueOf(playlistsMemberIds[i]);
            }
    
            // query for getting the name of video caches
            Uri uri = VideoCacheContentProvider.getContentUri(getActivity(), VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);
            String[] projection = { "video_cache_title" };
            String selection = "_id IN (" + TextUtils.join(",", tmp) + ")";
            // Sorting by _id makes the listed titles follow row-id order, not the order of the
            // argument array.
            String sortOrder = "_id";

            Cursor cursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    
            List<String> titles = new ArrayList<>();
            // The finally block closes the cursor even when reading a title throws.
            try {
                while (cursor.moveToNext()) {
                    titles.add(cursor.getString(cursor.getColumnIndex("video_cache_title")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The message is the confirmation text, a blank line, then one title per line.
            String message = getString(R.string.playlist__remove_playlists_member_confirmation_message) + "\n\n" +
                    TextUtils.join("\n", titles);
    
            // The negative button has no listener, so it only dismisses the dialog, and the dialog
            // can also be cancelled with back.
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.playlist__remove_confirmation)
                    .setMessage(message)
                    .setPositiveButton(R.string.playlist__remove, mPositiveButtonOnClickListener)
                    .setNegativeButton(R.string.playlist__cancel, null)
                    .setCancelable(true)
                    .create();
        }

        return dialog;
    }

    /**
     * Runs on the positive button. It reads the ids from the arguments again rather than keeping
     * the array from onCreateDialog.
     */
    private DialogInterface.OnClickListener mPositiveButtonOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            long[] playlistsMemberIds = getArguments().getLongArray(ARG_PLAYLISTS_MEMBER_IDS);

            try {
                PlaylistUtil.removeFromPlaylist(getActivity(), playlistsMemberIds);
                Toast.makeText(getActivity(), R.string.playlist__videos_removed_from_playlist, Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.playlist__error_remove_videos_from_playlist, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
