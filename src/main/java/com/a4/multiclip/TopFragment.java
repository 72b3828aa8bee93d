/*
 * Builds the app's top screen. onCreateView reads an optional custom search URL, then fills the
 * toolbar, header, main and search containers from layouts chosen by TopScreenBehaviour. It wires
 * menu icons, ad buttons and an optional WebView, and hides the parts that AppFeatures turns off.
 * Taps end in SGApplication helpers, in ToolbarActionUtil or in the host activity, which must
 * implement TopFragmentDelegate because search and tracking cast getActivity() to it.
 * customGoogleSearchUri decides whether a query field exists, and inflateToolbar must run before
 * the Clipbox list actions can use toolbarUtil.
 */
package com.a4.multiclip;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.R;

import com.a4.multiclip.movielist.EmbeddedMovieListFragment;
import com.a4.multiclip.search.SearchQueryUriBuilder;
import com.a4.multiclip.search.SearchScope;
import com.a4.multiclip.widget.ItemPickerAdapterBuilder;
import com.common.android.app.appkit.MediatorWebUtil;

public class TopFragment extends BaseFragment {

	/**
	 * Top screen flavours. TopScreenBehaviour returns MovieList when the movie-list resource flag
	 * is on, and isMovieListType compares against it.
	 */
	public static enum Type {
		Default,
		MovieList,
	}

	/**
	 * Request code for the preferences screen that hideAd starts; onActivityResult matches it.
	 */
	private static final int REQUEST_SETTINGS = 1;

	/**
	 * Scope handed to the search builder; Unknown leaves the builder's own default in place.
	 */
	private SearchScope searchScope = SearchScope.Unknown;
	/**
	 * Set by inflateSearch only when the query field is enabled, otherwise null, and search()
	 * reads typed text only when it is set.
	 */
	private EditText searchTextField;
	/**
	 * Created lazily by getToolbarUtil. The Clipbox list actions read this field directly, so it
	 * must be set before they run.
	 */
	private ToolbarActionUtil toolbarUtil;
	private View hideAdButton;
	/**
	 * Non-null only when the custom search URL resource is non-empty; it then replaces the query
	 * field and is what search() sends.
	 */
	private Uri customGoogleSearchUri;

	private void updateHideAdButton() {
		updateHideAdButton(null);
	}

