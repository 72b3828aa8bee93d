/*
 * Builds one sectioned list from a movie collection. The sections are featured movies, an optional
 * extra adapter and new movies, in that order. Each header gets a show-all button, visible only on
 * the new-movies header, which calls the listener if one is set. getMovieUrl and getAdUrl look up
 * an element at a flat list position and return the matching URL, or null.
 */
package com.a4.multiclip.movielist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.R;

import com.android.volley.toolbox.ImageLoader;
import com.common.android.widget.SectionedAdapter;

import common.widget.ViewHolder;

class EmbeddedMovieListAdapter extends SectionedAdapter {
	private LayoutInflater layoutInflator;
	private OnShowAllListener onShowAllListener;

	/**
	 * Section keys: 0 and 1 without an extra adapter; with one, featured 0, extra 1, new 2. The
	 * key -1 is never added.
	 */
	private int featuredMoviesSection = 0;
	private int newMoviesSection = 1;
	private int extraSection = -1;

	public EmbeddedMovieListAdapter(Context context, ImageLoader imageLoader, MovieCollection movieCollection, ListAdapter extra) {
		this.layoutInflator = LayoutInflater.from(context);

		if (extra != null) {
			extraSection = 1;
			newMoviesSection = 2;
		}

		// A null list adds no section, and its key is left unused.
		if (movieCollection.featuredMovies != null) {
			MovieListAdapter featuredMoviesAdapter = new MovieListAdapter(context, imageLoader);
			featuredMoviesAdapter.setMovies(movieCollection.featuredMovies, -1, 0);
			addSection(featuredMoviesSection, context.getString(R.string.movie_list_featured_movie), featuredMoviesAdapter);
		}

		if (extra != null) {
			// A null header string is passed for the extra section.
			addSection(extraSection, null, extra);
		}

		if (movieCollection.newMovies != null) {
			MovieListAdapter newMoviesAdapter = new MovieListAdapter(context, imageLoader);
			newMoviesAdapter.setMovies(movieCollection.newMovies);
			addSection(newMoviesSection, context.getString(R.string.movie_list_new_movies), newMoviesAdapter);
		}
	}

	public OnShowAllListener getOnShowAllListener() {
		return onShowAllListener;
	}

	public void setOnShowAllListener(OnShowAllListener onShowAllListener) {
		this.onShowAllListener = onShowAllListener;
	}

	interface OnShowAllListener {
		void onShowAll();
	}

	@Override
	protected View getHeaderView(Object section, String headerString,
			View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = layoutInflator.inflate(R.layout.movielist__header, parent, false);
		}

		View showAllButton = ViewHolder.get(convertView, R.id.show_all);
		// All headers share one listener, which reads onShowAllListener when clicked, so a
		// listener set later still works.
		showAllButton.setOnClickListener(showAllButtonClickListener);

		// The section key arrives boxed as an Integer. With an extra adapter, key 2 shows the
		// button and keys 0 and 1 hide it.
		boolean shouldShowShowAllButton = ((int) ((Integer) section) == newMoviesSection);
		// Recycled header views may carry the other state, so visibility is set on every call.
		showAllButton.setVisibility(shouldShowShowAllButton? View.VISIBLE: View.GONE);

		TextView titleLabel = (TextView) ViewHolder.get(convertView, R.id.textView);
		titleLabel.setText(headerString);
		return convertView;
	}

	private View.OnClickListener showAllButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onShowAllListener != null) {
				onShowAllListener.onShowAll();
			}
		}
	};

	/**
	 * Returns null for headers, for items that are not MovieListAdapter elements (such as rows
	 * from the extra adapter), and for ad elements.
	 */
	public String getMovieUrl(int position) {
		String url = null;
		Object item = getItem(position);
		if (item instanceof MovieListAdapter.Element) {
			MovieListAdapter.Element element = (MovieListAdapter.Element) item;
			if (element.type == MovieListAdapter.ElementType.Movie) {
				url = element.movieInfo.url;
			}
		}
		return url;
	}

	/**
	 * Mirrors getMovieUrl but picks only ad elements.
	 */
	public String getAdUrl(int position) {
		String url = null;
		Object item = getItem(position);
		if (item instanceof MovieListAdapter.Element) {
			MovieListAdapter.Element element = (MovieListAdapter.Element) item;
			if (element.type == MovieListAdapter.ElementType.Ad) {
				url = element.adInfo.url;
			}
		}
		return url;
	}
}
