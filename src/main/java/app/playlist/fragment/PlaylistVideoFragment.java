/*
 * Shows the videos of one playlist, loaded by a cursor loader over the playlist members URI,
 * filtered by playlist_id and ordered by play_order. The playlist id comes from the arguments set
 * by newInstance; the loader and the host's Delegate both receive it. Dragging a row reorders the
 * list and writes the new play order on drop. A per-row popup plays, renames or removes one video,
 * and a contextual action mode switches the list to multiple choice for batch remove, move, copy
 * or select all. The hosting activity must implement DelegateProvider.
 */
package app.playlist.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.R;
import app.playlist.Constants;
import app.playlist.fragment.dialog.VideoCacheRenameDialogFragment;
import app.playlist.provider.VideoCacheContentProvider;
import app.playlist.util.PlaylistUtil;
import app.playlist.volley.VolleyUtil;
import app.playlist.widget.PlaylistVideoAdapter;

import com.a4.multiclip.BaseFragment;
import com.android.volley.toolbox.ImageLoader;
import com.mobeta.android.dslv.DragSortListView;

public class PlaylistVideoFragment extends BaseFragment {

    private static final String TAG = PlaylistVideoFragment.class.getSimpleName();

    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------
    public static final String ARG_PLAYLIST_ID = "platlistId";
    /**
     * Optional; when present it becomes the action bar title.
     */
    public static final String ARG_PLAYLIST_NAME = "playlistName";

    //----------------------------------------------------------------------------------------------
    // Inner classes
    //----------------------------------------------------------------------------------------------
    public interface Delegate {
        /**
         * Receives the playlist id from the arguments and a zero-based list position to start
         * playback from.
         */
        public void launchMoviePlayerWithPlaylist(long playlistId, int position);
    }

    /**
     * The hosting activity must implement this, since getDelegateProvider casts getActivity()
     * without a check.
     */
    public interface DelegateProvider {
        public Delegate getPlaylistVideoFragmentDelegate();
    }
    //----------------------------------------------------------------------------------------------
    // Members
    //----------------------------------------------------------------------------------------------
    private ImageLoader mImageLoader;

    private PlaylistVideoAdapter mAdapter;
    /**
     * A list with drag reordering; onCreateView registers its drag, drop and remove listener.
     */
    private DragSortListView mListView;
    /**
     * The running contextual mode: set when it starts, cleared in onDestroyActionMode, and null
     * when multi-edit is off.
     */
    private ActionMode mActionMode;

    //----------------------------------------------------------------------------------------------
    // Overrides
    //----------------------------------------------------------------------------------------------
    @Override
    protected String getTrackerScreenName() {
        return "PlaylistVideoFragment";
    }

    //----------------------------------------------------------------------------------------------
    // Delegate
    //----------------------------------------------------------------------------------------------
    private DelegateProvider getDelegateProvider() {
        return (DelegateProvider) getActivity();
    }

    private Delegate getDelegate() {
        return getDelegateProvider().getPlaylistVideoFragmentDelegate();
    }

    //----------------------------------------------------------------------------------------------
    // Static methods
    //----------------------------------------------------------------------------------------------
    public static PlaylistVideoFragment newInstance(long playlistId) {
        // Without a name, the action bar title is left unchanged.
        PlaylistVideoFragment f = new PlaylistVideoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        f.setArguments(args);
        return f;
    }

    /**
     * Also stores the name, which onCreateView uses as the action bar title.
     */
    public static PlaylistVideoFragment newInstance(long playlistId, String playlistName) {
        PlaylistVideoFragment f = new PlaylistVideoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        args.putString(ARG_PLAYLIST_NAME, playlistName);
        f.setArguments(args);
        return f;
    }

    //----------------------------------------------------------------------------------------------
    // activity life cycle
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One image loader per view build, handed to the adapter for thumbnails.
        mImageLoader =  VolleyUtil.createImageLoader(getActivity(), Constants.IMAGE_CACHE_SIZE);

        mAdapter = new PlaylistVideoAdapter(getActivity(), null, mImageLoader);
        mAdapter.setMenuButtonOnClickListener(mMenuButtonOnClickListener);

