/*
 * Asks the user to confirm deleting one or more playlists given by id, and deletes them through
 * PlaylistUtil when confirmed. onCreateDialog queries the playlists' names so the confirmation
 * message can list them, one per line under the prompt. The positive listener reads the ids again
 * from the arguments instead of using anything kept by onCreateDialog, and it reports success or
 * failure with a Toast. With no ids, only a Toast is shown and no dialog is built.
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

public class PlaylistRemoveDialogFragment extends DialogFragment {

    /**
     * Holds the ids as a long array, read both when the dialog is built and when removal is
     * confirmed.
     */
    public static final String ARG_PLAYLIST_IDS = "playlistIds";

    private static final String TAG = PlaylistRemoveDialogFragment.class.getSimpleName();

    public static PlaylistRemoveDialogFragment newInstance(long[] playlistIds) {
        final PlaylistRemoveDialogFragment f = new PlaylistRemoveDialogFragment();
        Bundle args = new Bundle();
        args.putLongArray(ARG_PLAYLIST_IDS, playlistIds);
        f.setArguments(args);
        return f;
    }

    /**
     * DialogFragment.
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final long[] playlistIds = getArguments().getLongArray(ARG_PLAYLIST_IDS);
        AlertDialog dialog = null;
        // For a null or empty array no query runs, and onCreateDialog returns null instead of a
        // dialog.
        if (playlistIds == null || playlistIds.length == 0) {
            Toast.makeText(getActivity(), R.string.playlist__select_playlist, Toast.LENGTH_SHORT).show();
        } else {
            Uri uri = VideoCacheContentProvider.getContentUri(getActivity(), VideoCacheContentProvider.Contract.Playlists.CONTENT_URI);
            // One ? placeholder per id keeps the ids as bound arguments. For ids {4, 9}, the
            // selection becomes "_id IN (?,?)" with args {"4","9"}.
            String[] tmp = new String[playlistIds.length];
            String[] selectionArgs = new String[playlistIds.length];
            for (int i = 0; i < playlistIds.length; i++) {
                tmp[i] = "?";
                selectionArgs[i] = String.valueOf(playlistIds[i]);
            }
            String selection = "_id IN ("
                    + TextUtils.join(",", tmp) + ")";
            // Sorting by _id makes the listed names follow ascending id order, not the order of
            // the given array.
            String sortOrder = "_id";
            Cursor cursor = getActivity().getContentResolver().query(uri, null, selection, selectionArgs, sortOrder);
            List<String> names = new ArrayList<>();
            try {
                // An id with no matching row simply adds no name to the list.
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The message is the prompt, a blank line, then one name per line.
            String message = getString(R.string.playlist__remove_playlist_confirmation_message) + "\n\n" + TextUtils.join("\n", names);
            // The negative button has no listener, so pressing it only closes the dialog.
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.playlist__remove_confirmation)
                    .setMessage(message)
                    .setPositiveButton(R.string.playlist__remove, mPositiveButtonOnClickListener)
                    .setNegativeButton(R.string.playlist__cancel, null)
                    .create();
        }
        return dialog;
    }

    private DialogInterface.OnClickListener mPositiveButtonOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final long[] playlistIds = getArguments().getLongArray(ARG_PLAYLIST_IDS);
            try {
                // Any exception from the removal is caught and shown as an error Toast instead of
                // leaving the click handler.
                PlaylistUtil.remove(getActivity(), playlistIds);
                Toast.makeText(getActivity(), R.string.playlist__playlists_removed, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.playlist__error_remove_playlists, Toast.LENGTH_SHORT).show();
            }
        }
    };

}
