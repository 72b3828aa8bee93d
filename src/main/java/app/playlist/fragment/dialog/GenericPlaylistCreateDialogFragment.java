/*
 * Shows a dialog with one text field for a playlist name and, on confirmation, creates the
 * playlist through PlaylistUtil and hands the result to a delegate. The delegate is looked up at
 * each click: the target fragment is tried first, then the hosting activity, whichever implements
 * DelegateProvider. The create button reports a Playlist carrying the new id and the typed name,
 * and the cancel button reports null, so the receiver tells the two outcomes apart by the null
 * result. onCreateDialog must run before either listener, because it assigns the name field that
 * the create listener reads.
 */
package app.playlist.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.R;
import app.playlist.entity.Playlist;
import app.playlist.util.PlaylistUtil;

public class GenericPlaylistCreateDialogFragment extends DialogFragment {

    /**
     * Assigned in onCreateDialog. The create listener reads the typed name from it and shows a
     * validation error on it.
     */
    private EditText listNameField;

    /**
     * Delegates.
     */

    public interface Delegate {

        void onCreatePlaylist(GenericPlaylistCreateDialogFragment fragment, Playlist result);

    }

    public interface DelegateProvider {

        Delegate getDelegate(GenericPlaylistCreateDialogFragment fragment);

    }

    public static GenericPlaylistCreateDialogFragment newInstance() {
        GenericPlaylistCreateDialogFragment f = new GenericPlaylistCreateDialogFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * The target fragment takes precedence over the activity, so a fragment that opened this
     * dialog with setTargetFragment receives the callback even when its activity is also a
     * provider. Returns null when neither one implements DelegateProvider.
     */
    protected DelegateProvider getDelegateProvider() {
        return getTargetFragment() instanceof DelegateProvider
                ? (DelegateProvider) getTargetFragment()
                : getActivity() instanceof DelegateProvider ? (DelegateProvider) getActivity() : null;
    }

    /**
     * PlaylistCreateDialogFragment overrides this with its own delegate, which bypasses the
     * provider lookup entirely.
     */
    protected Delegate getDelegate() {
        return getDelegateProvider().getDelegate(this);
    }

    /**
     * Click listeners.
     */

    private DialogInterface.OnClickListener cancelButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A null result tells the delegate that the user cancelled.
            getDelegate().onCreatePlaylist(GenericPlaylistCreateDialogFragment.this, null);
        }
    };

    private DialogInterface.OnClickListener createButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String playlistName = listNameField.getText().toString();
            // An empty name puts an error message on the field, and neither the create call nor
            // the delegate call happens.
            if (TextUtils.isEmpty(playlistName)) {
                listNameField.setError(getString(R.string.playlist__enter_playlist_name));
            } else {
                // The returned id is copied into a fresh Playlist together with the typed name, so
                // the delegate gets a complete object without querying again.
                long playlistId = PlaylistUtil.create(getActivity(), playlistName);
                Playlist playlist = new Playlist();
                playlist.id = playlistId;
                playlist.name = playlistName;
                getDelegate().onCreatePlaylist(GenericPlaylistCreateDialogFragment.this, playlist);
            }
        }
    };

    /**
     * DialogFragment.
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog hosts the view itself through
        // setView.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.playlist__dialog_playlist_create, null);
        listNameField = (EditText) view.findViewById(R.id.playlist_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.playlist__new_playlist)
                .setPositiveButton(R.string.playlist__create, createButtonClickListener)
                .setNegativeButton(R.string.playlist__cancel, cancelButtonClickListener)
                .setView(view)
                .setCancelable(true);

        return builder.create();
    }

}