        View view = inflater.inflate(R.layout.playlist__fragment_playlist_video, container, false);
        mListView = (DragSortListView) view.findViewById(R.id.listview);
        // Row taps start playback. Action mode detaches this listener and restores it when the
        // mode ends.
        mListView.setOnItemClickListener(mListViewOnItemClickListener);

        mListView.setAdapter(mAdapter);
        // Drag events change only the adapter while a row moves; the database is written only on
        // drop.
        mListView.setDragSortListener(mListViewDragSortListener);

        Bundle args = new Bundle();
        // The playlist id is copied into the loader's own args, which onCreateLoader reads. A
        // missing argument reads as 0.
        args.putLong(ARG_PLAYLIST_ID, getArguments().getLong(ARG_PLAYLIST_ID));
        getLoaderManager().initLoader(0, args, mLoaderCallback);

        if(getArguments().getString(ARG_PLAYLIST_NAME) != null) {
            getActionBar().setTitle(getArguments().getString(ARG_PLAYLIST_NAME));
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the multi-edit item that starts the contextual action mode.
        inflater.inflate(R.menu.playlist__fragment_playlist_video, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        // Starts the contextual mode; its callback switches the list to multiple choice.
        if(item.getItemId() == R.id.menu_multi_edit_mode) {
            // Start the CAB using the ActionMode.Callback
            mActionMode = startActionMode(mActionModeCallback);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    //----------------------------------------------------------------------------------------------
    // menu
    //----------------------------------------------------------------------------------------------
    private android.view.View.OnClickListener mMenuButtonOnClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Play and remove use memberInfo.id, while rename uses memberInfo.videoCacheId.
            final PlaylistVideoAdapter.MemberInfo memberInfo = (PlaylistVideoAdapter.MemberInfo) v.getTag(R.id.TAG_PLAYLIST_MEMBER_INFO);

            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.inflate(R.menu.playlist__element_playlist_video);

            popup.getMenu();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Cancel keeps handled true, so the popup just closes. Only unknown item ids
                    // return false.
                    boolean handled = true;

                    final int itemId = item.getItemId();
                    if(itemId == R.id.menu_play) {
                        // Plays from the row whose item id equals this member id.
                        launchMoviePlayer(getVideoPositionWithMemberId(memberInfo.id));

                    } else if(itemId == R.id.menu_rename) {
                        VideoCacheRenameDialogFragment f = VideoCacheRenameDialogFragment.newInstance(memberInfo.videoCacheId);
                        f.show(getFragmentManager(), "videoCache");

                    } else if(itemId == R.id.menu_remove) {
                        // A one-element batch through the same call that action mode uses for many
                        // members.
                        PlaylistUtil.openRemoveFromPlaylistPopup(getActivity(), getFragmentManager(), new long[] {memberInfo.id});

                    } else if(itemId == R.id.menu_cancel) {
                        //nop

                    } else {
                        handled = false;
                    }

                    return handled;
                }
            });

