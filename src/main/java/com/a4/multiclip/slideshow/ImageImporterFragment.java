/*
 * Shows the device's MediaStore images in a multi-choice grid, loads their thumbnails through a
 * Volley ImageLoader, and hands the checked images to a Delegate for import. A CursorLoader feeds
 * the adapter, and each bound cell carries an ImageInfo as its view tag. Clicks report the
 * selection to the delegate and switch the import menu item on or off. Choosing import turns the
 * checked positions into ImageInfo objects and passes a callback that unchecks each image as it is
 * imported.
 */
package com.a4.multiclip.slideshow;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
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
import app.widget.CustomNetworkImageView;

import com.a4.multiclip.BaseFragment;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import common.widget.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImageImporterFragment extends BaseFragment {

	private static final String TAG = ImageImporterFragment.class.getSimpleName();

	public static interface Delegate {
		public void onImageSelectionChanged(ImageImporterFragment fragment,
				ImageInfo imageInfo, boolean checked,
				SparseBooleanArray checkedPositions);

		public void importImages(ImageImporterFragment fragment,
				List<ImageInfo> images, ImportProgressCallback callback);
	}

	public static interface ImportProgressCallback {
		void onImportImage(ImageInfo imageInfo);
	}

	public static interface DelegateProvider {
		public Delegate getDelegate(ImageImporterFragment fragment);
	}

	/**
	 * A target fragment that implements DelegateProvider takes precedence; otherwise the hosting
	 * activity is cast, which throws ClassCastException if it does not implement the interface.
	 */
	private DelegateProvider getDelegateProvider() {
		Fragment fragment = getTargetFragment();
		return fragment instanceof DelegateProvider ? (DelegateProvider) fragment
				: (DelegateProvider) this.getActivity();
	}

	private Delegate getDelegate() {
		return getDelegateProvider().getDelegate(this);
	}

	/**
	 * position is the cursor row and also the grid position, so the import callback can uncheck
	 * exactly that cell.
	 */
	public static class ImageInfo {
		Uri uri;
		int orientation;
		long id;
		Uri thumbnailUri;
		int position;

		/**
		 * Reads the row the cursor currently points at. A DATA value with no scheme, such as
		 * "/sdcard/DCIM/a.jpg", becomes a file Uri. An empty or null value leaves uri null.
		 */
		void populate(Cursor c) {

			position = c.getPosition();

			id = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
			orientation = c.getInt(c
					.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));

			String imageFilePath = c.getString(c
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

			Uri uri = TextUtils.isEmpty(imageFilePath) ? null : Uri
					.parse(imageFilePath);
			if (uri != null) {
				if (uri.getScheme() == null) {
					uri = Uri.fromFile(new File(imageFilePath));
				}
			}
			this.uri = uri;
		}
	}

	public ImageImporterFragment() {
	}

	public static ImageImporterFragment newInstance() {

		ImageImporterFragment f = new ImageImporterFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	private static class ImporterAdapter extends CursorAdapter {

		private ImageLoader imageLoader;

		public ImporterAdapter(Context context, ImageLoader loader) {
			// Starts with no cursor; onLoadFinished supplies one.
			super(context, null, true);
			imageLoader = loader;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// A fresh ImageInfo is stored as the view's tag on every bind, so the click listener
			// can read the row's data without moving the cursor.
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.populate(cursor);
			view.setTag(R.id.tag_image_info, imageInfo);

			CustomNetworkImageView imageView = ViewHolder.get(view,
					R.id.imageView);

			imageView.setOnImageSetListener(onImagebitmapSetListener);

			String thumbnailUrl;
			if (imageInfo.thumbnailUri != null) {
				thumbnailUrl = imageInfo.thumbnailUri.toString();
			} else {
				// Without a thumbnailUri, the thumbnail URL is built from the MediaStore id under
				// the x-thumbnail scheme and given to ThumbnailUtil with the loader.
				thumbnailUrl = "x-thumbnail://mediastore.image.micro/"
						+ imageInfo.id;
			}

			ThumbnailUtil.setThumbnailUrl(imageLoader, imageView, thumbnailUrl);

		}

		/**
		 * One listener shared by all cells. It shows the sibling loading indicator while the
		 * bitmap is null and hides it once a bitmap is set.
		 */
		private CustomNetworkImageView.OnImageBitmapSetListener onImagebitmapSetListener = new CustomNetworkImageView.OnImageBitmapSetListener() {

			@Override
			public void onImageBitmapSet(NetworkImageView view, Bitmap bmp) {
				View loadingIndicatorView = ViewHolder.get(
						(View) view.getParent(), R.id.loading_indicator);

				if (bmp == null) {
					loadingIndicatorView.setVisibility(View.VISIBLE);
				} else {
					loadingIndicatorView.setVisibility(View.GONE);
				}
			}
		};

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			return new CheckableFrameLayout(context);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			@SuppressWarnings("unused") Bundle savedInstanceState) {

		// A new ImageLoader is created each time the view is created and is shared by the
		// adapter's cells.
		imageLoader = VolleyUtil.createImageLoader(getActivity(),
				Constants.IMAGE_CACHE_SIZE);

		adapter = new ImporterAdapter(getActivity(), imageLoader);

		View view = inflater.inflate(R.layout.image_importer__fragment_grid,
				container, false);

		gridView = (GridView) view.findViewById(R.id.gridView);

		gridView.setAdapter(adapter);
		// In multiple-choice mode the grid keeps the checked positions that the click handler, the
		// menu update and collectImagesToImport all read.
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		gridView.setOnItemClickListener(onItemClickListener);

		Bundle bundle = new Bundle();
		LoaderManager lm = getLoaderManager();
		lm.initLoader(0, bundle, mLoaderCallback);

		setActionBarTitle(R.string.slideshow__select_images);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.slideshow__image_importer_std_mode, menu);
		importMenuItem = menu.findItem(R.id.menu_import);

		updateImportButtonEnabled();
	}

	private MenuItem importMenuItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_import) {
			// As the delegate reports each imported image, its cell is unchecked and the button
			// state is recomputed, so the button turns off once nothing is checked.
			ImportProgressCallback callback = new ImportProgressCallback() {
				@Override
				public void onImportImage(ImageInfo imageInfo) {
					gridView.setItemChecked(imageInfo.position, false);

					updateImportButtonEnabled();
				};
			};

			getDelegate().importImages(this, collectImagesToImport(), callback);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

			// Queries external-storage images sorted by bucket display name, so images from the
			// same folder appear together in the grid.
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			String[] projection = {
					MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.ORIENTATION,
			};

			String selection = null;

			String[] selectionArgs = null;

			String sortOrder = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;

			return new CursorLoader(getActivity(), uri, projection,
					selection, selectionArgs, sortOrder);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

			// Gives the loaded cursor to the adapter and hides the activity's indeterminate
			// progress indicator.
			adapter.changeCursor(cursor);

			getActionBarActivity()
					.setSupportProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> cursorLoader) {
			if (adapter != null) {
				adapter.swapCursor(null);
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(@SuppressWarnings("unused") AdapterView<?> parent,
		        View view, int position, @SuppressWarnings("unused") long id) {
			
			// In multiple-choice mode the GridView toggles the item's check state before calling
			// this listener, so isItemChecked already returns the new state.
			ImageInfo imageInfo = (ImageInfo) view.getTag(R.id.tag_image_info);

			boolean checked = gridView.isItemChecked(position);

			updateImportButtonEnabled();

			getDelegate().onImageSelectionChanged(ImageImporterFragment.this,
					imageInfo, checked, gridView.getCheckedItemPositions());

		}

	};

	private void updateImportButtonEnabled() {

		SparseBooleanArray positions = gridView.getCheckedItemPositions();

		// The array can keep false entries for positions that were unchecked, so the button
		// depends on whether any true value exists rather than on the array's size.
		boolean enabled = positions.indexOfValue(true) >= 0;

		updateImportButtonEnabled(enabled);
	}

	private void updateImportButtonEnabled(boolean enabled) {
		if (importMenuItem != null) {
			importMenuItem.setEnabled(enabled);
		}
	}

	/**
	 * Moves the adapter's cursor to each checked position and reads a new ImageInfo from it; the
	 * order follows the ascending keys of the array. Unchecked entries are skipped.
	 */
	private List<ImageInfo> collectImagesToImport() {

		List<ImageInfo> importables = new ArrayList<ImageInfo>();

		SparseBooleanArray positions = gridView.getCheckedItemPositions();

		Cursor cursor = adapter.getCursor();

		for (int i = 0, n = positions.size(); i < n; ++i) {

			boolean checked = positions.valueAt(i);

			if (!checked) {
				continue;
			}

			int position = positions.keyAt(i);

			cursor.moveToPosition(position);

			ImageInfo ii = new ImageInfo();

			ii.populate(cursor);

			importables.add(ii);
		}

		return importables;
	}

	private GridView gridView;

	private ImporterAdapter adapter;
}
