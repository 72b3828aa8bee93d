/*
 * Hosts a single WebView as the activity's whole content and routes its callbacks back into
 * methods subclasses can override. onCreate requests the progress window feature before the
 * superclass call, then builds the view through createWebView, which installs the chrome and view
 * clients from the factory methods, and keeps it in the webview field that every accessor reads.
 * The two inner clients hold the activity and forward page-finished, error, navigation and
 * progress events to it. Back handling walks the page history first and finishes the activity when
 * no history is left or when stepping back is switched off. Cookie syncing starts on resume and
 * stops on pause.
 */
package com.a4.multiclip;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewBaseActivity extends ActionBarActivity {

    /**
     * Read once when the class loads; onKeyDown compares it with 5 to decide whether it must
     * handle the back key itself.
     */
    static final int APILevel = android.os.Build.VERSION.SDK_INT;

    /**
     * When true, back walks the WebView history before leaving; when false, back finishes the
     * activity at once. Defaults to true.
     */
    private boolean goesBackOnBackPressed = true;

    public boolean goesBackOnBackPressed() {
        return goesBackOnBackPressed;
    }

    public void setGoesBackOnBackPressed(boolean goesBack) {
        this.goesBackOnBackPressed = goesBack;
    }

    /**
     * Null until onCreate runs, so getWebView, webView, loadUrl and getCurrentUrl must not be
     * called before then.
     */
    private WebView webview;

    public WebView getWebView() {
        return this.webview;
    }

    public WebView webView() {
        return this.webview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before super.onCreate and setContentView, so this
        // hook runs first; subclasses can override it to ask for other features.
        supportRequestWindowFeatures();
        super.onCreate(savedInstanceState);

        // The sync manager must exist before onResume and onPause call getInstance on it.
        CookieSyncManager.createInstance(this);

        webview = createWebView();
        setContentView(webview);
    }

    protected void supportRequestWindowFeatures() {
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
    }

    /**
     * Subclasses may override this to supply another view; whatever it returns becomes the field
     * and the content view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected WebView createWebView() {
        WebView webview = new WebView(this);

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // The clients come from the overridable factories, so a subclass can swap either one
        // without repeating the settings.
        webview.setWebChromeClient(webChromeClient());
        webview.setWebViewClient(webViewClient());

        return webview;
    }

    @Override
    protected void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();

        CookieSyncManager.getInstance().stopSync();
    }

    // ========================
    // WebChromeClient
    // ========================

    protected WebChromeClient webChromeClient() {
        return defaultWebChromeClient();
    }

    protected WebChromeClient defaultWebChromeClient() {
        return new DefaultWebChromeClient(this);
    }

    // ===========================
    // WebViewClient
    // ===========================

    protected WebViewClient webViewClient() {
        return defaultWebViewClient();
    }

    protected WebViewClient defaultWebViewClient() {
        return new DefaultWebViewClient(this);
    }

    /**
     * Returns true in every case, telling the WebView the app took charge of the URL: links with
     * the market scheme go to an outside app through openUriInBrowserApp, and all others are
     * loaded into this same WebView by an explicit loadUrl call.
     */
    protected boolean webviewShouldOverrideUrlLoading(WebView view, String url) {
        boolean result = true;

        Uri uri = Uri.parse(url);

        if ("market".equals(uri.getScheme())) {
            openUriInBrowserApp(uri);
        } else {
            getWebView().loadUrl(url);
        }

        return result;
    }

    protected boolean openUriInBrowserApp(String uri) {
        Uri parsedUri = Uri.parse(uri);
        return openUriInBrowserApp(parsedUri);
    }

    /**
     * Returns false instead of throwing when no installed app can handle the intent, so callers
     * can fall back; true means an activity was started.
     */
    protected boolean openUriInBrowserApp(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        boolean result = false;

        try {
            startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {
            // Ignore
        }

        return result;
    }

    /**
     * Empty hooks; the default view client calls them on load errors and finished pages so
     * subclasses can react.
     */
    protected void webviewDidFailLoading(int errorCode, String description, String failingUrl) {
    };

    protected void webviewDidFinishLoading(String url) {
    }

    // =================
    // Method
    // =================

    public void loadUrl(String url) {
        webView().loadUrl(url);
    }

    public String getCurrentUrl() {
        return webView().getUrl();
    }

    // ==========================
    // Back Key handling
    // ==========================

    public void onBackPressed() {
        if (goesBackOnBackPressed()) {
            goBack();
        } else {
            goBackOutOfActivity();
        }
    }

    /**
     * Steps one page back when history exists; with no history the activity is left instead, so
     * pressing back always has an effect.
     */
    protected void goBack() {
        if (getWebView().canGoBack()) {
            getWebView().goBack();
        } else {
            goBackOutOfActivity();
        }
    }

    protected void goBackOutOfActivity() {
        finish();
    }

    /**
     * Returns true to mark the back key consumed on old platforms; every other key, and back on
     * newer platforms, goes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Platforms older than API level 5 lack onBackPressed, so handle the back key here.
        if (keyCode == KeyEvent.KEYCODE_BACK && APILevel < 5
                && event.getRepeatCount() == 0) {
            // Applies the same choice as onBackPressed; the repeat-count test means only the first
            // press acts, so holding the key down does not keep stepping back.
            if (goesBackOnBackPressed()) {
                goBack();
            } else {
                goBackOutOfActivity();
            }

            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    // ===================
    // Inner class
    // ===================

    public static class DefaultWebViewClient extends WebViewClient {

        /**
         * The inner clients are static and keep the activity passed in, so events reach the
         * activity that created them.
         */
        private WebViewBaseActivity activity;

        public DefaultWebViewClient(WebViewBaseActivity activity) {
            this.activity = activity;
        }

        protected WebViewBaseActivity getActivity() {
            return activity;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            getActivity().webviewDidFailLoading(errorCode, description,
                    failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            getActivity().webviewDidFinishLoading(url);
        }

        /**
         * The activity's answer decides whether the WebView skips its own loading; the base
         * version always answers true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return getActivity().webviewShouldOverrideUrlLoading(view, url);
        }
    }

    public static class DefaultWebChromeClient extends WebChromeClient {
        private WebViewBaseActivity activity;

        public DefaultWebChromeClient(WebViewBaseActivity activity) {
            this.activity = activity;
        }

        protected WebViewBaseActivity getActivity() {
            return activity;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView reports progress from 0 to 100 while the window progress bar counts up to
            // 10000, so 45 percent becomes 4500 and 100 becomes 10000, the value that marks the
            // bar as complete.
            getActivity().setProgress(newProgress * 100);
        }
    }
}
