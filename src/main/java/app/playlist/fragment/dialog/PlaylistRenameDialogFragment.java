/*
 * Lets the user rename one playlist. It loads the current name of the playlist whose id is in the
 * arguments, prefills an editable field with it, and on confirmation writes the new name through
 * PlaylistUtil. The lookup runs on each onCreateDialog, and the field it fills is kept in
 * mTitleEdit for the positive listener to read. Results are reported only by Toast, and a failure
 * inside the rename call becomes an error Toast.
 */
package app.playlist.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.R;
import app.playlist.provider.VideoCacheContentProvider;
import app.playlist.util.PlaylistUtil;

public class PlaylistRenameDialogFragment extends DialogFragment {

    /**
     * Private, so within this class only newInstance supplies the id.
     */
    private static final String ARG_PLAYLIST_ID = "playlistId";

    private static final String TAG = PlaylistRenameDialogFragment.class.getSimpleName();

    /**
     * Assigned in onCreateDialog and read by the positive listener for the new name.
     */
    private EditText mTitleEdit;

    public static PlaylistRenameDialogFragment newInstance(long playlistId) {
        PlaylistRenameDialogFragment f = new PlaylistRenameDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        f.setArguments(args);
        return f;
    }

    /**
     * DialogFragment.
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long playlistId = getArguments().getLong(ARG_PLAYLIST_ID);
        Uri dataUri = VideoCacheContentProvider.getContentUri(getActivity(), VideoCacheContentProvider.Contract.Playlists.CONTENT_URI);
        // The id is both appended to the URI and bound in the "_id = ?" selection below.
        dataUri = ContentUris.withAppendedId(dataUri, playlistId);
        String selection = "_id = ?";
        String[] selectionArgs = new String[] {String.valueOf(playlistId)};
        Cursor cursor = getActivity().getContentResolver().query(dataUri, null, selection, selectionArgs, null);
        String title;
        try {
            // Only the first row is read, and the name column is located by its column name rather
            // than by position.
            cursor.moveToFirst();
            title = cursor.getString(cursor.getColumnIndex("name"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        final View view = getActivity().getLayoutInflater().inflate(R.layout.playlist__dialog_playlist_rename, null);
        mTitleEdit = (EditText) view.findViewById(R.id.playlist_name);
        // Prefilled with the current name, so the user edits it rather than retyping it.
        mTitleEdit.setText(title);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.playlist__enter_title)
                .setView(view)
                .setPositiveButton(R.string.playlist__rename, mPositiveButtonOnClickListener)
                .setNegativeButton(R.string.playlist__cancel, null)
                .setCancelable(true)
                .create();
    }

    private DialogInterface.OnClickListener mPositiveButtonOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            long playlistId = getArguments().getLong(ARG_PLAYLIST_ID);
            final String newName = mTitleEdit.getText().toString();
            // An empty name puts an error on the field and cancels the dialog, and no rename is
            // attempted.
            if (TextUtils.isEmpty(newName)) {
                mTitleEdit.setError(getString(R.string.playlist__enter_title));
                dialog.cancel();
            } else {
                try {
                    // Any exception from the rename is caught and reported by Toast.
                    PlaylistUtil.rename(getActivity(), playlistId, newName);
                    Toast.makeText(getActivity(), R.string.playlist__playlist_renamed, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.playlist__error_rename_playlist, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

}
