/*
 * Shows every slideshow list from the provider's ImageList table in a ListView, loaded through a
 * CursorLoader sorted by _id and handed to ImageListAdapter. Row taps and each row's menu button
 * read the SlideShow stored in the tapped view's tag and pass the chosen action to a Delegate. The
 * Delegate comes from the target fragment when that fragment implements DelegateProvider,
 * otherwise from the host activity. onCreateView creates mAdapter before it starts the loader, so
 * the loader callbacks can reach the adapter.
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
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import app.R;
import app.playlist.Constants;
import app.playlist.volley.VolleyUtil;
import app.slideshow.SlideShowContentProvider;

import com.a4.multiclip.BaseFragment;
import com.android.volley.toolbox.ImageLoader;

public class SlideShowIndexFragment extends BaseFragment {

  private static final String TAG = SlideShowIndexFragment.class.getSimpleName();
  private ListView mListView;
  private ImageListAdapter mAdapter;
  private ImageLoader mImageLoader;

  public static SlideShowIndexFragment newInstance() {
    final SlideShowIndexFragment fragment = new SlideShowIndexFragment();

    final Bundle args = new Bundle();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  protected String getTrackerScreenName() {
    return "ImageListFragment";
  }

  private View.OnClickListener mMenuButtonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // The SlideShow comes from the tapped button's tag under R.id.tag_slide_show_info.
      final SlideShow slideShow = (SlideShow) view.getTag(R.id.tag_slide_show_info);
      PopupMenu popup = new PopupMenu(getActivity(), view);
      popup.inflate(R.menu.slideshow__index_popup);
      final Menu menu = popup.getMenu();
      // Lists with no images lose the play entry, so an empty slideshow cannot be started from
      // this menu.
      if (slideShow.count <= 0) {
        menu.removeItem(R.id.menu_play);
      }
      // The listener captures this row's SlideShow, so every menu action applies to it.
      popup.setOnMenuItemClickListener(createPopuMenuItemClickListener(slideShow));
      popup.show();
    }
  };

  private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(
        final AdapterView<?> patent,
        final View view, final int position, final long id) {

      // ヘッダー部分はクリックイベントを発生させないようにする。
      final Adapter adapter = patent.getAdapter();
      // With header views the ListView wraps the adapter, and positions count the headers first:
      // with one header, position 0 gives 0 - 1 < 0 and is ignored.
      if (adapter instanceof HeaderViewListAdapter) {
        // Headerのクリックイベントは無視する。
        final HeaderViewListAdapter hvlAdapter = (HeaderViewListAdapter) adapter;
        if (position - hvlAdapter.getHeadersCount() < 0) {
          return;
        }
      }

      final SlideShow slideShow = (SlideShow) view.getTag(R.id.tag_slide_show_info);
      // Rows without a SlideShow tag are ignored.
      if (slideShow != null) {
        getDelegate().showListContent(slideShow);
      }
    }
  };

  private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
      final Context ctx = getActivity();
      // The query covers the whole ImageList table: all columns, no filter, ordered by _id.
      Uri uri = SlideShowContentProvider.getContentUri(ctx, SlideShowContentProvider.ImageList.class);
      String[] projection = null;
      String selection = null;
      String[] selectionArgs = null;
      String sortOrder = "_id";
      return new CursorLoader(
          ctx, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
      // The new results replace the adapter's cursor, and the action bar progress indicator is
      // hidden.
      mAdapter.changeCursor(data);
      getActionBarActivity().setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
      if (mAdapter != null) {
        // swapCursor(null) detaches the adapter from the cursor being reset; the null check covers
        // a missing adapter.
        mAdapter.swapCursor(null);
      }
    }
  };

  private DelegateProvider getDelegateProvider() {
    DelegateProvider provider;
    final Fragment targetFragment = getTargetFragment();
    // A target fragment that implements DelegateProvider takes priority; otherwise the host
    // activity is cast, which throws ClassCastException if the activity does not implement the
    // interface.
    if (targetFragment instanceof DelegateProvider) {
      provider = (DelegateProvider) targetFragment;
    } else {
      provider = (DelegateProvider) getActivity();
    }
    return provider;
  }

  private Delegate getDelegate() {
    final DelegateProvider provider = getDelegateProvider();
    // The provider receives this fragment so it can choose a delegate for it, and the lookup is
    // repeated on every call.
    return provider.getDelegate(this);
  }

  private PopupMenu.OnMenuItemClickListener createPopuMenuItemClickListener(final SlideShow slideShow) {
    return new PopupMenu.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(final MenuItem item) {

        // Handled ids, cancel included, return true; unknown ids return false so other handlers
        // can process them.
        boolean result = true;
        final int id = item.getItemId();
        if (id == R.id.menu_play) {
          getDelegate().startSlideShow(slideShow);

        } else if (id == R.id.menu_rename) {
          getDelegate().renameSlideShow(slideShow);

        } else if (id == R.id.menu_remove) {
          getDelegate().deleteSlideShow(slideShow);

        } else if (id == R.id.menu_import) {
          getDelegate().presentImagePickerToImport(slideShow);

        } else if (id == R.id.menu_cancel) {
          // 何もせずにメニューを閉じる

        } else {
          result = false;
        }

        return result;
      }
    };
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed so onCreateOptionsMenu below is called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState) {

    // The image loader is created before the adapter, which receives it.
    mImageLoader = VolleyUtil.createImageLoader(getActivity(), Constants.IMAGE_CACHE_SIZE);

    final View view = inflater.inflate(R.layout.image_importer__fragment_list, container, false);

    mListView = (ListView) view.findViewById(R.id.listview);
    mListView.setOnItemClickListener(mOnItemClickListener);

    // The adapter starts with no cursor; onLoadFinished supplies one.
    mAdapter = new ImageListAdapter(getActivity(), null, mImageLoader);
    mAdapter.setMenuButtonOnClickListener(mMenuButtonOnClickListener);
    mListView.setAdapter(mAdapter);

    final Bundle args = new Bundle();
    // initLoader with id 1 reuses an existing loader of that id, so its current results are
    // delivered again instead of starting a new load.
    getLoaderManager().initLoader(1, args, mLoaderCallback);

    setActionBarTitle(R.string.slideshow__fragment_title);
    // The action bar shows no up arrow on this screen.
    getActionBar().setDisplayHomeAsUpEnabled(false);

    return view;
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.slideshow__index_options, menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result = true;
    final int id = item.getItemId();
    if (id == R.id.menu_add) {
      getDelegate().createNewList();

    } else if (id == R.id.menu_import) {
      // Passes null rather than a SlideShow, unlike the popup's import, which passes the row's
      // list.
      getDelegate().presentImagePickerToImport(null);

    } else {
      // Other items go to the base class.
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  /**
   * Actions this fragment hands off; each one receives the SlideShow it applies to, except
   * createNewList.
   */
  public interface Delegate {
    void renameSlideShow(final SlideShow slideShow);

    void startSlideShow(final SlideShow slideShow);

    void showListContent(final SlideShow slideShow);

    void deleteSlideShow(final SlideShow slideShow);

    void presentImagePickerToImport(final SlideShow slideShow);

    void createNewList();
  }

  /**
   * Lets a host supply the Delegate for a given SlideShowIndexFragment instance.
   */
  public interface DelegateProvider {
    Delegate getDelegate(final SlideShowIndexFragment target);
  }

}
