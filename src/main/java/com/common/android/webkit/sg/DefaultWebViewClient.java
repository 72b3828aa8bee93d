/*
 * Routes WebView URL loads through a UrlFilter with one OpenInBrowserUrlHandler built from an
 * ordered matcher array. The array always holds an https/market matcher first, then an optional
 * matcher for fragments starting with "__", then any caller-supplied matchers. CustomUrlFilter
 * wraps each URL in a FilterContext holding its parsed Uri. The built-in matchers cast the context
 * to FilterContext, so they only work with contexts built by this filter.
 */
package com.common.android.webkit.sg;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.common.android.webkit.HttpsAndMarketUrlMatcher;
import com.common.android.webkit.OpenInBrowserUrlHandler;
import com.common.android.webkit.UrlFilter;
import com.common.android.webkit.UrlMatcher;

import java.util.ArrayList;
import java.util.List;

public class DefaultWebViewClient extends WebViewClient {

	private Activity activity;
	private UrlFilter urlFilter;

	public static DefaultWebViewClient webviewClientWithDefaultFilter(Activity activity) {
		// Defaults to no double-underscore fragment support.
		return webviewClientWithDefaultFilter(activity, false);
	}

	/**
	 * Allows to handle "fragment"-urls within {@link WebView}s.
	 * 
	 * To create an URL of this kind prepend a # ("sharp") and subsequently two underscores,
	 * i.e. #__product/405.
	 */
	public static DefaultWebViewClient webviewClientWithDefaultFilter(Activity activity, boolean supportDoubleUnderscores) {
	    // Null means no extra matchers beyond the built-in ones.
	    return webviewClientWithDefaultFilter(activity, supportDoubleUnderscores, null);
	}
	
	public static DefaultWebViewClient webviewClientWithDefaultFilter(Activity activity, boolean supportDoubleUnderscores, UrlMatcher[] urlMatchers) {
		return new DefaultWebViewClient(activity, createMatchersArray(supportDoubleUnderscores, urlMatchers));
	}
	
	/**
	 * Order is fixed: https/market matcher, then the "__" fragment matcher when enabled, then the
	 * caller's matchers in their given order.
	 */
	public static UrlMatcher[] createMatchersArray(boolean supportDoubleUnderscores, UrlMatcher[] urlMatchers) {
	    List<UrlMatcher> matchers = new ArrayList<UrlMatcher>();
	    matchers.add(new CustomHttpsAndMarketUrlMatcher());
	    if (supportDoubleUnderscores) matchers.add(new UrlMatcher() {
            @Override
            public boolean matches(String Url, UrlFilter.Context context) {
                // Throws ClassCastException if the filter supplies a context other than
                // FilterContext.
                Uri uri = ((FilterContext) context).getUri();
                String fragment = uri.getEncodedFragment();
                // For "page#__product/405" the encoded fragment is "__product/405", which matches.
                // "#product" does not match, and a URL with no fragment gives null, which also
                // does not match. Because the fragment is read in encoded form, "%5F%5F" does not
                // count as "__".
                return fragment != null && fragment.startsWith("__");
            }       
        });
	    // A null array is skipped rather than iterated.
	    if (urlMatchers != null) for (UrlMatcher m : urlMatchers) matchers.add(m);
	    
        // The array is sized to the list exactly, so toArray fills it and returns that same array.
        UrlMatcher[] array = new UrlMatcher[matchers.size()];
        matchers.toArray(array);
	    return array;
	}

	public DefaultWebViewClient(Activity activity, UrlMatcher[] urlMatchers) {
        this.activity = activity;
        // Each client builds its own filter and handler, so no matcher state is shared between
        // clients.
        urlFilter = new CustomUrlFilter();  
        urlFilter.registerUrlHandler(new CustomUrlHandler(activity, urlMatchers));
    }
	
	protected Activity getActivity() {
		return activity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true tells the WebView not to load the URL itself, so the filter's answer
		// decides whether the page navigates.
		return urlFilter.shouldOverrideUrlLoading(view, url);
	}

	private static class CustomHttpsAndMarketUrlMatcher extends HttpsAndMarketUrlMatcher {
	    @Override
        protected Uri uriFromUrlString(String Url, UrlFilter.Context context) {
	        // Reuses the Uri already parsed in FilterContext instead of parsing the URL string
	        // again.
	        return ((FilterContext) context).getUri();
	    }
	}
	
	private static class CustomUrlHandler extends OpenInBrowserUrlHandler {
	    public CustomUrlHandler(Activity activity, UrlMatcher[] matchers) {
            super(activity, matchers);
        }
	}
	
	private static class CustomUrlFilter extends UrlFilter {
	    @Override
	    protected Context prepareContext(WebView view, String Url) {
	        return new FilterContext(Url);
	    }
	}
	
	public static class FilterContext implements UrlFilter.Context {
	    private Uri uri;
	    
        FilterContext(String Url) {
            // The URL is parsed once, when the context is built, and every matcher reads that same
            // Uri.
            uri = Uri.parse(Url);
        }
        
        public Uri getUri() {
            return uri;
        }
	}
	
}
