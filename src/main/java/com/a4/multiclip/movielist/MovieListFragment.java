/*
 * Full-screen movie list page. It inflates a layout with a bottom toolbar and a back button, then
 * puts a SegmentedMovieListFragment into its container through the child fragment manager. The
 * back button pops the activity's back stack, which undoes the transaction that
 * MovieListUtil.showAllNewMovies adds. The toolbar helper is built lazily, once per fragment.
 */
package com.a4.multiclip.movielist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;

import com.a4.multiclip.BaseFragment;
import com.a4.multiclip.ToolbarActionUtil;

public class MovieListFragment extends BaseFragment {

    /**
     * Bundle key for the segment passed to newInstance(int).
     */
    private static final String ARG_SEGMENT_INDEX = "segmentIndex";

    public static MovieListFragment newInstance() {
        // Defaults to the "new" segment.
        return newInstance(SegmentedMovieListFragment.SEGMENT_INDEX_NEW);
    }

    public static MovieListFragment newInstance(int segment) {
        Bundle args = new Bundle();
        args.putInt(ARG_SEGMENT_INDEX, segment);

        MovieListFragment fragment = new MovieListFragment();
        // Arguments are stored in a Bundle so they survive the system recreating the fragment.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected String getTrackerScreenName() {
        return "MovieList";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.movie_list, container, false);
        getToobarUtil().setupToolbarButtons(root.findViewById(R.id.toolbar_bottom));

        root.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MovieListFragment.this.back();
            }
        });

        SegmentedMovieListFragment movieListFragment = SegmentedMovieListFragment.newInstance();
        // replace leaves exactly one list fragment in the container each time the view is created.
        getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, movieListFragment).commit();
        return root;
    }

    private void back() {
        // Uses the activity-level manager rather than the child one, so this removes the whole
        // page.
        getFragmentManager().popBackStack();
    }

    /**
     * Stays null until getToobarUtil first builds it.
     */
    private ToolbarActionUtil toobarUtil;

    /**
     * Built once per fragment. FEATURE_VIDEO_IMPORTER is switched off here on top of the limited
     * set for FEATURE_NEWS; every other feature defers to that set.
     */
    private ToolbarActionUtil getToobarUtil() {
        if (toobarUtil == null) {
            ToolbarActionUtil.FeatureSet fs = ToolbarActionUtil.limitedFeatureSet(ToolbarActionUtil.FEATURE_NEWS);
            fs = new ToolbarActionUtil.FeatureSetWrapper(fs) {
                @Override
                public boolean isFeatureEnabled(int feature) {
                    if (feature == ToolbarActionUtil.FEATURE_VIDEO_IMPORTER) return false;
                    return super.isFeatureEnabled(feature);
                }
            };
            toobarUtil = new ToolbarActionUtil(this, fs);
        }
        return toobarUtil;
    }

}
