/*
 * Shows the images of one list as an automatic slideshow in a ViewPager. newInstance stores the
 * list id and start position in the arguments, and onCreateView starts a cursor loader that
 * queries that list's items ordered by image_order. When the cursor arrives, a SlideShowManager is
 * built with a factory that turns each row's filename into a page under storageDirectory, and the
 * loading indicator is hidden. Lifecycle callbacks pause and resume the slideshow, and the action
 * bar is hidden between onStart and onStop.
 */
package com.a4.multiclip.slideshow;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.slideshow.SlideShowContentProvider;

import com.a4.multiclip.BaseFragment;
import com.common.android.simpleslideshow.DepthPageTransformer;
import com.common.android.simpleslideshow.SlideShowManager;

import java.io.File;

public class SlideShowShowFragment extends BaseFragment {
	
	/**
	 * Argument keys written by newInstance and read back by the loader callbacks and
	 * onCursorOpended.
	 */
	private final static String ARG_LIST_ID         = "listId";
	private final static String ARG_FIRST_POSITION  = "firstPosition";
	
	private ViewPager viewPager;
	private View wheelView;
	private File storageDirectory;
	private SlideShowManager slideShowManager;
	
	/**
	 * Starts the slideshow at position 0.
	 */
	public static SlideShowShowFragment newInstance(long listId) {
		return newInstance(listId, 0);
	}
	
	public static SlideShowShowFragment newInstance(long listId, int firstPosition) {
		Bundle args = new Bundle();
		args.putLong(ARG_LIST_ID, listId);
		args.putInt(ARG_FIRST_POSITION, firstPosition);
		SlideShowShowFragment f = new SlideShowShowFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// fragmentFactory resolves every filename against this directory, so it has to be set
		// before any page is built.
		storageDirectory = ImageFileImporter.getDefaultStorageDirectory(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.slideshow__fragment_main, container, false);
		
		viewPager = (ViewPager)view.findViewById(R.id.pager);
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		
		wheelView = view.findViewById(R.id.loading_indicator);
		
		// The fragment's arguments go to onCreateLoader, which reads the list id from them.
		getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Hidden only while the fragment is started; onStop shows the action bar again.
		setActionBarHidden(true);
	}
	@Override
	public void onStop() {
		super.onStop();
		setActionBarHidden(false);
	}
	
	/**
	 * Runs from onLoadFinished, so each cursor the loader delivers builds a new manager that
	 * replaces the field. The start position comes from the arguments, and the resume delay of
	 * 5000 matches the one in onResume.
	 */
	private void onCursorOpended(Cursor cursor) {
		SlideShowManager.Options opts = new SlideShowManager.Options();
		opts.initialItem = getArguments().getInt(ARG_FIRST_POSITION, 0);

		slideShowManager = new SlideShowManager(
				viewPager, fragmentFactory, getFragmentManager(), cursor, opts);
		
		slideShowManager.setUserInteractionListener(userInteractionListener);
		slideShowManager.setup();
		slideShowManager.resumeSlideShowAfter(5000);
		
		wheelView.setVisibility(View.GONE);
		
		}
	
	@Override
	public void onResume() {
		super.onResume();
		// The manager is null until the first cursor arrives and again after onDestroy, so
		// resuming is skipped then.
		if (slideShowManager != null) {
			slideShowManager.resumeSlideShowAfter(5000);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (slideShowManager != null) {
			slideShowManager.pauseSlideShow();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (slideShowManager != null) {
			slideShowManager.pauseSlideShow();
			// Clearing the field stops onResume and onPause from reaching the released manager.
			slideShowManager = null;
		}
	}
	
	
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks =
			new LoaderManager.LoaderCallbacks<Cursor>() {
			
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// args is the bundle passed to initLoader, which is the fragment's arguments.
				long listId = args.getLong(ARG_LIST_ID);
				
				Context context  = getActivity();
				Uri uri          = SlideShowContentProvider.getContentUri(context, SlideShowContentProvider.ListItem.class);
				
				// Only _id and filename are read, and fragmentFactory uses filename for each page.
				String[] projection = new String[] { "_id", "filename" };
				String selection = "list_id = ?";
				String[] selectionArgs = new String[] { String.valueOf(listId) };
				String sortOrder = "image_order";
				
				return new CursorLoader(context, uri,
						projection, selection, selectionArgs, sortOrder);
			}
			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				onCursorOpended(cursor);
			}
			@Override
			public void onLoaderReset(Loader<Cursor> loader) {}
	};
	
	
	
	
	private SlideShowManager.FragmentFactory fragmentFactory = new SlideShowManager.FragmentFactory() {
		@Override
		public Fragment newFragment(Cursor cursor) {
			// getColumnIndexOrThrow throws if the cursor has no filename column. The name is
			// relative: for example "a.jpg" becomes the absolute path of storageDirectory/a.jpg.
			String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
			return SlideShowPageFragment.newInstance(new File(storageDirectory, imagePath).getAbsolutePath());
		}
	};
	
	/**
	 * A touch pauses the slideshow; a long press is ignored.
	 */
	private SlideShowManager.UserInteractionListener userInteractionListener = new SlideShowManager.UserInteractionListener() {
		@Override
		public void onTouch() {
			// In this class, a newly delivered cursor or onResume resumes the slideshow after a touch.
			slideShowManager.pauseSlideShow();
		}
		@Override
		public void onLongPress() {
		}
	};
}
