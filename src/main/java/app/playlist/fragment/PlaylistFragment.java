/*
 * Shows all playlists in a list fed by a cursor loader over the playlists content URI, ordered by
 * _id. Tapping a row opens that playlist's videos in one of two ways, chosen by the
 * ARG_USE_FRAGMENT argument: swapping in a PlaylistVideoFragment or starting
 * PlaylistVideoActivity. Each row's menu button opens a popup to play, rename, remove or import
 * that playlist, and the options menu opens a create dialog. Playback is handed to the hosting
 * activity, which must implement DelegateProvider. The arguments bundle must be set, because
 * several paths read it without a null check.
 */
package app.playlist.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import app.R;
import app.playlist.Constants;
import app.playlist.activity.PlaylistVideoActivity;
import app.playlist.fragment.dialog.PlaylistCreateDialogFragment;
import app.playlist.provider.VideoCacheContentProvider;
import app.playlist.util.PlaylistUtil;
import app.playlist.volley.VolleyUtil;
import app.playlist.widget.PlaylistAdapter;

import com.a4.multiclip.AppFeatures;
import com.a4.multiclip.BaseFragment;
import com.a4.multiclip.playlist.VideoImportFragment;
import com.android.volley.toolbox.ImageLoader;

public class PlaylistFragment extends BaseFragment {
    private static final String TAG = PlaylistFragment.class.getSimpleName();

    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------
    public static final String ARG_USE_FRAGMENT = "useFragment";
    /**
     * When this argument is true, the action bar shows the playlist title each time the view or
     * the options menu is created.
     */
    public static final String ARG_SET_TITLE = "setTitle";

    /**
     * Request code for PlaylistVideoActivity; onActivityResult consumes its result and does
     * nothing with it.
     */
    private static final int REQUEST_PLAYLIST_VIDEO = 1;

    //----------------------------------------------------------------------------------------------
    // Interfaces
    //----------------------------------------------------------------------------------------------
    public interface Delegate {
        /**
         * The host implements this to start playback of a whole playlist chosen from a row's popup
         * menu.
         */
        public void launchMoviePlayerWithPlaylist(long playlistId);
    }

    /**
     * The hosting activity must implement this. getDelegateProvider casts getActivity() and would
     * throw ClassCastException otherwise.
     */
    public interface DelegateProvider {
        public Delegate getPlaylistFragmentDelegate();
    }

    //----------------------------------------------------------------------------------------------
    // Members
    //----------------------------------------------------------------------------------------------
    private ImageLoader mImageLoader;

    private ListView mListView;
    private PlaylistAdapter mAdapter;

    //----------------------------------------------------------------------------------------------
    // Overrides
    //----------------------------------------------------------------------------------------------
    @Override
    protected String getTrackerScreenName() {
        return "PlaylistFragment";
    }

    //----------------------------------------------------------------------------------------------
    // Delegate
    //----------------------------------------------------------------------------------------------
    private DelegateProvider getDelegateProvider() {
        return (DelegateProvider) getActivity();
    }

    private Delegate getDelegate() {
        return getDelegateProvider().getPlaylistFragmentDelegate();
    }

