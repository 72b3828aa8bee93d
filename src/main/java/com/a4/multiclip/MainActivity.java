/*
 * Hosts the app's fragment container and a shared WebView, and picks one of two modes in onCreate
 * from the application. In one mode it shows only a MainFragment, passing on an optional "url"
 * extra. In the other it starts at TopFragment and calls TopActivityTaskRunner hooks on create,
 * destroy and back. Navigation requests from fragments (search, openMovieUri, goTop and the
 * delegate lookups) replace or pop the fragment in the container; search and browser opens push
 * onto the back stack. The WebView is built before any fragment is added, its state travels
 * through the instance-state bundle, and cookie syncing follows resume and pause.
 */
package com.a4.multiclip;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.R;

import com.a4.multiclip.clipbox.ClipboxSecondScreenFragment;
import com.a4.multiclip.movielist.EmbeddedMovieListFragment;
import com.a4.multiclip.movielist.MovieListUtil;
import com.a4.multiclip.movielist.SegmentedMovieListFragment;

import java.lang.ref.WeakReference;

public class MainActivity extends BaseFragmentActivity
        implements TopFragmentDelegate, MainFragmentDelegate, ClipboxSecondScreenFragment.DelegateProvider {

    public static final int REQUEST_GOOGLE_PLUS_SIGN_IN = 10003;

    /**
     * Fragments in the container implement this to see back presses before the activity's own back
     * handling.
     */
    public interface OnBackPressedListener {
        /**
         * @return true if the back press was handled. false to continue default handling.
         */
        boolean onBackPressed();
    }

    private WebView webview;
    private ClipboxSecondScreenFragment.Delegate clipboxSecondScreenFragmentDelegate;
    /**
     * True for the single-MainFragment mode. It is read once in onCreate and then checked by the
     * back, destroy and goTop handling.
     */
    private boolean shoudManageOnlyMainFragment;

    /**
     * The fragment whose items are currently in the options menu; held weakly so a replaced
     * fragment is not kept alive by the activity.
     */
    private WeakReference<Fragment> menuPopulatedFragment;
    /**
     * These delegates and their builder are created on first request and reused for every later
     * call.
     */
    private MovieListUtil.MovieListFragmentDelegateBuilder movieListFragmentDelegateBuilder;
    private SegmentedMovieListFragment.Delegate segmentedMovieListFragmentDelegate;
    private EmbeddedMovieListFragment.Delegate embeddedMovieListFragmentDelegate;

    public MainActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The mode is read before super.onCreate because the theme has to be set first. The
    	// overlay action-bar theme applies only in the TopFragment mode, and only when the top
    	// screen does not hide the action bar.
    	shoudManageOnlyMainFragment = ((SGApplication)getApplication()).shouldUseSillyTopActivity();
    	if (shoudManageOnlyMainFragment ||
    	        AppFeatures.getInstance().getTopScreenBehaviour().isActionBarHidden()) {
    	}else{
    	    setTheme(R.style.AppTheme_MainActivity_ActionBarOverlay);
    	}

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_container);

        setActionBar(R.id.toolbar_ab);

        if (!shoudManageOnlyMainFragment) {
            // A new TopActivityTaskRunner is made for each hook. Only the TopFragment mode runs
            // the create, destroy and back hooks.
            new TopActivityTaskRunner(this).onActivityCreated();
        }

        // The WebView exists before any fragment is added, so fragments can get it through
        // getWebView. Restoring it relies on the bundle that onSaveInstanceState filled.
        prepareWebView();
        if (savedInstanceState != null) {
            // restore WebView state
            webview.restoreState(savedInstanceState);
        }

        // should I make MainFragment directly.
        final Fragment fragment;
        if (shoudManageOnlyMainFragment) {
            fragment = newMainFragment();
            // arguments
            String url = getIntent().getStringExtra("url");
            if (url != null) {
                Bundle args = new Bundle();
                args.putString("url", url);
                fragment.setArguments(args);
            }

        } else {
            fragment = new TopFragment();
        }

        // Replaced without addToBackStack, so this first fragment sits at the bottom, and back
        // from it falls through to the mode-specific handling.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }

    /**
     * Overridable factory; every MainFragment this activity opens is created here.
     */
    protected MainFragment newMainFragment() {
        return new MainFragment();
    }

    @Override
    protected void onDestroy() {
        if (!shoudManageOnlyMainFragment) {
            new TopActivityTaskRunner(this).onActivityDestroyed();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // for restored WebView
        CookieSyncManager.getInstance().startSync();

        // Runs on every resume; starting a service that is already running just delivers the
        // intent to it again.
        startService(DownloadService.intentToStartDownloadService(this));
    }

    @Override
    protected void onPause() {
        super.onPause();

        CookieSyncManager.getInstance().stopSync();
    }

    private Fragment getCurrenFragment() {
        return getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: the current fragment first, then the fragment back stack,
        // then the mode. The single-MainFragment mode gets default handling; the TopFragment mode
        // lets TopActivityTaskRunner decide first.
        Fragment fragment = getCurrenFragment();
        if (fragment instanceof OnBackPressedListener
                && ((OnBackPressedListener)fragment).onBackPressed()) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();

        } else if (shoudManageOnlyMainFragment) {
            super.onBackPressed();

        } else {
            // BaseFragmentActivityではcloseしない。
            final boolean handled = new TopActivityTaskRunner(this).onBackPressed();
            if (!handled) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Creates and configures the activity's WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void prepareWebView() {
        // must prepare before webview is used.
        webview = new WebView(this);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true); // enable JavaScript
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // The file-URL access settings exist only from API 16, hence the version check. Both are
        // turned off for pages loaded from file URLs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
        }

        // On touch down or up the WebView takes focus if it lacks it. Returning false leaves the
        // event to the WebView's own handling.
        webview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        /* no through */
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;

                    default:
                        break;
                }

                return false;
            }

        });
    }

    public WebView getWebView() {
        return webview;
    }

    @Override
    public void trackPageView(String uri, boolean dispatchPeriod) {
        super.trackPageView(uri, dispatchPeriod);
    }

    @Override
    public void search(Uri uri) {
        // Clipbox builds show the second-screen fragment first and let its delegate decide what to
        // open; other builds go straight to the browser fragment.
        if (AppFeatures.getInstance().getApplicationType()
                == SGApplication.ApplicationType.Clipbox) {
            ClipboxSecondScreenFragment fragment = new ClipboxSecondScreenFragment();
            Bundle args = new Bundle();
            // A null uri leaves the url argument out, so the fragment gets an empty bundle.
            if (uri != null) {
                args.putString("url", uri.toString());
            }
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.fragmentContainer, fragment)
                    .addToBackStack(null)
                    .commit();

        } else {
            openBrowser(uri);
        }
    }

    /**
     * Pushed onto the back stack, so back returns to the screen it replaced.
     */
    private void openBrowser(Uri uri) {
        MainFragment fragment = newMainFragment();
        Bundle args = new Bundle();
        if (uri != null) {
            args.putString("url", uri.toString());
        }
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.fragmentContainer, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void openMovieUri(final Uri uri) {
        // search runs inside the ad callback, so the movie opens only when showDialogAd runs the
        // runnable.
        showDialogAd(new Runnable() {

            @Override
            public void run() {
                search(uri);
            }
        });
    }

    @Override
    public void showAllNewMovies() {
        MovieListUtil.showAllNewMovies(
                getSupportFragmentManager(), R.id.fragmentContainer);
    }

    @Override
    public ClipboxSecondScreenFragment.Delegate getDelegate(ClipboxSecondScreenFragment f) {
        // One delegate is made on first request and shared by every ClipboxSecondScreenFragment;
        // it reads the fragment passed to openUrl, not the f of this call.
        if (clipboxSecondScreenFragmentDelegate == null) {
            clipboxSecondScreenFragmentDelegate = new ClipboxSecondScreenFragment.Delegate() {

                @Override
                public void openUrl(ClipboxSecondScreenFragment f, String url) {
                    if (TextUtils.isEmpty(url)) {
                        // fがargumentsにURIを保持していたら使う
                        url = f.getArguments().getString("url");
                    }
                    // Example: an empty url with an https url in the arguments opens that page,
                    // while an empty url with nothing in the arguments opens a blank browser.
                    if (TextUtils.isEmpty(url)) {
                        // URIが渡されていなければブラウザを開く
                        openBrowser(null);

                    } else {
                        // URIが渡されているならそれを開く
                        openHttpUri(Uri.parse(url));
                    }
                }
            };
        }
        return clipboxSecondScreenFragmentDelegate;
    }

    /**
     * URIのスキームを検査し、http/httpsスキーマの場合にのみ、指定URIを開きます。
     */
    private void openHttpUri(Uri uri) {
        // A null uri, a null scheme (as for a relative string) or any scheme other than http or
        // https opens nothing.
        if (uri != null) {
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                openBrowser(uri);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void goTop() {
        // The single-MainFragment mode has no top screen beneath it, so the activity finishes;
        // otherwise one back-stack entry is popped.
        if (shoudManageOnlyMainFragment) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Fragment fragment = getCurrenFragment();
        // The menu is rebuilt only when the container holds a different fragment from the one that
        // last filled it. The fragment's onCreateOptionsMenu is called directly, not through the
        // fragment manager.
        if (menuPopulatedFragment == null || menuPopulatedFragment.get() != fragment) {
            menu.clear();
            fragment.onCreateOptionsMenu(menu, getMenuInflater());
            menuPopulatedFragment = new WeakReference<>(fragment);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selections go to the fragment that onPrepareOptionsMenu last used to fill the menu.
        Fragment fragment = menuPopulatedFragment.get();
        return fragment.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // WebViewのsaveStateでBundleを作成する。
        // WebViewのsaveStateをしないと wv.restoreState が動作しない。
        if (webview != null) {
            webview.saveState(outState);
        }
    }

    private MovieListUtil.MovieListFragmentDelegateBuilder getMovieListFragmentDelegateBuilder() {
        if (movieListFragmentDelegateBuilder == null) {
            movieListFragmentDelegateBuilder = MovieListUtil.newDelegateBuilder(this);
        }
        return movieListFragmentDelegateBuilder;
    }

    @Override
    public SegmentedMovieListFragment.Delegate getDelegate(SegmentedMovieListFragment f) {
        if (segmentedMovieListFragmentDelegate == null) {
            segmentedMovieListFragmentDelegate =
                    getMovieListFragmentDelegateBuilder().newSegmentedMovieListFragmentDelegate(this);
        }
        return segmentedMovieListFragmentDelegate;
    }

    @Override
    public EmbeddedMovieListFragment.Delegate getDelegate(EmbeddedMovieListFragment f) {
        if (embeddedMovieListFragmentDelegate == null) {
            embeddedMovieListFragmentDelegate =
                    getMovieListFragmentDelegateBuilder().newEmbeddedMovieListFragmentDelegate(this);
        }
        return embeddedMovieListFragmentDelegate;
    }
}
