/*
 * Forwards WebView page-load progress to the owning Activity's window progress indicator.
 */
package com.common.android.webkit.sg;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class DefaultWebChromeClient extends WebChromeClient {
	private Activity activity;
	
	public DefaultWebChromeClient(Activity activity) {
		this.activity = activity;
	}
	
	protected Activity getActivity() {
		return activity;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// WebView reports progress as 0–100 while Activity progress spans 0–10000, so 45 becomes
		// 4500.
		getActivity().setProgress(newProgress * 100);
	}

}
