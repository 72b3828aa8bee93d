/*
 * Runs the app's main browser screen. It moves the activity-owned WebView into this fragment's
 * layout, tracks loading through its client classes, and offers toolbar and menu actions.
 * Downloading starts in download(), which reads the page HTML through JavascriptExecutor and sends
 * it to LinksActivity. The chosen items come back in onActivityResult and become Download objects
 * for the download manager or DownloadActivity, sometimes after an interstitial shown through
 * MiddleflipManager. The isActive flag is set after initWebView in onActivityCreated and cleared
 * in onDestroyView, and it keeps client callbacks from touching views once they are gone. A
 * Blocker, applied as the BlockBehaviour says, can stop page loads, show a popup or refuse
 * downloads for matching URLs.
 */
package com.a4.multiclip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import app.R;

import com.a4.multiclip.download.Download;
import com.a4.multiclip.download.DownloadManager;
import com.a4.multiclip.share.AlertDialogItemsBuilder;
import com.a4.multiclip.streamingsupport.GenericStreamUrlFinder;
import com.a4.multiclip.streamingsupport.StreamUrlFinder;
import com.a4.multiclip.streamingsupport.StreamingSupport;
import com.common.android.app.ResUtil;
import com.common.android.app.interstitialad.GenericInterstitialAdFactory;
import com.common.android.app.interstitialad.NullInterstitialAdFactory;
import com.common.android.app.middleflip.MiddleflipManager;
import com.common.android.app.mopub.MoPubInterstitialAdFactory;
import com.common.android.filefinder.FileFinder;
import com.common.android.filefinder.FindOptions;

import java.util.ArrayList;

/**
 * As the back-press listener it steps back through WebView history first, and returns false once
 * there is none so the activity handles the press.
 */
public class MainFragment extends BaseFragment implements MainActivity.OnBackPressedListener {
    public static final int MENU_HISTORY = 1;
    /**
     * Menu.FIRST is 1, so these come to 5, 3 and 4, which keeps them apart from MENU_HISTORY (1)
     * and the ids 6 to 9 below.
     */
    public static final int MENU_PREFERENCES = Menu.FIRST+4;
    public static final int MENU_HELP = Menu.FIRST+2;
    public static final int MENU_LAUNCH_FM = Menu.FIRST+3;

    public static final int MENU_DOWNLOAD = 6;
    public static final int MENU_BOOKMARKS = 7;
    public static final int MENU_SILLY_TOP = 8;
    public static final int MENU_GOTO = 9;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell a link
     * selection from a bookmark pick.
     */
    public static final int ACTIVITY_LINKS = 1;
    public static final int ACTIVITY_BOOKMARKS = 2;

    private Button playButton;
    private Button shareButton;
    private ProgressBar webviewProgressBar;

    // This is the place holder for the web view. The web view will be shown by replacing the place holder with
    // the web view.
    private ViewGroup placeholderView;
    /**
     * Kept so showDialogForUnsupportedSite can see whether one is still on screen and not stack a
     * second one.
     */
    private Dialog unsupportedSiteDialog;
    /**
     * Created lazily by getBlocker, because building it needs the attached activity.
     */
    private Blocker blocker;
    private BlockBehaviour blockBehaviour;

    @Override
    protected String getTrackerScreenName() {
        return "Main";
    }

    private SGApplication getApplication() {
        return (SGApplication)getActivity().getApplication();
    }

    private WebView getWebView() {
        return ((MainActivity)getActivity()).getWebView();
    }

    /**
     * Built on first use so the text sharer factory can call back into this fragment for the
     * current page.
     */
    private ToolbarActionUtil toolbarActionUtil;

    private ToolbarActionUtil getToolbarActionUtil() {
        if (toolbarActionUtil == null) {
            toolbarActionUtil = new ToolbarActionUtil(this, ToolbarActionUtil.limitedFeatureSet());
            toolbarActionUtil.setTextSharerFactory(new ToolbarActionUtil.TextSharerFactory() {
                @Override
                public TextSharer createTextSharer() {
                    // May yield null when the current page is not an http or https URL.
                    return MainFragment.this.createTextSharer();
                }
            });
        }
        return toolbarActionUtil;
    }

