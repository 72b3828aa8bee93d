/*
 * Shows the "new" or "popular" movie list, chosen with a two-button segmented control placed as
 * the ListView header. The host activity must implement DelegateProvider; its Delegate supplies
 * the image loader, the DataProvider and the action that opens a movie. On each category change
 * the list is cleared, then filled from the provider's cached collection or, when there is none,
 * from a fetch during which the control is disabled. Clicks are shifted past the header to adapter
 * positions and open either a movie through the delegate or an ad in the browser app. The chosen
 * segment is saved and restored across recreation.
 */
package com.a4.multiclip.movielist;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.R;

import com.a4.multiclip.BaseFragment;
import com.a4.multiclip.SGApplication;
import com.android.volley.toolbox.ImageLoader;

import common.widget.SegmentedControlView;
import common.widget.SegmentedControlViewUtil;

import java.util.List;

public class SegmentedMovieListFragment extends BaseFragment {

    public interface Delegate {
        ImageLoader getImageLoader();

        DataProvider getDataProvider();

        void openMovieUrl(String movieUrl);
    }

    public interface DelegateProvider {
        Delegate getDelegate(SegmentedMovieListFragment fragment);
    }

    protected DelegateProvider getDelegateProvider() {
        // Throws ClassCastException if the activity does not implement DelegateProvider.
        return (DelegateProvider) getActivity();
    }

    protected Delegate getDelegate() {
        // Fetched anew on each call, so the fragment must be attached to an activity.
        return getDelegateProvider().getDelegate(this);
    }


    private ListView listView;

    private MovieListAdapter listAdapter;

    private SegmentedControlView segmentedControl;

    public static final int SEGMENT_INDEX_NEW = 0;
    public static final int SEGMENT_INDEX_POPULAR = 1;


    public SegmentedMovieListFragment() {
        super();
    }

    public static SegmentedMovieListFragment newInstance() {
        return new SegmentedMovieListFragment();
    }

