/*
 * Contract for the activity hosting TopFragment; TopFragment casts its activity to this type to
 * run searches and record page views.
 */
package com.a4.multiclip;

import android.net.Uri;

import com.a4.multiclip.movielist.EmbeddedMovieListFragment;
import com.a4.multiclip.movielist.SegmentedMovieListFragment;

public interface TopFragmentDelegate extends SegmentedMovieListFragment.DelegateProvider, EmbeddedMovieListFragment.DelegateProvider {

	void openMovieUri(Uri movieUri);

	void showAllNewMovies();

	void search(Uri searchUri);

	void trackPageView(String urlPath, boolean enableAds);
}