    private BlockBehaviour getBlockBehaviour() {
        if (blockBehaviour == null) {
            blockBehaviour = AppFeatures.getInstance().getBlockBehaviour();
        }
        return blockBehaviour;
    }

    private Blocker getBlocker() {
        if (blocker == null) {
            // Uses getActivity(), so this must first run while the fragment is attached.
            blocker = new Blocker(getActivity());
        }
        return blocker;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.main, container, false);

        getToolbarActionUtil().inflateToolbarAndSetupButtons(
                inflater, AppFeatures.getInstance().getDefaultToolbarLayoutId(),
                (ViewGroup)view.findViewById(R.id.toolbar_container));
        playButton = (Button)view.findViewById(R.id.titlebarPlay);
        shareButton = (Button)view.findViewById(R.id.titlebarShare);
        webviewProgressBar = (ProgressBar)view.findViewById(R.id.webviewProgressBar);

        // Only a placeholder here; initWebView swaps in the activity's WebView once the activity
        // exists.
        placeholderView = (ViewGroup)view.findViewById(R.id.webview);
        Button b = (Button)view.findViewById(R.id.titlebarTop);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTop();
            }
        });
        b = (Button)view.findViewById(R.id.titlebarDownload);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadButtonTapped();
            }
        });
        b = (Button)view.findViewById(R.id.titlebarBookmarks);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBookmarks();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playVideoStreaming();
            }
        });
        return view;
    }

    private void showDialogForUnsupportedSite() {
        // A new dialog is built only when none exists or the last one was dismissed, so repeated
        // blocked loads show a single dialog.
        if (unsupportedSiteDialog == null || !unsupportedSiteDialog.isShowing()) {
            unsupportedSiteDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setMessage(R.string.this_site_is_unsupported)
                    .setNegativeButton(R.string.ok, null)
                    .create();
            unsupportedSiteDialog.setCanceledOnTouchOutside(true);
            unsupportedSiteDialog.show();
        }
    }

    private class OpenSimpleWebViewActivityForUnsupportedSiteWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the host handled the URL, so nothing loads; that
            // holds both for a blocked URL and after the view is torn down.
            boolean result = true;
            if (isActive()) {
                if (getBlockBehaviour().preventsUrlLoading() && getBlocker().matches(url)) {
                    showDialogForUnsupportedSite();
                } else {
                    // For any other URL the base client's answer is used, which lets the WebView
                    // load the page itself.
                    result = super.shouldOverrideUrlLoading(view, url);
                }
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (isActive()) {
                webviewProgressBar.setProgress(0);
                webviewProgressBar.setVisibility(View.VISIBLE);
                shareButton.setEnabled(false);
                // Unlike the check in shouldOverrideUrlLoading, this only warns: the page keeps
                // loading behind the dialog.
                if (getBlockBehaviour().presentsPopupOnLoading() && getBlocker().matches(url)) {
                    showDialogForUnsupportedSite();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isActive()) {
                webviewProgressBar.setProgress(100);
                webviewProgressBar.setVisibility(View.GONE);
                shareButton.setEnabled(true);
                // The play button is recomputed from the finished URL, since redirects may end on
                // a different host than the one first requested.
                setPlayButtonVisibility(url);
            }
        }
    }

    private class WebViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (isActive()) {
                webviewProgressBar.setProgress(newProgress);
                // The bar hides at 100 here as well as in onPageFinished, whichever comes first.
                if (newProgress == 100) {
                    webviewProgressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Below API 17 the page's value arrives through a prompt carrying the interface name.
            if (javascriptInterface != null && javascriptInterface.javascriptInterfaceName.equals(message)) {
                // The prompt's default value holds the evaluated expression; confirm() closes the
                // prompt without showing any dialog.
                javascriptInterface.setResult(defaultValue);
                result.confirm();
                // Returning true marks the prompt as handled so the WebView shows no prompt UI of
                // its own.
                return true;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (isActive()) {
                // The title can arrive before onPageFinished, so the play button is updated early
                // for the page now showing.
                setPlayButtonVisibility();
            }
        }
    }

    private void initWebView() {
        // The WebView belongs to MainActivity and outlives this fragment's views, so it must be
        // re-parented each time the view is created.
        WebView webView = getWebView();
        ViewGroup viewGroup = (ViewGroup)placeholderView.getParent();
        // The placeholder is removed first and the WebView takes its index 0 and layout params; if
        // the WebView still had a parent, addView would throw, which is why releaseWebView
        // detaches it in onDestroyView.
        viewGroup.removeView(placeholderView);
        viewGroup.addView(webView, 0, placeholderView.getLayoutParams());
        webView.setWebViewClient(new OpenSimpleWebViewActivityForUnsupportedSiteWebViewClient());
        webView.setWebChromeClient(new WebViewChromeClient());

        // A fresh executor gets a new interface name, and the chrome client's onJsPrompt matches
        // against it.
        javascriptInterface = new JavascriptExecutor();
        // On API 17 and above the object is injected under that name; below it, only the prompt
        // route in onJsPrompt carries results.
        if (Build.VERSION.SDK_INT >= 17) {
            webView.addJavascriptInterface(javascriptInterface, javascriptInterface.javascriptInterfaceName);
        }

        // Clearing history keeps back presses from returning to pages loaded under an earlier view
        // of this fragment.
        webView.clearHistory();
    }

    // Use this method to stop playing, loading data, in the web view.
    private void releaseWebView() {
        WebView webView = getWebView();
        if (webView != null) {
            ViewParent viewParent = webView.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(webView);
            }
            webView.stopLoading();
        }
    }

    /**
     * True only between onActivityCreated and onDestroyView; the WebView clients check it before
     * touching buttons or the progress bar.
     */
    private boolean isActive;

    private boolean isActive() {
        return isActive;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initWebView();
        isActive = true;
        // The start URL is picked in order: the saved instance state, then the fragment arguments,
        // then the app's default startup URL.
        String url = getSavedUrl(savedInstanceState);
        if (url == null) {
            url = getSavedUrl(getArguments());
        }
        if (url == null) {
            url = getApplication().getDefaultWebViewStartupUrl();
        }
        getWebView().loadUrl(url);
    }

    private String getSavedUrl(Bundle bundle) {
        return bundle == null ? null : bundle.getString("url");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared before the WebView is released, so callbacks still coming from it leave the
        // destroyed views alone.
        isActive = false;
        releaseWebView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before any download flow, since startLinksActivity and
        // enqueueDownloadRequestsForItems call it without a null check.
        setupInterstitialPresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because setupInterstitialPresenter runs only from onCreate.
        if (interstitialPresenter != null) {
            interstitialPresenter.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeWebView();
        // Cookie syncing starts here and stops in onPause, matching the fragment's visible period.
        CookieSyncManager.getInstance().startSync();
        setActionBarHidden(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseWebView();
        CookieSyncManager.getInstance().stopSync();
    }

    // WebView.onResume() and WebView.onPause() are added from API level 11.
    private void resumeWebView() {
        // Called by reflection; any exception, such as the method not existing on an older
        // platform, is swallowed and the WebView just isn't resumed.
        try {
            WebView.class.getMethod("onResume").invoke(getWebView());
        } catch (Exception e) {
        }
    }

    private void pauseWebView() {
        try {
            // Same reflective call as resumeWebView; failures are ignored and the WebView keeps
            // running.
            WebView.class.getMethod("onPause").invoke(getWebView());
        } catch (Exception e) {
        }
    }

    private void goTop() {
        ((MainFragmentDelegate)getActivity()).goTop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The third argument is the order: download first, then history, go-to, bookmarks,
        // preferences and help, by rising values 0 to 200.
        menu.add(0, MENU_DOWNLOAD, 0, R.string.menu_item_download)
        .setIcon(R.drawable.mkey_dl);
        menu.add(0, MENU_HISTORY, 10, R.string.menu_item_history)
                .setIcon(R.drawable.mkey_history);
        menu.add(0, MENU_GOTO, 20, R.string.menu_item_goto)
                .setIcon(R.drawable.mkey_url);
        menu.add(0, MENU_BOOKMARKS, 30, R.string.menu_item_bookmarks)
                .setIcon(R.drawable.mkey_bookmark);
        menu.add(0, MENU_PREFERENCES, 100, R.string.menu_item_preferences)
        .setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_HELP, 200, R.string.menu_item_help).setIcon(
                android.R.drawable.ic_menu_help);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true and drops to false only for ids this switch doesn't know, so other handlers
        // still get those items.
        boolean r = true;
        switch (item.getItemId()) {
        case MENU_DOWNLOAD:
            download();
            break;
        case MENU_HISTORY:
            goHistory();
            break;
        case MENU_SILLY_TOP:
            goTop();
            break;
        case MENU_BOOKMARKS:
            goBookmarks();
            break;
        case MENU_PREFERENCES:
            openPreferences();
            break;
        case MENU_HELP:
            getApplication().openUriInSimpleWebViewActivity(
                    this,
                    getApplication().getMediatorWebUtil().getMediatorHelpUri());
            break;
        case MENU_GOTO:
            openGotoDialog();
            break;
        default:
            r = false;
            break;
        }
        return r;
    }

    @Override
    public boolean onBackPressed() {
        boolean r = false;
        // True tells the activity the press was used for WebView back navigation; false lets the
        // activity do its default.
        if (getWebView().canGoBack()) {
            getWebView().goBack();
            r = true;
        }
        return r;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ACTIVITY_LINKS:
            // Only a non-empty selection leads to downloads; a cancelled or empty result does
            // nothing.
            if (resultCode == LinksActivity.RESULT_OK) {
                ArrayList<InterestingItemInterface> items =
                        LinksActivity.extractInterestingItemsFromResultData(data);
                if (items != null && items.size() > 0) {
                    enqueueDownloadRequestsForItems(items);
                }
            }
             break;
        case ACTIVITY_BOOKMARKS:
            if (resultCode == Activity.RESULT_OK) {
                // The bookmarks screen returns its choice as the intent data URI, which is then
                // loaded in the WebView.
                Uri uri = data.getData();
                if (uri != null) {
                    getWebView().loadUrl(uri.toString());
                }
            }
            break;
        }
    }

    /**
     * Converts each selected item to a Download and drops any that return null; for example three
     * items with one null give a list of two.
     */
    private void enqueueDownloadRequestsForItems(ArrayList<?> items) {
        Log.d(SGApplication.TAG, "items: " + items);
        ArrayList<Download> downloads = new ArrayList<Download>(items.size());
        for (Object item : items) {
            Download download = ((InterestingItemInterface) item).newDownload(getActivity());
            if (download == null) {
                Log.i(SGApplication.TAG, "Download.fromInterestingItem() returns null for " + item);
            } else {
                downloads.add(download);
            }
        }

        final Runnable continuation;
        // With the Clipbox application type the downloads go straight to the default
        // DownloadManager; otherwise DownloadActivity is started with them.
        if (AppFeatures.getInstance().getApplicationType() == SGApplication.ApplicationType.Clipbox) {
            final DownloadManager dm = DownloadManager.getDefaultManager();
            continuation = new Runnable() {
                @Override
                public void run() {
                    for (Download dl : downloads) {
                        dm.manageDownload(dl);
                    }
                }
            };
        } else {
            // The intent is built now, while the activity is at hand, and only started later by
            // the continuation.
            final Intent intent = DownloadActivity.newIntentToEnqueue(getActivity(), downloads);
            continuation = new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            };
        }

        if (!getApplication().isAdvertisementEnabled()) {
            // With ads off the downloads start right away.
            continuation.run();
        } else {
            // The continuation is parked on the delegate, whose onPresentationFinish runs it after
            // the ad closes.
            middleflipManagerDelegate.continuation = continuation;
            if (!interstitialPresenter.present()) {
                // When present() reports nothing was shown, the parked continuation is cleared
                // first and then run directly, so it cannot run a second time from the delegate.
                middleflipManagerDelegate.continuation = null;
                continuation.run();
            }
        }
    }

    private boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http:") || url.startsWith("https:"));
    }

    private void startLinksActivity(String html, String documentUrl) {
        // Nothing happens without HTML or with a non-http document URL, such as a local file page.
        if (html == null || documentUrl == null || !isHttpUrl(documentUrl)) {
            return;
        }
        // The presenter is prepared here, before link selection, and present() is called once the
        // result comes back in enqueueDownloadRequestsForItems.
        interstitialPresenter.prepare();
        Intent intent = LinksActivity.newIntentToExtractDocument(getActivity(), html, Uri.parse(documentUrl));
        startActivityForResult(intent, ACTIVITY_LINKS);
    }

    private void onDownloadButtonTapped() {
        if (AppFeatures.getInstance().getApplicationType() != SGApplication.ApplicationType.Clipbox) {
            download();
        } else {
            // Item positions equal the which values the listener gets: 0 opens bookmarks, 1 asks
            // for confirmation, 2 only closes the dialog.
            AlertDialogItemsBuilder<Integer> mainChoices = new AlertDialogItemsBuilder<Integer>();
            mainChoices.addItem(0, getString(R.string.clipbox__add_to_bookmark));
            mainChoices.addItem(1, getString(R.string.clipbox__are_you_ok));
            mainChoices.addItem(2, getString(R.string.cancel));

            AlertDialogItemsBuilder<Integer> confirmChoices = new AlertDialogItemsBuilder<Integer>();
            confirmChoices.addItem(0, getString(R.string.clipbox__really));
            confirmChoices.addItem(1, getString(R.string.cancel));

            // Built first because mainDialog's listener shows it. Only its first entry leads to
            // download.
            AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
            .setItems(confirmChoices.toItemsArray(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                     if (which == 0) {
                         download();
                     }
                }
            })
            .setCancelable(true)
            .create();

            AlertDialog mainDialog = new AlertDialog.Builder(getActivity())
            .setItems(mainChoices.toItemsArray(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                     if (which == 0) {
                         goBookmarks();
                     } else if (which == 1) {
                         confirmDialog.show();
                     }
                }
            })
            .setCancelable(true)
            .create();
            mainDialog.setCanceledOnTouchOutside(true);
            confirmDialog.setCanceledOnTouchOutside(true);
            mainDialog.show();
        }
    }

    private void download() {
        // The URL is captured now so the continuation uses the page as it was when the user
        // tapped, not whatever loads before the script returns.
        final String currentUrl = getWebView().getUrl();
        // A blocked download only shows a message; the page HTML is never read.
        if (getBlockBehaviour().preventsDownloading() && getBlocker().matches(currentUrl)) {
            AlertDialog ad = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setMessage(R.string.this_file_type_is_unsupported)
                    .setNegativeButton(R.string.ok, null)
                    .create();
            ad.setCanceledOnTouchOutside(true);
            ad.show();
        } else {
            // The expression yields the whole page markup as a string, delivered on the main
            // thread through setResult and passed to startLinksActivity.
            javascriptInterface.execute(getWebView(), "document.documentElement.innerHTML", new JavascriptExecutor.Continuation() {
                public void run(Object result) {
                    startLinksActivity((String)result, currentUrl);
                }
            });
        }
    }

    private void goHistory() {
        Intent intent = DownloadActivity.newIntentToView(getActivity());
        startActivity(intent);
    }

    private void openPreferences() {
        startActivity(getApplication().createIntentToLaunchPreferencesActivity());
    }

    private TextSharer createTextSharer() {
        String currentUrl = getWebView().getUrl();
        String currentTitle = getWebView().getTitle();
        // Returns null for an empty or non-http URL; otherwise the page title and URL go into the
        // shared text.
        return TextUtils.isEmpty(currentUrl) || !isHttpUrl(currentUrl) ? null :
            new SharerBuilder(currentUrl, currentTitle).build();
    }

    private void goBookmarks() {
        String title = getWebView().getTitle();
        String url = getWebView().getUrl();
        // Pages without a title are bookmarked under their URL.
        if (title == null) {
            title = url;
        }
        Intent intent = new Intent();
        getApplication().setIntentClass(intent, BookmarksActivity.class);
        intent.putExtra("CURRENT_PAGE_TITLE", title);
        intent.putExtra("CURRENT_PAGE_URL", url);
        startActivityForResult(intent, ACTIVITY_BOOKMARKS);
    }

    private void trackPageView(String uri, boolean doesDispatch) {
        ((MainActivity)getActivity()).trackPageView(uri, doesDispatch);
    }

    private void openGotoDialog() {
        new OpenUrlDialogBuilder(getActivity().getLayoutInflater())
        .setInitialUrl(getWebView().getUrl())
        .setPrompt(R.string.open_url_label_location)
        .setUrlHandler(new OpenUrlDialogBuilder.UrlHandler() {
            public void handleUrl(String url) {
                // URLs that aren't http or https are ignored without any message.
                if (isHttpUrl(url)) {
                    getWebView().loadUrl(url);
                }
            }
        })
        .build()
        .show();
    }

    /**
     * Reads JavaScript values by loading a "javascript:" URL that passes the value to setResult on
     * an injected object, or through a prompt below API 17.
     */
    static class JavascriptExecutor {
        interface Continuation {
            void run(Object result);
        }

        /**
         * Made of the current time and a random long, giving names like "__r_<time>_<random>";
         * this stays a valid JavaScript identifier and differs between executors.
         */
        private String javascriptInterfaceName = "__r_" + System.currentTimeMillis() + "_" +
                (long)(Math.random() * Long.MAX_VALUE);
        /**
         * Only the latest continuation is kept; a second execute before the first result arrives
         * replaces it.
         */
        private Continuation continuation;

        /**
         * The WebView calls injected methods off the main thread, so the result is posted to the
         * main looper before the continuation runs.
         */
        @JavascriptInterface
        public void setResult(final String result) {
            if (continuation != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        // The field is read when the runnable runs, so it calls whichever
                        // continuation is current at that moment.
                        continuation.run(result);
                    }
                });
            }
        }

        void execute(WebView webView, String expression, Continuation continuation) {
            // For a name N and the expression "document.documentElement.innerHTML" this gives
            // "javascript:N.setResult(document.documentElement.innerHTML);" on API 17 and above,
            // and a prompt with N as its message below; the expression is inserted as raw script.
            String url = Build.VERSION.SDK_INT >= 17
                    ? "javascript:" + javascriptInterfaceName + ".setResult(" + expression + ");"
                    : "javascript:prompt('" + javascriptInterfaceName + "', " + expression + ");";
            Log.d(SGApplication.TAG, url);
            // The continuation is stored before loading, so a quick result still finds it.
            this.continuation = continuation;
            webView.loadUrl(url);
        }
    }

    private class SharerBuilder {
        private String pageTitle;
        private String urlString;

        public SharerBuilder(String urlString, String pageTitle) {
            this.pageTitle = pageTitle;
            this.urlString = urlString;
        }

        public TextSharer build() {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(pageTitle)) {
                sb.append(pageTitle);
                sb.append('\n');
            }
            if (!TextUtils.isEmpty(urlString)) {
                sb.append(urlString);
                sb.append('\n');
            }
            sb.append(getString(R.string.viral_twitter_text));
            String url = getString(R.string.viral_twitter_url);
            String hashTags = getString(R.string.viral_twitter_hashtags);
            return new TextSharer(MainFragment.this, sb.toString(), url, hashTags);
        }
    }

    private JavascriptExecutor javascriptInterface;
    private MiddleflipManager interstitialPresenter;
    /**
     * True only below API 11, and it decides whether YouTube pages show the play button.
     */
    private boolean needsYouTubeStreamingPlayerHack = Build.VERSION.SDK_INT < 11;

    private void setPlayButtonVisibility() {
        setPlayButtonVisibility(getWebView().getUrl());
    }

    private void setPlayButtonVisibility(final String url) {
        boolean isButtonShown = false;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            // The handler registered for the URI picks the case: "youtube" shows the button only
            // under the flag above, "vimeo" always shows it, and any other or no handler hides it.
            FileFinder.Handler fileFinder = FileFinderEx.getInstance().handlerForUri(uri);
            if (fileFinder != null) {
                String handlerId = fileFinder.handlerId();
                if ("youtube".equals(handlerId)) {
                    isButtonShown = needsYouTubeStreamingPlayerHack;
                } else if ("vimeo".equals(handlerId)) {
                    isButtonShown = true;
                }
            }
        }
        int visibility = isButtonShown ? View.VISIBLE : View.GONE;
        playButton.setVisibility(visibility);
    }

    private void playVideoStreaming() {
        String url = getWebView().getUrl();
        // A WebView with no URL yet leaves this a no-op.
        if (url != null) {
            Uri uri = Uri.parse(url);
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            StreamingSupport.UrlReceiver urlReceiver = new StreamingSupport.UrlReceiver() {
                @Override
                public void onReceiveUrl(String url, String container) {
                    // The dialog may already be gone if the user cancelled it, so it is dismissed
                    // only while still showing.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // An empty result means no stream was found, and the user gets a message
                    // instead of a player.
                    if (TextUtils.isEmpty(url)) {
                        unableToPlayStream(R.string.streaming_url_not_found);
                    } else {
                        playVideoStreaming(Uri.parse(url), container);
                    }
                }
            };

            // A dedicated finder from StreamingSupport comes first; only when it has none does a
            // generic finder built on the URI's file finder handler take over.
            StreamUrlFinder finder = StreamingSupport.getSharedInstance().newStreamUrlFinder(uri, urlReceiver);
            if (finder == null) {
                FileFinder.Handler fileFinder = FileFinderEx.getInstance().handlerForUri(uri);
                if (fileFinder == null) {
                    // With neither finder nor handler for this URI, the method returns without any
                    // dialog.
                    return;
                }
                // Passed as the "vimeo.preferredQuality" find option for the generic finder.
                String vimeoPreferredQuality = "sd,hd,mobile";
                FindOptions options = new FileFinderOptionBuilder()
                        .put("vimeo.preferredQuality", vimeoPreferredQuality)
                        .build(fileFinder);
                finder = new GenericStreamUrlFinder(fileFinder, uri, options, urlReceiver);
            }
            final StreamUrlFinder finalFinder = finder;
            // The dialog can be cancelled only if the finder allows it, and cancelling it stops
            // that finder.
            dialog.setCancelable(finder.isCancelable());
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finalFinder.cancel();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.please_wait));
            // The dialog is shown before the search starts, so the receiver's isShowing check sees
            // it even when the URL arrives quickly.
            dialog.show();
            finder.start();
        }
    }

    private void playVideoStreaming(Uri uri, String container) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A non-empty container is used as the MIME type so a matching player can be chosen;
        // otherwise only the URI is set.
        if (TextUtils.isEmpty(container)) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, container);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            unableToPlayStream(R.string.streaming_player_unavailable);
        }
    }

    private void unableToPlayStream(int resourceId) {
        new AlertDialog.Builder(getActivity())
                .setMessage(resourceId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                }).show();
    }

    private void setupInterstitialPresenter() {
        GenericInterstitialAdFactory adFactory;
        // The ad unit id is looked up by resource name with a null default; a missing or empty
        // value selects the factory that shows no ads.
        String mopubUnitid = ResUtil.getString(this.getActivity(), "mopub_interstitial_unit_id_midl", null);
        if (!TextUtils.isEmpty(mopubUnitid)) {
            adFactory = new MoPubInterstitialAdFactory(mopubUnitid);
        } else {
            adFactory = new NullInterstitialAdFactory();
        }
        interstitialPresenter = new MiddleflipManager(adFactory, middleflipManagerDelegate);
    }

    /**
     * Set up as a field initializer so it already exists when onCreate passes it to the
     * MiddleflipManager.
     */
    private MiddleflipManagerDelegate middleflipManagerDelegate = new MiddleflipManagerDelegate();
    private class MiddleflipManagerDelegate implements MiddleflipManager.Delegate {
        /**
         * The pending download action, set just before present() and run once the ad presentation
         * ends.
         */
        public Runnable continuation;

        @Override
        @NonNull
        public Activity getActivity() {
            return MainFragment.this.getActivity();
        }

        @Override
        public void onPresentationFinish(@NonNull MiddleflipManager.Type type, @Nullable MiddleflipManager.Presentable adapter) {
            // Copied and cleared before running, so a repeated or nested finish call cannot start
            // the downloads twice.
            Runnable continuation = this.continuation;
            if (continuation != null) {
                this.continuation = null;
                continuation.run();
            }
        }

        @Override
        @Nullable
        public MiddleflipManager.Type getTypeOfNextPresentation() {
            // Every presentation asked for is an interstitial ad, and popNextPresentation below
            // offers no item of its own.
            return MiddleflipManager.Type.InterstitialAd;
        }

        @Override
        @Nullable
        public MiddleflipManager.Presentable popNextPresentation() {
            return null;
        }
    }
}
