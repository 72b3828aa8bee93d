/*
 * Shows the images of one slideshow list in a grid and lets the user open one, or select several
 * to copy, move or delete. The arguments carry the list id and name. onCreateView builds the
 * adapter and starts a cursor loader that queries the content provider for rows with that list_id,
 * sorted by image_order. The loader callbacks then put the cursor into the adapter. A tap starts a
 * slideshow. A long tap, or the multi-edit menu item, starts an action mode that switches the grid
 * to multiple choice. Leaving that mode clears the checks and resets the choice mode. Every
 * outcome is reported to a Delegate taken from the target fragment or, failing that, the activity.
 */
package com.a4.multiclip.slideshow;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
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
import android.widget.GridView;

import app.R;
import app.playlist.Constants;
import app.playlist.util.ThumbnailUtil;
import app.playlist.volley.VolleyUtil;
import app.slideshow.SlideShowContentProvider;
import app.widget.CustomNetworkImageView;

import com.a4.multiclip.BaseFragment;
import com.a4.multiclip.BaseFragmentActivity;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import common.widget.ViewHolder;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SlideShowBrowserFragment extends BaseFragment implements BaseFragmentActivity.BackKeyInterceptor {

    private static final String TAG = "SlideShowBrowserFragment";
    private static final String ARG_LIST_ID = "listId";
    private static final String ARG_LIST_NAME  = "listName";

    private GridView gridView;
    private ImageAdapter adapter;
    private ActionMode selectionActionMode;
    private ClickListener onItemClickListener = new ClickListener();
    private ImageLoader imageLoader;

    @Override
    protected String getTrackerScreenName() {
        return TAG;
    }

    // Accessories

    private DelegateProvider getDelegateProvider() {
        // If the target fragment is not a provider, the hosting activity must implement
        // DelegateProvider, because it is cast without a check.
        Fragment targetFragment = getTargetFragment();

        if (targetFragment instanceof DelegateProvider) {
            return (DelegateProvider) targetFragment;
        } else {
            return (DelegateProvider) getActivity();
        }
    }

    private Delegate getDelegate() {
        return getDelegateProvider().getDelegate(this);
    }

    // Accessories

    public static SlideShowBrowserFragment newInstance(SlideShow list) {
        // Only the list's id and name go into the arguments; the image count and thumbnail are not
        // kept.
        return newInstance(list.id, list.name);
    }

    public static SlideShowBrowserFragment newInstance(long listId, String listName) {

        Bundle bundle = new Bundle();
        bundle.putLong(ARG_LIST_ID, listId);
        bundle.putString(ARG_LIST_NAME, listName);

        SlideShowBrowserFragment fragment = new SlideShowBrowserFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public long getListId() {
        // Bundle.getLong returns 0 when the key is absent, as it is for the no-argument factory.
        return getArguments().getLong(ARG_LIST_ID);
    }

    /** Returns a new instance of this fragment with empty arguments. */
    public static SlideShowBrowserFragment newInstance() {

        SlideShowBrowserFragment fragment = new SlideShowBrowserFragment();

        // Set argument which is available when onCreate() is called.
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Bind image loader and adapter.
        imageLoader = VolleyUtil.createImageLoader(getActivity(), Constants.IMAGE_CACHE_SIZE);
        // A new image loader and adapter are made each time the view is built; the adapter has no
        // cursor until the loader delivers one.
        adapter = new ImageAdapter(getActivity(), imageLoader);

        // Build view.
        View rootView = inflater.inflate(R.layout.image_importer__fragment_grid, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(onItemClickListener);
        gridView.setOnItemLongClickListener(onItemClickListener);

        {
            // Load list items from content provider
            Bundle args = new Bundle(getArguments());
            // Loader id 0 receives a copy of the arguments. initLoader reuses an existing loader
            // with this id, so recreating the view redelivers the cursor instead of querying
            // again.
            getLoaderManager().initLoader(0, args, mLoaderCallback);


        }

        // This acts only while an action mode is active, so on first creation it does nothing.
        updateActionButtonsEnabled();

        // The title comes from the list name argument, which is null when the no-argument factory
        // was used.
        setActionBarTitle(getArguments().getCharSequence(ARG_LIST_NAME));

        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.slideshow__browser_std_mode, menu);
        updateActionButtonsEnabled();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        // Selection actions are tried first, so remove, move and copy behave the same from the
        // options menu and the action mode.
        if (!handleMenuItemForAction(item)) {

            int itemId = item.getItemId();

            if (itemId == R.id.menu_multi_edit_mode) {
                beginSelectionMode();
            } else if (itemId == R.id.menu_import) {
                getDelegate().presentImagePickerToImport(this);
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    private boolean handleMenuItemForAction(android.view.MenuItem item) {

        boolean handled = true;

        int itemId = item.getItemId();

        // Each of these three actions gathers the checked rows and passes them to the delegate
        // along with the matching Action.
        if (itemId == R.id.menu_remove) {
            performingActionOnSelectedItems(Action.Delete);
        } else if (itemId == R.id.menu_move) {
            performingActionOnSelectedItems(Action.Move);
        } else if (itemId == R.id.menu_copy) {
            performingActionOnSelectedItems(Action.Copy);
        } else {
            // Select-all checks every position, which takes effect only in multiple-choice mode,
            // and then still reports the item as unhandled.
            if (itemId == R.id.menu_select_all) {
                int count = gridView.getCount();
                for (int i=0; i<count; i++) {
                    gridView.setItemChecked(i, true);
                }
            }
            handled = false;
        }

        return handled;
    }

    public enum Action {
        Copy,
        Move,
        Delete
    }

    public interface ActionResultCallback {
        public void onFinishAction(boolean proceeded);
    }

    private void performingActionOnSelectedItems(Action action) {

        List<SlideShowImageInfo> images = collectImagesForAction();

        // The delegate is not called when no item is checked.
        if (!images.isEmpty()) {
            getDelegate().performActionOnImages(SlideShowBrowserFragment.this, action, images, new ActionResultCallback() {

                @Override
                public void onFinishAction(boolean proceeded) {
                }
            });
        }
    }

    /**
     * A snapshot of one list-item row: its cursor position, its ids, its order in the slideshow
     * and the derived thumbnail URL.
     */
    public static class SlideShowImageInfo {

        int position;
        long id;
        long imageId;
        long listId;
        int imageOrder;
        String thumbnailUrl;

        SlideShowImageInfo() {
        }

        /**
         * The cursor must be positioned on the row. The stored position equals the grid position
         * because the grid is backed by this same cursor.
         */
        void populate(Cursor cursor) {
            position = cursor.getPosition();
            id = cursor.getLong(cursor.getColumnIndex("_id"));
            imageId = cursor.getLong(cursor.getColumnIndex("image_id"));
            listId = cursor.getLong(cursor.getColumnIndex("list_id"));
            imageOrder = cursor.getInt(cursor.getColumnIndex("image_order"));

            // The URL is built from image_id rather than the row _id; an image_id of zero or below
            // gives a null URL.
            thumbnailUrl = SlideShow.buildThumbnailProviderUrlWithImageId(imageId);
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Instantiate a new cursor loader
            Uri contentUri = SlideShowContentProvider.getContentUri(getActivity(), SlideShowContentProvider.ListItem.class);
            // A null projection returns every column, which covers the _id, image_id, list_id and
            // image_order that populate reads.
            String[] projection = null;
            String selection = "list_id=?";
            // For list id 7 this selects rows where list_id = "7", sorted by image_order, so grid
            // positions follow slideshow order.
            String[] selectionArgs = new String[] { String.valueOf(getListId()) };
            String sortOrder = "image_order";

            return new CursorLoader(getActivity(), contentUri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // changeCursor closes the previous cursor, while onLoaderReset uses swapCursor because
            // the loader owns the cursor it is releasing.
            adapter.changeCursor(cursor);
            getActionBarActivity().setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The guard is there because the adapter is assigned only in onCreateView.
            if (adapter != null) {
                adapter.swapCursor(null);
            }
        }
    };

    private static class ImageAdapter extends CursorAdapter {

        private ImageLoader imageLoader;

        public ImageAdapter(Context context, ImageLoader loader) {
            // The adapter starts without a cursor; true turns on auto-requery as in the base
            // class.
            super(context, null, true);
            imageLoader = loader;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Make an image info instance from the given cursor.
            SlideShowImageInfo slideShowImageInfo = new SlideShowImageInfo();
            slideShowImageInfo.populate(cursor);

            // Cache the info into the view.
            view.setTag(R.id.tag_image_info, slideShowImageInfo);

            // Thumbnail
            CustomNetworkImageView networkImageView = (CustomNetworkImageView) ViewHolder.get(view, R.id.imageView);
            // The listener is set again on every bind, because views are recycled across rows.
            networkImageView.setOnImageSetListener(onImagebitmapSetListener);

            ThumbnailUtil.setThumbnailUrl(imageLoader, networkImageView, slideShowImageInfo.thumbnailUrl);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Cells are created in code rather than inflated; bindView then finds imageView and
            // loading_indicator inside them by id.
            return new CheckableFrameLayout(context);
        }

        private CustomNetworkImageView.OnImageBitmapSetListener onImagebitmapSetListener = new CustomNetworkImageView.OnImageBitmapSetListener() {

            @Override
            public void onImageBitmapSet(NetworkImageView view, Bitmap bitmap) {

                // The loading indicator is looked up in the parent of the image view.
                View loadingIndicator = ViewHolder.get((View)view.getParent(), R.id.loading_indicator);

                // A null bitmap means no image is shown yet, so the indicator stays visible; any
                // bitmap hides it.
                if (bitmap == null) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                } else {
                    loadingIndicator.setVisibility(View.GONE);
                }
            }
        };
    }

    private class ClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Reads the info that bindView cached on the view, instead of moving the cursor.
            SlideShowImageInfo slideShowImageInfo = (SlideShowImageInfo) view.getTag(R.id.tag_image_info);

            // Outside selection mode a tap opens the slideshow. Inside it, the grid has already
            // toggled the check, so the new state is read back and reported.
            if (selectionActionMode == null) {
                getDelegate().startSlideShow(SlideShowBrowserFragment.this, slideShowImageInfo);
            } else {

                boolean isItemChecked = gridView.isItemChecked(position);
                updateActionButtonsEnabled();
                getDelegate().onImageSelectionChanged(SlideShowBrowserFragment.this, slideShowImageInfo, isItemChecked, gridView.getCheckedItemPositions());
            }

        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            boolean handled = true;

            // The first long press enters selection mode and checks the pressed item.
            // beginSelectionMode removes this listener, so the else branch is reached only if a
            // long press arrives before that happens.
            if (selectionActionMode == null) {

                beginSelectionMode();
                // setItemChecked has no effect in CHOICE_MODE_NONE, so this depends on
                // onCreateActionMode having already switched the grid to multiple choice.
                gridView.setItemChecked(position, true);

            } else {
                handled = false;
            }

            return handled;
        }
    }

    private void updateActionButtonsEnabled() {
        if (selectionActionMode != null && gridView != null) {
            // The array can keep unchecked positions as false entries, so a non-empty array is not
            // enough; indexOfValue(true) tests for at least one real check.
            updateActionButtonsEnabled(gridView.getCheckedItemPositions().indexOfValue(true) >= 0 ? true : false);
        }
    }

    private void updateActionButtonsEnabled(boolean enabled) {
    }

    private List<SlideShowImageInfo> collectImagesForAction() {

        List<SlideShowImageInfo> images = new ArrayList<SlideShowImageInfo>();

        SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
        Cursor cursor = adapter.getCursor();

        // Iterates over the sparse entries rather than over the grid positions; for example,
        // positions 2 and 5 checked and 3 unchecked gives three entries and two images.
        int count = checkedItems.size();
        for (int i=0; i<count; i++) {

            if (checkedItems.valueAt(i)) {

                int position = checkedItems.keyAt(i);
                // Moving the adapter's cursor is harmless to the grid, because CursorAdapter
                // repositions the cursor before binding each view.
                cursor.moveToPosition(position);

                SlideShowImageInfo slideShowImageInfo = new SlideShowImageInfo();
                slideShowImageInfo.populate(cursor);

                images.add(slideShowImageInfo);
            }
        }

        return images;
    }

    private ActionMode.Callback selectionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Runs however the mode ends, whether through the back key, the close button or
            // finish.
            onExitSelectinMode();
        }

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.slideshow__browser_selection_mode, menu);

            // The grid is in multiple-choice mode only while this action mode exists;
            // onExitSelectinMode turns it back off.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
            return true;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            // Action-mode items share the options-menu handler; any id it does not handle returns
            // false.
            return handleMenuItemForAction(item);
        }
    };

    private void beginSelectionMode() {
        // This stores the mode first, so click handling sees selection mode as active from this
        // point on.
        selectionActionMode = startActionMode(selectionModeCallback);
        updateActionButtonsEnabled();

        // Disable long click while in selection mode; restored in onExitSelectinMode()
        gridView.setOnItemLongClickListener(null);
    }

    private void onExitSelectinMode() {

        // Clearing the mode first makes taps and the back key treat the grid as out of selection
        // mode.
        selectionActionMode = null;

        // See also at beginSelectionMode()
        gridView.setOnItemLongClickListener(onItemClickListener);

        // Clear all the selected items
        {
            SparseBooleanArray checkedPositions = gridView.getCheckedItemPositions();
            int count = checkedPositions.size();
            // Each still-checked position is unchecked one by one before clearChoices empties the
            // array.
            for (int i = 0; i< count; i++) {

                if (checkedPositions.valueAt(i)) {
                    gridView.setItemChecked(checkedPositions.keyAt(i), false);
                }
            }
        }

        // Clear selected items and leave choice mode
        gridView.clearChoices();
        // The choice mode reset is posted to the grid's queue, so it runs after the current
        // callback returns.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
            }
        });

    }

    @Override
    public boolean onBackPressed() {

        boolean handled;

        // While selecting, back ends the action mode, whose destroy callback clears the checks,
        // and consumes the key; otherwise false lets the activity handle back.
        if (selectionActionMode != null) {
            selectionActionMode.finish();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Receives every outcome of the grid. onImageSelectionChanged gets the grid's own
     * checked-positions array, and performActionOnImages gets a callback built by the fragment.
     */
    public interface Delegate {

        public void startSlideShow(SlideShowBrowserFragment fragment, SlideShowImageInfo slideShowImageInfo);
        public void presentImagePickerToImport(SlideShowBrowserFragment fragment);

        public void onImageSelectionChanged(SlideShowBrowserFragment fragment, SlideShowImageInfo slideShowImageInfo, boolean isSelected, SparseBooleanArray checkedItemPositions);

        public void performActionOnImages(SlideShowBrowserFragment fragment, Action action, List<SlideShowImageInfo> images, ActionResultCallback callback);

    }

    /**
     * Implemented by the target fragment or the hosting activity; getDelegateProvider checks the
     * target fragment first.
     */
    public interface DelegateProvider {
        public Delegate getDelegate(SlideShowBrowserFragment fragment);
    }
}
