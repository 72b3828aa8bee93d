/*
 * Lets the user edit the title of one video cache row. onCreateDialog looks up the row whose id
 * comes from the arguments, fills an EditText with its "title" column, and builds the dialog
 * around that view. The positive-button listener reads the edited text back and passes it to
 * LocalVideoManager.rename, reporting the result with a toast. mTitleEdit is the state the two
 * share: it is set while the dialog is built and read on click.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.R;
import app.playlist.provider.VideoCacheContentProvider;
import app.playlist.util.LocalVideoManager;

public class VideoCacheRenameDialogFragment extends DialogFragment {
    private static final String TAG = VideoCacheRenameDialogFragment.class.getSimpleName();

    private static final String ARG_VIDEO_CACHE_ID = "videoCacheId";

    public static VideoCacheRenameDialogFragment newInstance(long videoCacheId) {
        VideoCacheRenameDialogFragment f = new VideoCacheRenameDialogFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_VIDEO_CACHE_ID, videoCacheId);
        f.setArguments(args);

        return f;
    }

    private EditText mTitleEdit;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long videocacheId = getArguments().getLong(ARG_VIDEO_CACHE_ID);

        // The id is appended to the URI and is also repeated in the "_id = ?" selection, so both
        // point at the same single row.
        Uri uri = ContentUris.withAppendedId(
                VideoCacheContentProvider.getContentUri(getActivity(), VideoCacheContentProvider.Contract.VideoCaches.CONTENT_URI),
                videocacheId);
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(videocacheId) };

        // A null projection returns every column of the row.
        Cursor cursor = getActivity().getContentResolver().query(uri, null, selection, selectionArgs, null);

        String title;
        try {
            // Only the first row is read, and the title is taken from its "title" column.
            cursor.moveToFirst();
            title = cursor.getString(cursor.getColumnIndex("title"));

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with a null parent because AlertDialog supplies the container once
        // setView is called.
        View dialogView = inflater.inflate(R.layout.playlist__dialog_video_cache_rename, null);

        mTitleEdit = (EditText) dialogView.findViewById(R.id.edit_title);
        mTitleEdit.setText(title);

        return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.playlist__enter_title)
        .setView(dialogView)
        .setPositiveButton(R.string.playlist__rename, mPositiveButtonOnClickListener)
        .setNegativeButton(R.string.playlist__cancel, null)
        .setCancelable(true)
        .create();
    }

    private DialogInterface.OnClickListener mPositiveButtonOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            long videoCacheId = getArguments().getLong(ARG_VIDEO_CACHE_ID);

            String newName = mTitleEdit.getText().toString();

            // TextUtils.isEmpty is true for null or zero length, so "" sets an error on the field
            // and cancels the dialog without renaming. A value such as " " is not empty and goes
            // on to rename.
            if (TextUtils.isEmpty(newName)) {
                mTitleEdit.setError(getString(R.string.playlist__enter_title));
                dialog.cancel();

            } else {
                // Any exception from rename becomes an error toast and is not rethrown.
                try {
                    LocalVideoManager.getInstance().rename(getActivity(), videoCacheId, newName);
                    Toast.makeText(getActivity(), R.string.playlist__video_cache_renamed, Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.playlist__error_rename_video_cache, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