    //----------------------------------------------------------------------------------------------
    // activity life cycle
    //----------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for REQUEST_PLAYLIST_VIDEO stop here; any other request code goes to the
        // superclass.
        switch (requestCode) {
            case REQUEST_PLAYLIST_VIDEO:
                //nop
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Menu
    //----------------------------------------------------------------------------------------------
    private PopupMenu.OnMenuItemClickListener createPopuMenuItemClickListener(final long playlistId) {
        // Each popup gets its own listener that closes over the tapped row's playlist id, so every
        // action works on that row. Remove passes a one-element array because the util takes a
        // batch of ids.
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Cancel leaves handled true, so the popup simply closes. Only unknown item ids
                // return false.
                boolean handled = true;

                final int itemId = item.getItemId();
                if(itemId == R.id.menu_play) {
                    getDelegate().launchMoviePlayerWithPlaylist(playlistId);

                } else if(itemId == R.id.menu_rename) {
                    PlaylistUtil.openRenamePopup(getActivity(), getFragmentManager(), playlistId);

                } else if(itemId == R.id.menu_remove) {
                    PlaylistUtil.openRemovePopup(getActivity(), getFragmentManager(), new long[]{playlistId});

                } else if(itemId == R.id.menu_import) {
                    presentImportFragment(playlistId);

                } else if(itemId == R.id.menu_cancel) {
                    //nop

                } else {
                    handled = false;
                }

                return handled;
            }
        };
    }

    private android.view.View.OnClickListener mMenuButtonOnClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row view must carry its playlist id as a Long under TAG_PLAYLIST_ID; a missing
            // tag fails when it is unboxed.
            final long playlistId = (Long) v.getTag(R.id.TAG_PLAYLIST_ID);

            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.inflate(R.menu.playlist__element_playlist);

            Menu menu = popup.getMenu();

            // Items are stripped from the inflated menu before it is shown: remove when the
            // playlist may not be deleted, and import when the importer feature is off.
            if(!PlaylistUtil.canDeletePlaylist(getActivity(), playlistId)) {
                menu.removeItem(R.id.menu_remove);
            }

            if(!AppFeatures.getInstance().videoImporterEnabled()) {
                menu.removeItem(R.id.menu_import);
            }

            popup.setOnMenuItemClickListener(createPopuMenuItemClickListener(playlistId));

            popup.show();
        }
    };

    //----------------------------------------------------------------------------------------------
    // activity life cycle
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new image loader is made each time the view is built, and the adapter uses it for row
        // thumbnails.
        mImageLoader = VolleyUtil.createImageLoader(getActivity(), Constants.IMAGE_CACHE_SIZE);

        View view = inflater.inflate(R.layout.playlist__fragment_playlist, container, false);
        mListView = (ListView) view.findViewById(R.id.listview);
        mListView.setOnItemClickListener(mOnItemClickListener);

        // The adapter starts with no cursor. Rows appear only when the loader delivers one in
        // onLoadFinished.
        mAdapter = new PlaylistAdapter(getActivity(), null, mImageLoader);
        mAdapter.setMenuButtonOnClickListener(mMenuButtonOnClickListener);
        mListView.setAdapter(mAdapter);

        setTitle();

        Bundle args = new Bundle();
        // Loader id 1 is started with empty args. If a loader with this id already exists, as
        // after a view rebuild, initLoader reuses it and delivers its latest cursor instead of
        // querying again.
        getLoaderManager().initLoader(1, args, mLoaderCallback);

        return view;
    }

    private void setTitle() {
        // A missing flag defaults to false and leaves the title alone, but getArguments() itself
        // must not be null.
        if(getArguments().getBoolean(ARG_SET_TITLE, false)) {
            setActionBarTitle(R.string.playlist__title_playlist);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.playlist__fragment_playlist, menu);

        // Reapplied here so the title comes back whenever the options menu is rebuilt.
        setTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        // Only menu_add is handled here; it shows the create dialog under the tag "playlist".
        // Every other item falls through to the superclass.
        if(item.getItemId() == R.id.menu_add) {

            PlaylistCreateDialogFragment f = PlaylistCreateDialogFragment.newInstance();
            f.show(getFragmentManager(), "playlist");

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    //----------------------------------------------------------------------------------------------
    // listener
    //----------------------------------------------------------------------------------------------
    private ListView.OnItemClickListener mOnItemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> patent, View view, int position, long id) {

            // adapter が HeaderViewListAdapter の場合は header を選択した時に処理しない
            Adapter adapter = patent.getAdapter();
            if(adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter hvlAdapter = (HeaderViewListAdapter) adapter;
                // HeaderViewListAdapter は positon がヘッダ分オフセットされているので
                int pos = position - hvlAdapter.getHeadersCount();
                // For example, with one header a tap at position 0 gives pos -1 and is ignored,
                // while position 1 gives pos 0, the first playlist.
                if(pos < 0) {
                    return;
                }
            }

            // The row's tag supplies the name for the next screen's title. The id argument, the
            // tapped item's row id, is used as the playlist id.
            String playlistName = (String) view.getTag(R.id.TAG_PLAYLIST_NAME);
            // With ARG_USE_FRAGMENT, the video list replaces the content of R.id.fragment and goes
            // on the back stack, so Back returns here. Otherwise a separate activity is started
            // for a result.
            if(getArguments().getBoolean(ARG_USE_FRAGMENT, false)) {
                PlaylistVideoFragment f = PlaylistVideoFragment.newInstance(id, playlistName);
                getFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.fragment, f)
                        .commit();
            } else {
                // The caller's EXTRA_FROM_ACTIVITY argument is passed unchanged to the video
                // activity; if it is absent, null is put.
                String fromActivity = getArguments().getString("EXTRA_FROM_ACTIVITY");

                Intent intent = PlaylistVideoActivity.newIntentToViewPlaylist(getActivity(), id, playlistName);
                intent.putExtra("EXTRA_FROM_ACTIVITY", fromActivity);
                startActivityForResult(intent, REQUEST_PLAYLIST_VIDEO);
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // loader
    //----------------------------------------------------------------------------------------------
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Requests all playlists with every column, ordered by _id, with no filter.
            Uri uri = VideoCacheContentProvider.getContentUri(getActivity(), VideoCacheContentProvider.Contract.Playlists.CONTENT_URI);

            String[] projection = null;
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = "_id";

            return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Gives the fresh cursor to the adapter and hides the action bar's indeterminate
            // progress spinner.
            mAdapter.changeCursor(cursor);

            getActionBarActivity().setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Guards against a reset that arrives before onCreateView has built the adapter.
            // Detaching the cursor keeps rows from reading one the loader is releasing.
            if(mAdapter != null) {
                mAdapter.swapCursor(null);
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------------------------------
    private void presentImportFragment(long playlistId) {
        // The import screen replaces the content of R.id.fragmentContainer, not R.id.fragment as
        // row taps do, and goes on the back stack.
        VideoImportFragment f = VideoImportFragment.newInstance(playlistId);
        getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragmentContainer, f)
                .commit();
    }
}
