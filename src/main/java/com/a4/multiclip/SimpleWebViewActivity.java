/*
 * Shows the URI from the launching intent's data in the WebView supplied by WebViewBaseActivity,
 * inside a layout chosen by an intent extra. It finishes at once if no URI was given. The layout's
 * placeholder view with id webview is swapped for that WebView. A progress bar follows page
 * loading, is reset on each resume and is hidden at 100. The public view handlers end the activity
 * with result 0 for cancel, or with RESULT_ACTION carrying the pressed view's id.
 */
package com.a4.multiclip;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.R;

public class SimpleWebViewActivity extends WebViewBaseActivity {

	public static final String EXTRA_LAYOUT_RESOURCE_ID = "layoutResId";

	public static final String EXTRA_RESULT_ACTION_ID = "actionId";
	public static final int RESULT_ACTION = 1;

	private ProgressBar webviewProgressBar;

    protected int getLayoutResId() {
		// 0 means no layout was requested, so a missing extra or a value of 0 falls back to
		// R.layout.webview.
		int layoutResourceId = 0;
		Intent intent = getIntent();
		if (intent != null) {
			layoutResourceId = intent.getIntExtra(EXTRA_LAYOUT_RESOURCE_ID, 0);
		}
		if (layoutResourceId == 0) {
			layoutResourceId = R.layout.webview;
		}

		return layoutResourceId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// finish() called from onCreate skips onStart and onResume, so onResume's use of the
		// still-null progress bar is never reached.
		if (intent == null || intent.getData() == null) {
			finish();
			return;
		}

		setContentView(getLayoutResId());


		webviewProgressBar = (ProgressBar) findViewById(R.id.webviewProgressBar);
		getWebView().setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100. The bar is hidden only at exactly 100, and onResume
				// shows it again.
				webviewProgressBar.setProgress(newProgress);
				if (newProgress == 100) {
					webviewProgressBar.setVisibility(View.GONE);
				}
			}
		});

		/*
		 WebViewの箇所をこのWebViewに置き換える
		*/
		View currentWebView = findViewById(R.id.webview);
		// Any layout passed through the extra must contain a view with id webview inside a
		// ViewGroup. The WebView is inserted at index 0 with the placeholder's layout params, so
		// it takes the same slot and size.
		ViewGroup parentView = (ViewGroup) currentWebView.getParent();
		parentView.removeView(currentWebView);
		parentView.addView(getWebView(), 0, currentWebView.getLayoutParams());

		getWebView().loadUrl(intent.getData().toString());

		AdViewHooks.getHooks().onActivityStateChange(this, 1);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdViewHooks.getHooks().onActivityStateChange(this, 2);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdViewHooks.getHooks().onActivityStateChange(this, 3);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdViewHooks.getHooks().onActivityStateChange(this, 4);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdViewHooks.getHooks().onActivityStateChange(this, 5);

		webviewProgressBar.setProgress(0);
		webviewProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdViewHooks.getHooks().onActivityStateChange(this, 6);
	}

	public void onCancelButtonPressed(View view) {
		// 0 is the value of Activity.RESULT_CANCELED.
		setResult(0);
		finish();
	}

	public void onActionButtonPressed(View view) {
		// The pressed view's id becomes the action id returned in EXTRA_RESULT_ACTION_ID.
		// Subclasses can override the int overload to react differently.
		onActionButtonPressed(view.getId());
	}

	protected void onActionButtonPressed(int id) {
		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT_ACTION_ID, id);

		setResult(RESULT_ACTION, data);
		finish();
	}

	public static Intent newIntent(Context context, Uri uri) {
		return newIntent(context, uri, R.layout.webview);
	}

	public static Intent newIntent(Context context, Uri uri, int layoutResId) {
		Intent intent = new Intent(context, CCM.activity(SimpleWebViewActivity.class));

		intent.setData(uri);
		// getLayoutResId reads this extra back in onCreate.
		intent.putExtra(EXTRA_LAYOUT_RESOURCE_ID, layoutResId);

		return intent;
	}

}
