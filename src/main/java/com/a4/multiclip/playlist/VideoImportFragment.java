/*
 * Lists the device's videos from the media store and lets the user play one or add one or several
 * of them to a playlist. A cursor loader fills VideoImportAdapter, and a row tap outside selection
 * mode asks the host's Delegate to show a dialog whose buttons either play or import that row.
 * Selection mode turns on multiple-choice checking, and its import action gathers the checked
 * positions. When no playlist id was passed in, a playlist picker dialog targets this fragment and
 * reports back through selectDelegate, with the request code telling single from multi import.
 * Every import ends in importVideos(long, SparseBooleanArray), which runs a bulk importer behind a
 * modal progress dialog.
 */
package com.a4.multiclip.playlist;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.R;
import app.playlist.Constants;
import app.playlist.entity.Playlist;
import app.playlist.fragment.dialog.GenericPlaylistSelectDialogFragment;
import app.playlist.util.VideoItemViewBinder;
import app.playlist.volley.VolleyUtil;
import app.playlist.widget.CheckableFrameLayout;

import com.a4.multiclip.AppFeatures;
import com.a4.multiclip.BaseFragment;
import com.a4.multiclip.GenericBulkImporter;
import com.a4.multiclip.ToolbarActionUtil;
import com.a4.multiclip.dialogad.DialogAdFragmentButtonCallback;
import com.android.volley.toolbox.ImageLoader;

public class VideoImportFragment extends BaseFragment implements GenericPlaylistSelectDialogFragment.DelegateProvider {
    public static final String ARG_PLAYLIST_ID = "platlistId";
    public static final String ARG_PLAYLIST_NAME = "playlistName";
    /**
     * These travel as the picker's target request code and selectDelegate branches on them.
     */
    private static final int RC_IMPORT_MULTI = 0;
    private static final int RC_IMPORT_SINGLE = 1;

