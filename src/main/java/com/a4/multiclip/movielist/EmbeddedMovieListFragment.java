/*
 * Shows the movie list in a ListView. A delegate, obtained from the host activity, supplies the
 * data provider and image loader and handles movie clicks and show-all. Once the activity is
 * created, it shows the cached collection, or fetches one and shows it if the fetch returns
 * non-null. A row click opens its movie URL through the delegate; failing that, it opens its ad
 * URL in the browser through the application.
 */
package com.a4.multiclip.movielist;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.R;

import com.a4.multiclip.BaseFragment;
import com.a4.multiclip.SGApplication;
import com.android.volley.toolbox.ImageLoader;

public class EmbeddedMovieListFragment extends BaseFragment {
	private ListView listView;

	public interface DelegateProvider {
		Delegate getDelegate(EmbeddedMovieListFragment fragment);
	}

	public interface Delegate {
		DataProvider getDataProvider();
		ImageLoader getImageLoader();
		void showAllNewMovies();
		void openMovieUrl(String url);
	}

	protected DelegateProvider getDelegateProvider() {
		// The host activity must implement DelegateProvider, or this cast throws
		// ClassCastException.
		return (DelegateProvider) getActivity();
	}

	/**
	 * Resolved again on each call, not stored.
	 */
	protected Delegate getDelegate() {
		return getDelegateProvider().getDelegate(this);
	}

	public static EmbeddedMovieListFragment newInstance() {
		return new EmbeddedMovieListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_embedded_movie_list, container, false);
		listView = (ListView) view.findViewById(R.id.listview);
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView) parent;
				// The adapter is the one set by showMovieList. Clicks arrive only after it is set,
				// because an empty list has no rows.
				EmbeddedMovieListAdapter adapter = (EmbeddedMovieListAdapter) listView.getAdapter();
				openUrlForItemAtPosition(adapter, position);
			}
		};
		listView.setOnItemClickListener(onItemClickListener);
		return view;
	}

	private void openUrlForItemAtPosition(EmbeddedMovieListAdapter adapter, int position) {
		// Movie first: a row with no movie URL (null or empty) falls back to its ad URL. Headers
		// have neither, so nothing opens.
		if (!openMovieUrl(adapter.getMovieUrl(position))) {
			openAdUrl(adapter.getAdUrl(position));
		}
	}

	private boolean openMovieUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		getDelegate().openMovieUrl(url);
		return true;
	}

	private boolean openAdUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		((SGApplication)getActivity().getApplication()).openUriInBrowserApp(this, Uri.parse(url));
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so listView is already assigned when showMovieList sets the
		// adapter.
		showMovieList();
	}

	private DataProvider getDataProvider() {
		return getDelegate().getDataProvider();
	}

	// show the movie list, as cached locally or retrieved from remote server
	private void showMovieList() {
		MovieCollection cachedCollection = getDataProvider().getCachedMovieCollection();
		if (cachedCollection != null) {
			showMovieList(cachedCollection);
		} else {
			fetchMovieCollection(new OnFinishListener() {
				@Override
				public void onFinish(MovieCollection collection) {
					// A null collection means the fetch failed, and the list is left as it was.
					if (collection != null) {
						showMovieList(collection);
					}
				}
			});
		}
	}

	/**
	 * Adapts the request's listener type to this fragment's private one.
	 */
	private void fetchMovieCollection(final OnFinishListener onFinish) {
		getDataProvider().fetchMovieCollection(new MovieCollectionRequest.OnFinishListener() {
			@Override
			public void onFinish(MovieCollection collection) {
				onFinish.onFinish(collection);
			}
		});
	}

	private interface OnFinishListener {
		void onFinish(MovieCollection collection);
	}

	private void showMovieList(MovieCollection collection) {
		ImageLoader imageLoader = getDelegate().getImageLoader();
		// No extra adapter, so the sections are featured (key 0) and new movies (key 1).
		EmbeddedMovieListAdapter combinedAdapter = new EmbeddedMovieListAdapter(getActivity(), imageLoader, collection, null);
		combinedAdapter.setOnShowAllListener(new EmbeddedMovieListAdapter.OnShowAllListener() {
			@Override
			public void onShowAll() {
				getDelegate().showAllNewMovies();
			}
		});

		listView.setAdapter(combinedAdapter);
	}
}