            popup.show();
        }
    };

    /**
     * This is a linear scan over the adapter's item ids, which are playlist member ids. An
     * unmatched id returns 0, which starts from the first video.
     */
    private int getVideoPositionWithMemberId(long memberId) {

        int n = mAdapter.getCount();
        for(int i = 0; i< n; i++) {
            // For example, with rows whose ids are 7, 3 and 9, member id 9 returns position 2.
            if(mAdapter.getItemId(i) == memberId) {
                return i;
            }
        }

        return 0;
    }

    //----------------------------------------------------------------------------------------------
    // Listener
    //----------------------------------------------------------------------------------------------
    private AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // The list position is passed unchanged as the start index.
            launchMoviePlayer(position);
        }
    };

    private void launchMoviePlayer(int position) {
        // getArguments() must be set; the playlist id defaults to 0 if it is missing.
        getDelegate().launchMoviePlayerWithPlaylist(getArguments().getLong(ARG_PLAYLIST_ID), position);
    }
    //----------------------------------------------------------------------------------------------
    // loader
    //----------------------------------------------------------------------------------------------
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Selects every member row of one playlist in play order. The id is bound to the ?
            // placeholder as a string, not spliced into the SQL text, and the playlist_id index
            // serves this filter.
            Uri uri = VideoCacheContentProvider.getContentUri(getActivity(), VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);

            String[] projection = null;
            String selection = "playlist_id" + " = ?";
            String[] selectionArgs = new String[] { String.valueOf(args.getLong(ARG_PLAYLIST_ID)) };
            String sortOrder = "play_order";

            return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Replaces the adapter's cursor and hides the indeterminate progress spinner.
            mAdapter.changeCursor(cursor);

            getActionBarActivity().setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The adapter may not exist yet if a reset comes before onCreateView.
            if(mAdapter != null) {
                mAdapter.swapCursor(null);
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Action mode
    //----------------------------------------------------------------------------------------------
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.playlist__fragment_playlist_video_action_mode, menu);

            // Entering the mode tells the adapter to show its action-mode rows and switches the
            // list to multiple choice. It also removes the item click listener, so taps toggle
            // checks instead of starting playback.
            mAdapter.setActionMode(true);
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setOnItemClickListener(null);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // ListView returns ids here only when the adapter reports stable ids; otherwise the
            // array is empty and each action below shows its toast.
            long[] selected = mListView.getCheckedItemIds();

            boolean handled = true;
            final int itemId = item.getItemId();
            if(itemId == R.id.menu_remove) {
                // Remove, move and copy each need at least one checked row. With some, the batch
                // popup opens and the mode ends; with none, a toast asks for a selection and the
                // mode stays open.
                if(selected != null && selected.length > 0) {
                    PlaylistUtil.openRemoveFromPlaylistPopup(getActivity(), getFragmentManager(), selected);
                    mode.finish(); // Action picked, so close the CAB
                } else {
                    Toast.makeText(getActivity(), R.string.playlist__select_videos_remove_from_playlist, Toast.LENGTH_SHORT).show();
                }

            } else if(itemId == R.id.menu_move) {
                if(selected != null && selected.length > 0) {
                    PlaylistUtil.openMovePopup(getActivity(), getFragmentManager(), selected);
                    mode.finish(); // Action picked, so close the CAB
                } else {
                    Toast.makeText(getActivity(), R.string.playlist__select_videos_move, Toast.LENGTH_SHORT).show();
                }

            } else if(itemId == R.id.menu_copy) {
                if(selected != null && selected.length > 0) {
                    PlaylistUtil.openCopyPopup(getActivity(), getFragmentManager(), selected);
                    mode.finish(); // Action picked, so close the CAB
                } else {
                    Toast.makeText(getActivity(), R.string.playlist__select_videos_copy, Toast.LENGTH_SHORT).show();
                }

            } else if(itemId == R.id.menu_select_all) {
                // Checks every row but keeps the mode open, so an action can follow.
                int n = mListView.getCount();
                for(int i=0; i<n; i++) {
                    mListView.setItemChecked(i, true);
                }
            } else {
                handled = false;
            }

            return handled;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes everything onCreateActionMode changed. mode.finish() after an action also
            // ends up here, so the list always returns to single taps that play.
            mActionMode = null;

            mAdapter.setActionMode(false);
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mListView.setOnItemClickListener(mListViewOnItemClickListener);
        }
    };

    //----------------------------------------------------------------------------------------------
    // Drag & Drop
    //----------------------------------------------------------------------------------------------
    private DragSortListView.DragSortListener mListViewDragSortListener = new DragSortListView.DragSortListener() {

        @Override
        public void remove(int which) {
            // A removal in the list updates only the adapter; no database call is made here.
            mAdapter.remove(which);
        }

        @Override
        public void drag(int from, int to) {
            // While a row is being dragged, only the adapter's order changes.
            mAdapter.drag(from, to);
        }

        @Override
        public void drop(int from, int to) {
            // The id must be read before drop, since after mAdapter.drop the row at from may
            // belong to another member.
            long id = mAdapter.getItemId(from);
            mAdapter.drop(from, to);

            // Nothing is written when a row is dropped where it started. Positions are passed
            // shifted by one, so moving the first row to the third passes 1 and 3.
            if(from != to) {
                PlaylistUtil.changePlayOrder(getActivity(), id, from + 1, to + 1);
            }
        }
    };
}