	/**
	 * A null argument defers to AppFeatures, so the button is removed when that feature is off.
	 * True forces removal; false shows the button with a click handler that opens preferences. If
	 * the layout has no button, nothing happens.
	 */
	private void updateHideAdButton(Boolean shouldRemove) {
		if (hideAdButton == null) { return; }

		if (shouldRemove == null ?
				!AppFeatures.getInstance().isTopHideAdButtonEnabled() :
					shouldRemove.booleanValue()) {

			hideAdButton.setVisibility(View.GONE);
			// Besides being set GONE, the view is detached so it leaves the view tree entirely.
			removeView(hideAdButton);
		} else {
			hideAdButton.setVisibility(View.VISIBLE);
			hideAdButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TopFragment.this.hideAd();
				}
			});
		}
	}

	@Override
	protected String getTrackerScreenName() {
		return "Top";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for the settings request end here and are not passed to the superclass; every
		// other code goes to BaseFragment.
		switch (requestCode) {
		case REQUEST_SETTINGS:
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Detaches only when the parent is a ViewGroup; a view without a parent is left alone.
	 */
	private void removeView(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup)parent).removeView(view);
		}
	}

	/**
	 * The query field exists only when no custom search URI is configured.
	 */
	private boolean isQueryFieldEnabled() {
		return customGoogleSearchUri == null;
	}

	private boolean isMovieListType() {
		return Type.MovieList.equals(getTopScreenBehaviour().getTopFragmentType());
	}

	private Uri getDefaultSearchUri() {
		return customGoogleSearchUri;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Read first because inflateSearch and the extra-actions visibility below both depend on
		// whether customGoogleSearchUri is set.
		String customSearchUrl = getString(R.string.webview_custom_serach_url);

		if (!TextUtils.isEmpty(customSearchUrl)) {
			customGoogleSearchUri = Uri.parse(customSearchUrl);
		}

		View view = inflater.inflate(R.layout.top_wrapper, container, false);

		ViewGroup toolbarContainerView = (ViewGroup)view.findViewById(R.id.toolbar_container);
		// The toolbar is built first because getToolbarUtil creates the toolbarUtil field that
		// inflateMain and the Clipbox list actions use.
		inflateToolbar(inflater, toolbarContainerView);

		ViewGroup headerContainerView = (ViewGroup)view.findViewById(R.id.header_container);
		inflateHeader(inflater, headerContainerView);

		ViewGroup mainContainerView = (ViewGroup)view.findViewById(R.id.main_container);
		inflateMain(inflater, mainContainerView);

		// The search layout goes into search_container when the main layout has one, otherwise
		// straight into the main container.
		ViewGroup searchContainerView = (ViewGroup)mainContainerView.findViewById(R.id.search_container);
		if (searchContainerView == null) {
			searchContainerView = mainContainerView;
		}
		inflateSearch(inflater, searchContainerView);

		if (!AppFeatures.getInstance().isTopDescriptionEnabled()) {
			purgeView(R.id.top_app_description, view);
		}

		// Update visibility of "#extra_actions_container" in "#top-main_area".
		{
			final ViewGroup extraActionsContainerView = (ViewGroup) mainContainerView.findViewById(R.id.extra_actions_container);
			if (extraActionsContainerView != null) {
				// Extra actions show only when there is a real query field and the screen is not
				// the movie-list type.
				boolean visible = isQueryFieldEnabled() && !isMovieListType();
				extraActionsContainerView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}

		hideAdButton = view.findViewById(R.id.top_hide_ad);
		// Runs after all inflation so the lookup sees the final layout; a layout without
		// top_hide_ad makes this a no-op.
		updateHideAdButton();

		View useAdlessAppButton = view.findViewById(R.id.top_use_adless_app);
		if (useAdlessAppButton != null) {
			if (AppFeatures.getInstance().isLinkToAdlessApplicationEnabled()) {
				useAdlessAppButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						useAdlessApp();
					}
				});
			} else {
				// When the adless-app link feature is off, the button is detached from its parent
				// instead of being hidden.
				removeView(useAdlessAppButton);
			}
		}

		View webview = mainContainerView.findViewById(R.id.webview);
		// The instanceof check also covers layouts without a webview id, where findViewById
		// returns null.
		if (webview instanceof WebView) {
			setupWebview((WebView) webview);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Attaches the listener only if the id exists under rootView, so layouts may omit any of the
	 * wired icons.
	 */
	private void onClick(int viewId, View rootView, View.OnClickListener listener) {
		final View view = rootView.findViewById(viewId);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	/**
	 * Unlike removeView, this keeps the view in the tree and only sets it GONE; ids that are not
	 * found are ignored.
	 */
	private void purgeView(int viewId, View rootView) {
		final View view = rootView.findViewById(viewId);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	private void inflateToolbar(LayoutInflater inflater, ViewGroup containerView) {
		int layoutId = getTopScreenBehaviour().getToolbarLayoutId();

		// The buttons are set up during inflation even when the behaviour then hides the toolbar.
		View toolbar = getToolbarUtil().inflateToolbarAndSetupButtons(inflater, layoutId, containerView);
		if (getTopScreenBehaviour().isToolbarHidden()) {
			toolbar.setVisibility(View.GONE);
		}
	}

	private void inflateHeader(LayoutInflater inflater, ViewGroup containerView) {
		int layoutId = getTopScreenBehaviour().getHeaderLayoutId();
		// Zero means there is no header layout, so nothing is inflated.
		if (layoutId != 0) {
			inflater.inflate(layoutId, containerView);
		}
	}

	private void inflateMain(LayoutInflater inflater, ViewGroup containerView) {
		final ToolbarActionUtil toolbarUtil = getToolbarUtil();
		final TopScreenBehaviour topScreenBehaviour = getTopScreenBehaviour();

		// Attached to the container immediately so the lookups below in containerView find the new
		// views.
		inflater.inflate(topScreenBehaviour.getMainLayoutId(getActivity()), containerView, true);

		if (AppFeatures.getInstance().getApplicationType() == SGApplication.ApplicationType.Clipbox) {
			// The Clipbox main layout holds a listView whose rows stand in for the separate
			// buttons.
			setupButtonsForClipboxType((ListView) containerView.findViewById(R.id.listView));
		}

		// The embedded movie list needs both the MovieList type and the feature flag; it replaces
		// whatever is in fragment_movie_list.
		if (isMovieListType() && AppFeatures.getInstance().isMovieListEnabled()) {
			EmbeddedMovieListFragment fragment = EmbeddedMovieListFragment.newInstance();
			getChildFragmentManager().beginTransaction()
					.replace(R.id.fragment_movie_list, fragment)
					.commit();
		}

		// With viral icons off, more-apps, about and help are hidden, and the social icons go too
		// only when the social menu is disabled. With viral icons on, more-apps depends only on
		// its own flag.
		if (!AppFeatures.getInstance().isViralIconEnabled()) {
			purgeView(R.id.menu_icon_moreapps, containerView);
			purgeView(R.id.menu_icon_about, containerView);
			purgeView(R.id.menu_icon_help, containerView);

			if (!topScreenBehaviour.isSocialMenuEnabled()) {
				purgeView(R.id.menu_icon_twitter, containerView);
				purgeView(R.id.menu_icon_facebook, containerView);
			}
		} else {
			if (!AppFeatures.getInstance().isViralMoreAppsEnabled()) {
				purgeView(R.id.menu_icon_moreapps, containerView);
			}
		}

		// Listeners are bound to purged icons too; those views are GONE and cannot be tapped.
		onClick(R.id.menu_icon_moreapps, containerView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopFragment.this.moreApps();
			}
		});

		onClick(R.id.menu_icon_about, containerView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopFragment.this.about();
			}
		});

		onClick(R.id.menu_icon_help, containerView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopFragment.this.help();
			}
		});

		onClick(R.id.menu_icon_twitter, containerView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopFragment.this.twitter();
			}
		});

		onClick(R.id.menu_icon_facebook, containerView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopFragment.this.facebook();
			}
		});

		onClick(R.id.videosOnDevice, containerView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toolbarUtil.openVideoImporter();
			}
		});

		onClick(R.id.playlist, containerView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toolbarUtil.openPlaylist();
			}
		});

		onClick(R.id.slideShow, containerView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toolbarUtil.openSlideShow();
			}
		});

		onClick(R.id.slideShowImport, containerView, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toolbarUtil.openSlideShowImporter();
			}
		});
	}

	/**
	 * Each row pairs an icon and a label with a Runnable, and the row position maps back to that
	 * Runnable in onItemClick.
	 */
	private void setupButtonsForClipboxType(ListView listView) {
        final ItemPickerAdapterBuilder<Runnable> builder = new ItemPickerAdapterBuilder<>(getActivity());

		builder.addItem(R.drawable.clipbox__playlist_import, R.string.clipbox__my_files, new Runnable() {
			@Override
			public void run() {
				// Reads the toolbarUtil field at tap time; inflateToolbar has set it before
				// inflateMain calls this method.
				toolbarUtil.openVideoImporter();
			}
		});

		builder.addItem(R.drawable.clipbox__playlist, R.string.playlist__title_playlist, new Runnable() {
			@Override
			public void run() {
				toolbarUtil.openPlaylist();
			}
		});

		builder.addItem(R.drawable.clipbox__slideshow_import, R.string.clipbox__camera_import, new Runnable() {

			@Override
			public void run() {
				toolbarUtil.openSlideShowImporter();
			}
		});

		builder.addItem(R.drawable.clipbox__slideshow, R.string.slideshow__fragment_title, new Runnable() {

			@Override
			public void run() {
				toolbarUtil.openSlideShow();
			}
		});

		builder.addItem(R.drawable.clipbox__search, R.string.top_button_search, new Runnable() {

			@Override
			public void run() {
				search();
			}
		});

		listView.setAdapter(builder.buildAdapter(getActivity()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemId returns the Runnable registered at that position, which then runs
				// directly.
				builder.getItemId(position).run();
			}
		});
	}

	private void inflateSearch(LayoutInflater inflater, ViewGroup containerView) {
		// With a custom search URI, a fixed layout is used and searchTextField stays null.
		if (!isQueryFieldEnabled()) {
			inflater.inflate(R.layout.top_custom_search, containerView, true);
		} else {
			final TopScreenBehaviour topScreenBehaviour = AppFeatures.getInstance().getTopScreenBehaviour();

			int layoutId = topScreenBehaviour.getSearchLayoutId(getActivity());
			// A zero id, as for Clipbox or locked variations other than 1, means there is no
			// search field layout.
			if (layoutId != 0) {
				inflater.inflate(layoutId, containerView, true);
			}

			// Stays null if the inflated layout has no searchText view.
			searchTextField = (EditText) containerView.findViewById(R.id.searchText);
		}

		// The search button is wired in both branches; a layout without it is tolerated.
		onClick(R.id.button_search, containerView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopFragment.this.search();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reapplied on every resume, so coming back from other screens restores this screen's
		// action bar state.
		setActionBarHidden(getTopScreenBehaviour().isActionBarHidden());
	}

	/**
	 * Picks the URI in this order: typed words when a text field exists, else the custom search
	 * URI, else a builder URI with a null query. Typing "cats" builds the URI from the app's
	 * SearchQueryUriBuilder and also logs a page view at "/search/cats". The host activity must
	 * implement TopFragmentDelegate, or the cast throws ClassCastException.
	 */
	private void search() {
		Uri searchUri = getDefaultSearchUri();
		if (searchTextField != null) {
			final String queryWords = searchTextField.getText().toString();
			searchUri = newSearchQueryUriBuilder(searchScope).query(queryWords).build();
			trackSearchQuery(queryWords);
		} else if (searchUri == null) {
			searchUri = newSearchQueryUriBuilder(searchScope).query(null).build();
		}

		((TopFragmentDelegate) getActivity()).search(searchUri);
	}

	private SGApplication getApplication() {
		return (SGApplication) getActivity().getApplication();
	}

	/**
	 * Each call gets a fresh builder from SGApplication; the scope is applied only when it is not
	 * Unknown.
	 */
	private SearchQueryUriBuilder newSearchQueryUriBuilder(SearchScope scope) {
		SGApplication app = getApplication();
		SearchQueryUriBuilder builder = app.newSearchQueryUriBuilder();
		if (scope != SearchScope.Unknown) {
			builder.scope(scope);
		}
		return builder;
	}

	/**
	 * Tracks a search event as a page view.
	 *
	 * @param queryWords The query words that led to this search event.
	 */
	private void trackSearchQuery(String queryWords) {
		// Prepare virtual hit
		Uri result = Uri.parse("/search/");
		// appendPath percent-encodes the words, so "red cat" gives the encoded path
		// "/search/red%20cat".
		Uri.Builder builder = result.buildUpon();
		builder.appendPath(TextUtils.isEmpty(queryWords) ? "" : queryWords);

		((TopFragmentDelegate) getActivity()).trackPageView(builder.build().getEncodedPath(), true);
	}

	private MediatorWebUtil getMediatorWebUtil() {
		return getApplication().getMediatorWebUtil();
	}

	private void about() {
		openUri(getMediatorWebUtil().getMediatorAboutUri());
	}

	private void help() {
		openUri(getMediatorWebUtil().getMediatorHelpUri());
	}

	private void twitter() {
		openUri(getApplication().getUriCollection().share.twitter);
	}

	private void facebook() {
		openUri(getApplication().getUriCollection().share.facebook);
	}

	/**
	 * About, help and share links open in the app's simple web view activity, while moreApps uses
	 * the external browser.
	 */
	private void openUri(Uri uri) {
		getApplication().openUriInSimpleWebViewActivity(this, uri);
	}

	protected void moreApps() {
		getApplication().openUriInBrowserApp(this, getMediatorWebUtil().getMoreAppsUri());
	}

	protected void hideAd() {
		SGApplication app = getApplication();
		// The same request code goes to the intent factory and to startActivityForResult, and
		// onActivityResult matches it.
		Intent intent = app.createIntentToLaunchPreferencesActivity(REQUEST_SETTINGS);
		startActivityForResult(intent, REQUEST_SETTINGS);
	}

	protected void useAdlessApp() {
		getApplication().openUriForAdlessApplication(getActivity());
	}

	/**
	 * Lazy creation lets inflateToolbar and inflateMain share one instance.
	 */
	private ToolbarActionUtil getToolbarUtil() {
		if (toolbarUtil == null) {
			toolbarUtil = new ToolbarActionUtil(this);
		}

		return toolbarUtil;
	}

	/**
	 * Fetched from AppFeatures on each call rather than cached.
	 */
	private TopScreenBehaviour getTopScreenBehaviour() {
		return AppFeatures.getInstance().getTopScreenBehaviour();
	}

	private void setupWebview(WebView webview) {
		if (webview != null) {
			String url = getTopScreenBehaviour().getWebViewUrlString();
			// JavaScript and DOM storage are enabled only when there is a URL to load; an empty or
			// null URL leaves the WebView untouched.
			if (!TextUtils.isEmpty(url)) {
				WebSettings ws = webview.getSettings();
				ws.setJavaScriptEnabled(true);
				ws.setDomStorageEnabled(true);

				// Setting a client keeps link navigation inside this WebView; the override keeps
				// the default behaviour.
				webview.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(
							WebView view, String url) {

						return super.shouldOverrideUrlLoading(view, url);
					}
				});

				webview.loadUrl(url);
			}
		}
	}
}