    private View inflateHeaderView(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.movielist__segmented_header, parent, false);
        segmentedControl = (SegmentedControlView) root.findViewById(R.id.segmented_control);
        setupSegmentedControl(segmentedControl);
        segmentedControl.setOnCheckedChangeListener(onCheckedChangeListener);
        return root;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_segmented_movie_list, container, false);
        listView = (ListView) root.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) parent.getAdapter();
                // The list's adapter is the header wrapper, so list positions include the header.
                // With one header, list position 3 becomes adapter position 2.
                position -= headerViewListAdapter.getHeadersCount();
                MovieListAdapter movieListAdapter = (MovieListAdapter) headerViewListAdapter.getWrappedAdapter();
                openUrlForItemAtPosition(movieListAdapter, position);
            }
        });
        // The header is added here, before onActivityCreated calls setAdapter, which is why the
        // click listener sees a HeaderViewListAdapter.
        listView.addHeaderView(inflateHeaderView(inflater, null));
        // A saved -1, meaning no button was checked, passes through setSelectedSegmentIndex
        // without checking any button.
        int segmentIndex = (savedInstanceState == null) ? SEGMENT_INDEX_NEW : savedInstanceState.getInt("selectedSegmentIndex", SEGMENT_INDEX_NEW);
        // On first creation listAdapter is still null, so the load triggered here returns early;
        // onActivityCreated performs the first load.
        setSelectedSegmentIndex(segmentIndex);
        return root;
    }

    private void setupSegmentedControl(SegmentedControlView segmentedControl) {
        SegmentedControlView.Appearance appeareance = new SegmentedControlViewUtil.AppearanceBuilder(getActivity()).textColor(R.drawable.segmented_button_text).firstButtonBackground(R.drawable.segmented_button_background_first).lastButtonBackground(R.drawable.segmented_button_background_last).intermediateButtonBackground(R.drawable.segmented_button_background_middle).singleButtonBackground(R.drawable.segmented_button_background_unique).build();

        List<RadioButton> buttons = new SegmentedControlViewUtil.TextButtonBuilder(getActivity(), appeareance).add(R.id.button_new, getString(R.string.movie_list_category_new)).add(R.id.button_popular, getString(R.string.movie_list_category_popular)).finish();

        SegmentedControlViewUtil.replaceButtons(segmentedControl, buttons);
    }

    private void openUrlForItemAtPosition(MovieListAdapter listAdapter, int position) {
        // Each element is either a movie or an ad, so at most one of the two URLs is non-empty.
        String url = listAdapter.getMovieUrl(position);
        if (!TextUtils.isEmpty(url)) {
            getDelegate().openMovieUrl(url);
        }
        url = listAdapter.getAdUrl(position);
        if (!TextUtils.isEmpty(url)) {
            openAdUrl(url);
        }
    }

    private void openAdUrl(String adUrl) {
        SGApplication application = (SGApplication) getActivity().getApplication();
        application.openUriInBrowserApp(this, Uri.parse(adUrl));
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        // The adapter is created once the activity exists, because the image loader comes from the
        // activity's delegate. The first load follows as soon as the adapter is set.
        listAdapter = new MovieListAdapter(getActivity(), getDelegate().getImageLoader());
        listView.setAdapter(listAdapter);
        updateMovieList();
    }


    @Override
    public void onResume() {
        super.onResume();
        setActionBarHidden(true);
    }

    private int getSelectedSegmentIndex() {
        // Returns -1 before the header is inflated or when no button is checked; updateMovieList
        // ignores that value.
        if (segmentedControl == null) return -1;
        int btnId = segmentedControl.getCheckedRadioButtonId();
        if (btnId == R.id.button_new) return SEGMENT_INDEX_NEW;
        if (btnId == R.id.button_popular) return SEGMENT_INDEX_POPULAR;
        return -1;
    }

    private void setSelectedSegmentIndex(int index) {
        if (index == SEGMENT_INDEX_NEW) segmentedControl.check(R.id.button_new);
        else if (index == SEGMENT_INDEX_POPULAR) segmentedControl.check(R.id.button_popular);
        // Called directly as well, so the list updates even when check raises no change event.
        onCategoryChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedSegmentIndex", getSelectedSegmentIndex());
    }

    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onCategoryChanged();
        }
    };

    private void onCategoryChanged() {
        updateMovieList();
    }

    private void updateMovieList() {
        // Null until onActivityCreated.
        if (listAdapter == null) return;
        switch (getSelectedSegmentIndex()) {
            case SEGMENT_INDEX_NEW:
                presentNewMoveList();
                break;
            case SEGMENT_INDEX_POPULAR:
                presentPopularMoveList();
                break;
        }
    }

    private DataProvider getDataProvider() {
        return getDelegate().getDataProvider();
    }

    private interface MovieListGetter {
        List<MovieInfo> getMovies(MovieCollection collection);
    }

    private void presentMovieList(final MovieListGetter movieListGetter) {
        // Clearing first keeps the previous category's rows from showing while a fetch is pending.
        showMovieList(null);
        MovieCollection movieCollection = getDataProvider().getCachedMovieCollection();
        if (movieCollection != null) {
            showMovieList(movieListGetter.getMovies(movieCollection));
        } else {
            // The getter is captured, so a fetch result fills the category chosen when the fetch
            // started. The control stays disabled meanwhile, so that choice cannot change.
            fetchMovieCollection(new OnFinishListener() {
                @Override
                public void onFinish(MovieCollection movieCollection) {
                    // A failed fetch, which gives a null collection, leaves the list empty.
                    if (movieCollection != null) {
                        showMovieList(movieListGetter.getMovies(movieCollection));
                    }
                }
            });
        }
    }

    private void presentNewMoveList() {
        presentMovieList(new MovieListGetter() {
            @Override
            public List<MovieInfo> getMovies(MovieCollection collection) {
                return collection.newMovies;
            }
        });
    }

    private void presentPopularMoveList() {
        presentMovieList(new MovieListGetter() {
            @Override
            public List<MovieInfo> getMovies(MovieCollection collection) {
                return collection.popularMovies;
            }
        });
    }

    private interface OnFinishListener {
        void onFinish(MovieCollection movieCollection);
    }

    private void fetchMovieCollection(final OnFinishListener onFinish) {
        // Disabling the segmented control is the only loading cue. The callback re-enables it
        // before showing the result.
        showLoadingIndicator();
        getDataProvider().fetchMovieCollection(new MovieCollectionRequest.OnFinishListener() {
            @Override
            public void onFinish(MovieCollection movieCollection) {
                hideLoadingIndicator();
                onFinish.onFinish(movieCollection);
            }
        });
    }

    private void showLoadingIndicator() {
        segmentedControl.setEnabled(false);
    }

    private void hideLoadingIndicator() {
        segmentedControl.setEnabled(true);
    }

    private void showMovieList(List<MovieInfo> movies) {
        if (movies == null) {
            // Null clears the rows; a real list goes through setMovies, which inserts the ad
            // slots.
            listAdapter.setItems(MovieListAdapter.emptyItems());
        } else {
            listAdapter.setMovies(movies);
        }
    }

}
