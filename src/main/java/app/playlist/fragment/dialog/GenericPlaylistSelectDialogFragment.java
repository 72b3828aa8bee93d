/*
 * Lists the stored playlists in a selection dialog and reports the chosen Playlist, or null, to a
 * delegate found on the target fragment or the activity. Rows come from
 * PlaylistUtil.openCursorForPlaylists and are labelled by the name column. onSelectItem treats its
 * argument either as a dialog button constant or as a row position in the cursor returned by
 * getCursor. The negative button opens GenericPlaylistCreateDialogFragment with this fragment as
 * its target. This class is that dialog's DelegateProvider and forwards its result, including a
 * null from cancel, through onSelectPlaylist.
 */
package app.playlist.fragment.dialog;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import app.R;
import app.playlist.entity.Playlist;
import app.playlist.util.PlaylistUtil;
import app.widget.AbsGenericSelectDialogFragment;

public class GenericPlaylistSelectDialogFragment
        extends AbsGenericSelectDialogFragment
        implements GenericPlaylistCreateDialogFragment.DelegateProvider {

    /**
     * Read by isCreateAllowed, which falls back to false when the key is absent.
     */
    public static final String ARG_CREATE_ALLOWED = "createAllowed";

    /**
     * Delegates.
     */

    public interface Delegate {

        void onSelectPlaylist(GenericPlaylistSelectDialogFragment fragment, Playlist result);

    }

    public interface DelegateProvider {

        Delegate getDelegate(GenericPlaylistSelectDialogFragment fragment);

    }

    public static GenericPlaylistSelectDialogFragment newInstance() {
        // Without the create option, getCreateButtonTitle returns null.
        return newInstance(false);
    }

    public static GenericPlaylistSelectDialogFragment newInstance(boolean createAllowed) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_CREATE_ALLOWED, createAllowed);

        GenericPlaylistSelectDialogFragment f = new GenericPlaylistSelectDialogFragment();
        f.setArguments(args);
        return f;
    }

    protected DelegateProvider getDelegateProvider() {
        return getTargetFragment() instanceof DelegateProvider
                ? (DelegateProvider) getTargetFragment()
                : getActivity() instanceof DelegateProvider ? (DelegateProvider) getActivity() : null;
    }

    protected Delegate getDelegate() {
        return getDelegateProvider().getDelegate(this);
    }

    @Override
    protected void onSelectItem(int which) {
        // DialogInterface button constants are negative (-1 and -2), so they never clash with row
        // positions, which start at 0. The positive button reports null, the same value the create
        // dialog sends on cancel.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            getDelegate().onSelectPlaylist(GenericPlaylistSelectDialogFragment.this, null);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            createNewPlaylist();
        } else {
            Cursor cursor = getCursor();
            // moveToPosition fails for a position outside the cursor, and in that case no delegate
            // call is made.
            if (cursor.moveToPosition(which)) {
                Playlist playlist = Playlist.createFromCursor(cursor);
                getDelegate().onSelectPlaylist(GenericPlaylistSelectDialogFragment.this, playlist);
            }
        }
    }

    /**
     * Creation delegate.
     */

    private GenericPlaylistCreateDialogFragment.Delegate createDelegate = new GenericPlaylistCreateDialogFragment.Delegate() {
        @Override
        public void onCreatePlaylist(GenericPlaylistCreateDialogFragment f, Playlist playlist) {
            // The create dialog's result is passed straight through, so a newly created playlist
            // reaches the delegate just as a picked row would, and a cancel arrives as null.
            getDelegate().onSelectPlaylist(GenericPlaylistSelectDialogFragment.this, playlist);
        }
    };

    @Override
    public GenericPlaylistCreateDialogFragment.Delegate getDelegate(GenericPlaylistCreateDialogFragment f) {
        // Every create dialog gets the same delegate instance; the fragment argument is not
        // consulted.
        return createDelegate;
    }

    protected void createNewPlaylist() {
        GenericPlaylistCreateDialogFragment f = GenericPlaylistCreateDialogFragment.newInstance();
        // Making this fragment the target means the create dialog's getDelegateProvider picks it
        // over the activity.
        f.setTargetFragment(this, 0);
        f.show(getFragmentManager(), "playlist");
    }


    /**
     * DialogFragment.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    protected boolean isCreateAllowed() {
        // Both newInstance variants store this flag, so the false default only applies to
        // arguments built elsewhere.
        return getArguments().getBoolean(ARG_CREATE_ALLOWED, false);
    }

    /**
     * AbsGenericSelectDialogFragment overrides.
     */

    @Override
    protected Cursor openCursor() {
        return PlaylistUtil.openCursorForPlaylists(getActivity());
    }

    @Override
    protected String getCursorLabelColumn() {
        // Name of the cursor column used as each row's label.
        return "name";
    }

    @Override
    protected CharSequence getCancelButtonTitle() {
        return getString(R.string.playlist__cancel);
    }

    @Override
    protected CharSequence getCreateButtonTitle() {
        // Returns null unless ARG_CREATE_ALLOWED is true.
        return isCreateAllowed() ? getString(R.string.playlist__new_playlist) : null;
    }

    @Override
    protected CharSequence getDialogTitle() {
        return getString(R.string.playlist__title_select_playlist);
    }

}
