package com.a4.multiclip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import app.R;

import com.common.simplebookmarks.AbstractBookmarksActivity;
import com.common.simplebookmarks.BookmarkStore;
import com.common.simplebookmarks.BookmarkStoreException;
import com.common.simplebookmarks.DefaultBookmarkStore;

/**
 * A bookmarks manager activity.
 * <p>
 * The bookmark data is fetched from {@link SGApplication}. Saving is done in
 * {@link #onStop()}.
 */
public class BookmarksActivity extends AbstractBookmarksActivity {

	// EXTRA name for getting the title of the page for which we're bookmarking.
	static final String EXTRA_CURRENT_PAGE_TITLE = "CURRENT_PAGE_TITLE";

	// EXTRA name for getting the URL of the page for which we're bookmarking.
	static final String EXTRA_CURRENT_PAGE_URL = "CURRENT_PAGE_URL";

	private SGApplication getSgApplication() {
		return (SGApplication) getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks);

		AdViewHooks.getHooks().onActivityStateChange(this, 1);

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		AdViewHooks.getHooks().onActivityStateChange(this, 2);
	}

	@Override
	protected void onStart() {
		super.onStart();

		XEasyTracker.getInstance(this).activityStart(this);

		// Fetch bookmark store from SGApplication, else create a new one.
		bookmarkStore = getSgApplication().getBookmarkStore();
		if (bookmarkStore == null) {
			bookmarkStore = new DefaultBookmarkStore(this);
			bookmarkStore.registerDefaultEntries(new String[] { "Google",
					"Google Images",
					"Portable Document Format - Wikipedia, the free encyclopedia" },
					new String[] { "http://www.google.com",
							"http://www.google.com/m?site=images",
							"http://en.wikipedia.org/wiki/Portable_Document_Format" });
			getSgApplication().setBookmarkStore(bookmarkStore);

			try {
				bookmarkStore.load();
			} catch (BookmarkStoreException e){
				Log.w(SGApplication.TAG, e);
			}
			
			addFeaturedBookmarks();
		}

		init();

		AdViewHooks.getHooks().onActivityStateChange(this, 3);
	}

	@Override
	protected void onStop() {
		super.onStop();

		XEasyTracker.getInstance(this).activityStop(this);

		// Save bookmark store
		if (bookmarkStore != null) {
			try {
				bookmarkStore.save();
			} catch (BookmarkStoreException e) {
				Log.w(SGApplication.TAG, e);
			}
		}

		AdViewHooks.getHooks().onActivityStateChange(this, 4);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AdViewHooks.getHooks().onActivityStateChange(this, 5);
	}

	@Override
	protected void onPause() {
		super.onPause();

		AdViewHooks.getHooks().onActivityStateChange(this, 6);
	}

	public void onCancelButtonPressed(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Extracts extra information from {@link Intent} and sets to internal
	 * instance fields. It affects the operation of
	 * {@link AbstractBookmarksActivity#getCurrentPageTitle()} and
	 * {@link AbstractBookmarksActivity#getCurrentPageUrl()}.
	 * 
	 * @param intent
	 *            intent to handle
	 */
	private void handleIntent(final Intent intent) {
		if (intent != null) {
			String title = intent.getStringExtra(EXTRA_CURRENT_PAGE_TITLE);
			String url = intent.getStringExtra(EXTRA_CURRENT_PAGE_URL);
			if (title != null && url != null && !"".equals(title)
					&& !"".equals(url)) {
				currentPageTitle = title;
				currentPageUrl = url;
			} else {
				currentPageTitle = null;
				currentPageUrl = null;
			}
		}
	}

	/** Bookmark store. */
	private BookmarkStore bookmarkStore;

	@Override
	protected BookmarkStore getBookmarkStore() {
		return bookmarkStore;
	}

	/** Title of the page to which we should save on bookmark adding. */
	private String currentPageTitle;

	/** URL of the page to which we should save on bookmark adding. */
	private String currentPageUrl;

	@Override
	protected String getCurrentPageTitle() {
		return currentPageTitle;
	}

	@Override
	protected String getCurrentPageUrl() {
		return currentPageUrl;
	}

	private void addFeaturedBookmarks() {
		SharedPreferences pref = ((SGApplication) getApplication())
				.getPreferences();
		final String PREF_NAME_ADDFEATURED = "bookmarks.didAddFeaturedBookmarks";
		final boolean didAddFeaturedBookmarks = pref.getBoolean(
				PREF_NAME_ADDFEATURED, false);
		if (!didAddFeaturedBookmarks && bookmarkStore != null) {
			TypedArray titles = getResources().obtainTypedArray(
					R.array.featured_bookmark_titles);
			TypedArray urls = getResources().obtainTypedArray(
					R.array.featured_bookmark_urls);
			int count = titles.length();
			for (int i = 0; i < count; i++) {
				bookmarkStore.addBookmark(titles.getString(i),
						urls.getString(i));
			}
			try {
				bookmarkStore.save();
				pref.edit().putBoolean(PREF_NAME_ADDFEATURED, true).commit();
			} catch (BookmarkStoreException e) {
				Log.w(SGApplication.TAG, e);
			}
		}
	}
}