    private VideoImportAdapter adapter;
    /**
     * Loader id 0 is started in onCreateView, and each result also decides whether the
     * enter-selection-mode button is usable, so an empty list cannot enter selection mode.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return getVideoImporter().createCursorLoaderForVideos(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (adapter != null) {
                // changeCursor closes the previous cursor, while onLoaderReset uses
                // swapCursor(null), which leaves closing to the loader that owns it.
                adapter.changeCursor(data);
                setEnterSelectionModeButtonEnabled(adapter.getCount() > 0);
            }
            getActionBarActivity().setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (adapter != null) {
                adapter.swapCursor(null);
            }
            setEnterSelectionModeButtonEnabled(false);
        }
    };
    /**
     * Zero or less means no fixed target playlist, so imports go through the playlist picker;
     * newInstance() passes 0.
     */
    private long playlistId;
    private ImageLoader imageLoader;
    private VideoImporter videoImporter;
    private static final String TAG = VideoImportFragment.class.getSimpleName();
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Taps only offer play/import outside selection mode; in selection mode the ListView's
            // own check handling toggles the row.
            if (!adapter.isChoiceMode()) {
                getDelegate().showDialogAd(new DialogAdFragmentButtonCallback() {
                    @Override
                    public void onButtonClick(int buttonIndex) {
                        if (buttonIndex == 0) {
                            playVideo(position);
                        }
                        else if (buttonIndex == 1) {
                            importSingleVideo(position);
                        }
                    }
                });
            }
        }
    };
    private ListView listView;
    private ActionMode currentActionMode;
    private ActionMode.Callback selectionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.playlist__video_importer_selection_mode, menu);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            adapter.setChoiceMode(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_import) {
                importVideos();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            currentActionMode = null;
            //clear the checked items that are checked
            SparseBooleanArray positions = listView.getCheckedItemPositions();
            for (int i = 0, n = positions.size(); i < n; ++i) {
                if (positions.valueAt(i)) {
                    listView.setItemChecked(positions.keyAt(i), false);
                }
            }
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            adapter.setChoiceMode(false);
            // Undoes the hiding done in beginSelectionMode.
            toolbarActionUtil.setVisibility(toolbarTop, View.VISIBLE);
        }
    };

    private View toolbarTop;
    private View selectionModeItemsContainer;
    private View standardModeItemsContainer;
    ToolbarActionUtil toolbarActionUtil;

    @Override
    protected String getTrackerScreenName() {
        return "VideoImportFragment";
    }

    private static final boolean useNativeActionBarForSelectionMode = true;

    /**
     * The host activity must implement DelegateProvider, otherwise this cast throws
     * ClassCastException.
     */
    private DelegateProvider getDelegateProvider() {
        return (DelegateProvider) getActivity();
    }

    private Delegate getDelegate() {
        return getDelegateProvider().getDelegate(this);
    }

    private VideoImporter getVideoImporter() {
        return videoImporter;
    }

    public static VideoImportFragment newInstance() {
        return newInstance(0, null);
    }

    public static VideoImportFragment newInstance(long playlistId) {
        return newInstance(playlistId, null);
    }

    public static VideoImportFragment newInstance(long playlistId, String playlistName) {
        VideoImportFragment f = new VideoImportFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        args.putString(ARG_PLAYLIST_NAME, playlistName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private void playVideo(int position) {
        Cursor cursor = adapter.getCursor();
        // The row's position in the list equals its cursor position, since the adapter shows the
        // cursor rows one to one.
        cursor.moveToPosition(position);
        MediaStoreVideoUtil.VideoInfo info = MediaStoreVideoUtil.extractVideoInfo(cursor, null);
        Uri uri;
        if (info.mediaUri != null) {
            uri = info.mediaUri;
        }
        else {
            // Falls back to a file URI only when the media store gave no content URI.
            uri = Uri.fromFile(info.filePath);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, info.mimeType);

        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // no app available to play the video
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, before any import can run, so every import path sees the playlist the
        // fragment was created for.
        this.playlistId = getArguments().getLong(ARG_PLAYLIST_ID, 0);

        videoImporter = new VideoImporter(getActivity());

        imageLoader = VolleyUtil.createImageLoader(getActivity(), Constants.IMAGE_CACHE_SIZE);
        // Starts with no cursor; rows appear when onLoadFinished hands over the loaded cursor.
        adapter = new VideoImportAdapter(getActivity(), null, imageLoader, videoImporter);
        adapter.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateImportButtonEnabled();
            }
        });

        View view = inflater.inflate(R.layout.playlist__fragment_video_importer_wrapped, container, false);
        listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(adapter);

        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(itemClickListener);

        // The empty view shows both before the first load finishes and when no videos exist.
        listView.setEmptyView(view.findViewById(android.R.id.empty));

        getLoaderManager().initLoader(0, null, mLoaderCallback);

        if (getArguments().getString(ARG_PLAYLIST_NAME) != null) {
            setActionBarTitle(getArguments().getString(ARG_PLAYLIST_NAME));
        }

        toolbarActionUtil = new ToolbarActionUtil(this);
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.toolbar_container);
        toolbarActionUtil.inflateToolbarAndSetupButtons(inflater, AppFeatures.getInstance().getDefaultToolbarLayoutId(), viewGroup);
        view.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        toolbarTop = view.findViewById(R.id.toolbar_top);

        toolbarActionUtil.setupToolbarButtons(toolbarTop);
        standardModeItemsContainer = toolbarTop.findViewById(R.id.toolbarItems_std);
        toolbarActionUtil.setVisibility(standardModeItemsContainer, View.VISIBLE);
        toolbarActionUtil.setOnClickListener(toolbarTop.findViewById(R.id.backButton), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        // At this point the loader usually has not delivered yet, so the count is 0 and the button
        // starts disabled until onLoadFinished enables it.
        toolbarActionUtil.nullableView(toolbarTop.findViewById(R.id.enterSelectionModeButton))
            .setEnabled(adapter.getCount() > 0)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beginSelectionMode();
                }
            });

        selectionModeItemsContainer = toolbarTop.findViewById(R.id.toolbarItems_selection);
        toolbarActionUtil.setVisibility(selectionModeItemsContainer, View.GONE);

        return view;
    }

    private void setEnterSelectionModeButtonEnabled(boolean enabled) {
        toolbarActionUtil.nullableView(standardModeItemsContainer.findViewById(R.id.enterSelectionModeButton))
            .setEnabled(enabled);
    }

    private void back() {
        finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.playlist__video_importer_std_mode, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_import) {
            beginSelectionMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void beginSelectionMode() {
        // startActionMode triggers onCreateActionMode, which switches the list and adapter into
        // choice mode before the top toolbar is hidden.
        currentActionMode = startActionMode(selectionModeCallback);
        toolbarActionUtil.setVisibility(toolbarTop, View.GONE);
        updateImportButtonEnabled();
    }

    @Override
    public GenericPlaylistSelectDialogFragment.Delegate getDelegate(GenericPlaylistSelectDialogFragment f) {
        return selectDelegate;
    }

    private void updateImportButtonEnabled() {
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        int n = positions.indexOfValue(true);
        updateImportButtonEnabled(n >  0);
    }

    private void updateImportButtonEnabled(boolean enabled) {
        // currently does nothing
    }

    /**
     * Drops false entries so every key in the result is a selected position, e.g. {2:true,
     * 5:false, 7:true} becomes {2:true, 7:true}; the bulk import relies on this because it reads
     * only keys.
     */
    private SparseBooleanArray compactVideoPositions(SparseBooleanArray input) {
        SparseBooleanArray compacted = new SparseBooleanArray();
        for (int i = 0, n = input.size(); i < n; ++i) {
            if (input.valueAt(i)) {
                compacted.put(input.keyAt(i), true);
            }
        }
        return compacted;
    }

    private void importVideos() {
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        // indexOfValue(true) is negative when nothing is checked, so the import action does
        // nothing then.
        if (positions.indexOfValue(true) >= 0) {
            if (playlistId > 0) {
                importVideos(playlistId);
            }
            else {
                GenericPlaylistSelectDialogFragment f = GenericPlaylistSelectDialogFragment.newInstance(true);
                f.setTargetFragment(this, RC_IMPORT_MULTI);
                f.show(getFragmentManager(), "playlist");
            }
        }
    }

    private void importSingleVideo(int position) {
        if (playlistId > 0) {
            // A one-entry array lets a single tap reuse the same bulk path as a multi-row import.
            SparseBooleanArray spa = new SparseBooleanArray();
            spa.put(position, true);
            importVideos(playlistId, spa);
        }
        else {
            Bundle extraInfo = new Bundle();
            // The position rides in the picker's own arguments under "userData", so it is still
            // available when the picker calls back.
            extraInfo.putInt("position", position);
            GenericPlaylistSelectDialogFragment f = GenericPlaylistSelectDialogFragment.newInstance(true);
            Bundle args = f.getArguments();
            args.putBundle("userData", extraInfo);
            f.setArguments(args);

            f.setTargetFragment(this, RC_IMPORT_SINGLE);
            f.show(getFragmentManager(), "playlist");
        }
    }

    private GenericPlaylistSelectDialogFragment.Delegate selectDelegate = new GenericPlaylistSelectDialogFragment.Delegate() {
        @Override
        public void onSelectPlaylist(GenericPlaylistSelectDialogFragment f, Playlist playlist) {
            // A null playlist means nothing was chosen, and no import is started.
            if (playlist != null) {
                int requestCode = f.getTargetRequestCode();
                if (requestCode == RC_IMPORT_MULTI) {
                    importVideos(playlist.id);
                }
                else if (requestCode == RC_IMPORT_SINGLE) {
                    Bundle extra = f.getArguments().getBundle("userData");
                    int position = extra.getInt("position");

                    SparseBooleanArray sba = new SparseBooleanArray(1);
                    sba.put(position, true);
                    importVideos(playlist.id, sba);
                }
            }
        }
    };

    /**
     * Wires the generic progress display to this fragment's AlertDialog; subclasses supply each
     * item's title, and dismissModalView clears the field so later calls have nothing to dismiss.
     */
    private static abstract class ProgressManager extends GenericBulkImporter.SimpleProgressDisplayCallbacks {
        private AlertDialog dialog;

        public ProgressManager(Context context, AlertDialog dialog, TextView titleLabel, TextView progressLabel, ProgressBar progressBar) {
            super(context, titleLabel, progressLabel, progressBar);
            this.dialog = dialog;
        }

        @Override
        protected CharSequence getFinishToastMessage(Context context, int items) {
            return String.format(context.getString(R.string.playlist__imported_N_items), items);
        }

        @Override
        protected void dismissModalView() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * Only the checked rows pass on, e.g. checked rows 2 and 7 give a two-item import whose index
     * 0 is position 2 and index 1 is position 7.
     */
    private void importVideos(final long playlistId) {
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        SparseBooleanArray compactedPositions = compactVideoPositions(positions);
        importVideos(playlistId, compactedPositions);
    }

    /**
     * Every key in truePositions is imported, whatever its value; bulk index i maps to cursor
     * position truePositions.keyAt(i), and the adapter's current cursor is moved for each item, so
     * its position changes during the import.
     */
    private void importVideos(final long playlistId, final SparseBooleanArray truePositions) {
        final Cursor cursor = adapter.getCursor();
        // A separate importer keeps its own cached column indices for this cursor, apart from the
        // fragment's shared instance.
        final VideoImporter importer = new VideoImporter(getActivity());

        MediaStoreVideoUtil.IndexSet indexSet = new MediaStoreVideoUtil.IndexSet();
        MediaStoreVideoUtil.populateIndexSet(indexSet, cursor);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View content = View.inflate(getActivity(), R.layout.playlist__dialog_import_progress, null);
        // Not cancelable, so a back press cannot close it mid-import; the cancel button routes
        // through manager.cancel instead.
        AlertDialog dialog = builder.setCancelable(false)
                .setView(content)
                .create();
        TextView titleLabel = (TextView) content.findViewById(R.id.title);
        TextView progressLabel = (TextView) content.findViewById(R.id.progressText);
        ProgressBar progressBar = (ProgressBar) content.findViewById(R.id.progressBar);
        final ProgressManager manager = new ProgressManager(getActivity(), dialog, titleLabel, progressLabel, progressBar) {
            @Override
            protected CharSequence getItemTitle(int index) {
                int position = truePositions.keyAt(index);
                cursor.moveToPosition(position);
                return cursor.getString(cursor.getColumnIndex("title"));
            }
        };

        final ListView listView = VideoImportFragment.this.listView; // so we don't have to deal with disambiguation
        // The item count is fixed at the number of selected positions when the import starts.
        BulkVideoImporter bulkImporter = new BulkVideoImporter(truePositions.size(), new BulkVideoImporter.VideoImporter() {
            @Override
            public void importVideo(final int index, final GenericBulkImporter.CompletionHandler completion) {
                final int position = truePositions.keyAt(index);
                cursor.moveToPosition(position);
                final VideoImporter.Importable importable = importer.createImportable(cursor);
                importer.importVideo(playlistId, importable, new VideoImporter.CompletionHandler() {
                    @Override
                    public void onImportComplete(long id) {
                        // The bulk importer is told first, then the finished row is unchecked so
                        // it no longer counts as selected.
                        completion.onComplete(index, true);
                        listView.setItemChecked(position, false);
                    }
                });
            }
        });
        manager.setImporter(bulkImporter);
        content.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.cancel();
            }
        });
        // Progress callbacks and the dialog are set up before the import starts so the first
        // progress report has a visible target.
        bulkImporter.setProgressCallbacks(manager);

        dialog.show();

        bulkImporter.performBulkImport();
    }

    public static interface DelegateProvider {
        Delegate getDelegate(VideoImportFragment fragment);
    }

    public static interface Delegate {
        void showDialogAd(DialogAdFragmentButtonCallback callback);
    }

    /**
     * Binds media store rows to video item views, switching each row between play button and
     * checkbox with choice mode, and forwards checkbox changes to one listener set by the
     * fragment.
     */
    public static class VideoImportAdapter extends CursorAdapter {

        private ImageLoader imageLoader;
        private boolean isChoiceMode;
        private CompoundButton.OnCheckedChangeListener checkedChangeListener;

        public VideoImportAdapter(Context context, Cursor c, ImageLoader imageLoader, VideoImporter videoImporter) {
            super(context, c, true);
            this.imageLoader = imageLoader;
        }

        public CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
            return checkedChangeListener;
        }

        public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
            this.checkedChangeListener = checkedChangeListener;
        }


        /**
         * Caches column indices for one cursor; the cursor is kept beside them to detect when a
         * new cursor has replaced it.
         */
        private IndexSet indexSet;

        private static class IndexSet extends MediaStoreVideoUtil.IndexSet {
            Cursor cursor;
        }

        private IndexSet buildIndexSet(Cursor cursor) {
            IndexSet indexSet = new IndexSet();
            indexSet.cursor = cursor;
            MediaStoreVideoUtil.populateIndexSet(indexSet, cursor);
            return indexSet;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Rebuilds the indices only when a different cursor object arrives, such as after
            // changeCursor, so column lookups happen once per cursor rather than per row.
            if (indexSet == null || indexSet.cursor != cursor) {
                indexSet = buildIndexSet(cursor);
            }

            MediaStoreVideoUtil.VideoInfo videoInfo = MediaStoreVideoUtil.extractVideoInfo(cursor, indexSet);

            String thumbnailUrl = null;
            if (videoInfo.filePath != null) {
                // The path of this base URI is replaced by the video file's absolute path, giving
                // the key the image loader fetches the thumbnail by; rows without a file path get
                // no thumbnail URL.
                Uri.Builder thumbnailUrlBuilder = Uri.parse("x-thumbnail://localhost.video/").buildUpon();
                thumbnailUrl = thumbnailUrlBuilder
                        .path(videoInfo.filePath.getAbsolutePath())
                        .build().toString();
            }

            // Non-positive size or duration is passed as -1; duration goes in whole seconds, so
            // 90500 ms shows as 90.
            new VideoItemViewBinder()
                    .thumbnailUrl(thumbnailUrl)
                    .title(videoInfo.title)
                    .authorName(videoInfo.artist)
                    .filesize(videoInfo.filesize > 0 ? videoInfo.filesize : -1)
                    .videoDimension(videoInfo.width, videoInfo.height)
                    .duration((int) (videoInfo.durationInMillis > 0 ? videoInfo.durationInMillis / 1000 : -1))
                    .playButtonHidden(isChoiceMode)
                    .menuButtonHidden(true)
                    .checkboxHidden(!isChoiceMode)
                    .reorderControlHidden(true)
                    .bind(view, imageLoader);

            CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            if (checkbox != null) {
                // A fresh listener on each bind replaces the one left by the recycled row, so only
                // one forwarder is attached per checkbox.
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (checkedChangeListener != null) {
                            checkedChangeListener.onCheckedChanged(buttonView, isChecked);
                        }
                    }
                });
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // this is hack to make the checkbox work in ListView
            return new CheckableFrameLayout(context, R.layout.playlist__element_playlist_video_item, R.id.checkbox);
        }

        public void setChoiceMode(boolean isChoiceMode) {
            // Rebinding every row only when the mode actually changes shows or hides the
            // checkboxes and play buttons together.
            if (this.isChoiceMode != isChoiceMode) {
                this.isChoiceMode = isChoiceMode;
                notifyDataSetChanged();
            }
        }

        public boolean isChoiceMode() {
            return isChoiceMode;
        }
    }
}
