/*
 * Hosts a TopFragment in a single container and acts as the delegate for its fragments. A search
 * starts MainActivity, with the URI as an optional "url" extra. Opening a movie URI goes through
 * showDialogAd first and searches only when the runnable it was given runs. Movie list fragments
 * receive delegates that are built lazily from one shared builder. A back press is offered first
 * to the current fragment, then to the fragment back stack, then to a TopActivityTaskRunner, and
 * only then to the superclass.
 */
package com.a4.multiclip;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import app.R;

import com.a4.multiclip.movielist.EmbeddedMovieListFragment;
import com.a4.multiclip.movielist.MovieListUtil;
import com.a4.multiclip.movielist.SegmentedMovieListFragment;

public class SillyTopActivity extends BaseFragmentActivity
		implements TopFragmentDelegate {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before content is set, which is why this call
		// comes before super.onCreate and setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

		setContentView(R.layout.main_container);

		// A fresh TopActivityTaskRunner is built for each event here, in onDestroy and in
		// onBackPressed; no instance is kept between calls.
		new TopActivityTaskRunner(this).onActivityCreated();

        // Uses replace without addToBackStack, so the top fragment is the root of the container
        // and back presses never pop it.
        Fragment lf = new TopFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, lf)
                .commit();

    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		new TopActivityTaskRunner(this).onActivityDestroyed();
		super.onDestroy();
	}

	@Override
	public void trackPageView(String pageName, boolean dispatch) {
		super.trackPageView(pageName, dispatch);
	}

	@Override
	public void search(Uri uri) {
		Intent intent = new Intent();

		intent.setClass(this, CCM.activity(MainActivity.class));

		// With a null uri, MainActivity is started with no "url" extra.
		if (uri != null) {
			intent.putExtra("url", uri.toString());
		}

		startActivity(intent);
	}

	@Override
	public void openMovieUri(final Uri uri) {
		showDialogAd(new Runnable() {
			@Override
			public void run() {
				search(uri);
			}
		});
	}

	@Override
	public void showAllNewMovies() {
		MovieListUtil.showAllNewMovies(getSupportFragmentManager(), R.id.fragmentContainer);
	}

	private Fragment getCurrenFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	@Override
	public void onBackPressed() {
		Fragment f;

		f = getCurrenFragment();
		// A listener that returns true consumes the press and ends the chain.
		if (f != null && f instanceof MainActivity.OnBackPressedListener) {
			if (((MainActivity.OnBackPressedListener) f).onBackPressed()) {
				return;
			}
		}

		FragmentManager manager = getSupportFragmentManager();
		// Pops only one entry per press, so nested screens unwind one at a time before the runner
		// is asked.
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack();
			return;
		}

		TopActivityTaskRunner tt = new TopActivityTaskRunner(this);
		if (tt.onBackPressed()) {
			return;
		}

		super.onBackPressed();
	}

	/* For MovieListFragmentDelegate */

	private MovieListUtil.MovieListFragmentDelegateBuilder movieListFragmentDelegateBuilder;

	/**
	 * Created on first use and then reused for both delegate types.
	 */
	private MovieListUtil.MovieListFragmentDelegateBuilder getMovieListFragmentDelegateBuilder() {
		if (movieListFragmentDelegateBuilder == null) {
			movieListFragmentDelegateBuilder = MovieListUtil.newDelegateBuilder(SillyTopActivity.this);
		}

		return movieListFragmentDelegateBuilder;
	}

	@Override
	public SegmentedMovieListFragment.Delegate getDelegate(
			SegmentedMovieListFragment f) {
		// Created once and then returned for every segmented fragment; the fragment argument does
		// not affect which delegate is returned.
		if (segmentedMovieListFragmentDelegate == null) {
			segmentedMovieListFragmentDelegate = getMovieListFragmentDelegateBuilder()
					.newSegmentedMovieListFragmentDelegate(
							SillyTopActivity.this);
		}

		return segmentedMovieListFragmentDelegate;
	}

	@Override
	public EmbeddedMovieListFragment.Delegate getDelegate(
			EmbeddedMovieListFragment f) {
		// Same lazy, single-instance rule as above, applied to embedded list fragments.
		if (embeddedMovieListFragmentDelegate == null) {
			embeddedMovieListFragmentDelegate = getMovieListFragmentDelegateBuilder()
					.newEmbeddedMovieListFragmentDelegate(SillyTopActivity.this);
		}

		return embeddedMovieListFragmentDelegate;
	}

	private SegmentedMovieListFragment.Delegate segmentedMovieListFragmentDelegate;
	private EmbeddedMovieListFragment.Delegate embeddedMovieListFragmentDelegate;

}
