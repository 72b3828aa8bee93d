package com.common.android.http;

import android.webkit.CookieManager;

import org.apache.http.client.methods.HttpRequestBase;

public class CookieUtil {

    /**
     * Inject the HTTP cookie from Android CookieManager into requests.
     */
    public static void setHttpRequestCookieUsingAndroidCookieManager(HttpRequestBase req, CookieManager cm) {
        // The cookie is looked up for the request's full URI. setHeader replaces any Cookie header
        // already on the request.
        String cookie = cm.getCookie(req.getURI().toString());
        req.setHeader("Cookie", cookie);
    }

    /**
     * Injects the HTTP cookie from Android CookieManager into the specified requests, using the default instance of
     * {@code CookieManager}.
     * 
     * @see CookieManager#getInstance
     * @see #setHttpRequestCookieUsingAndroidCookieManager(org.apache.http.client.methods.HttpRequestBase,
     *      CookieManager)
     */
    public static void setHttpRequestCookieUsingAndroidCookieManager(HttpRequestBase req) {
        CookieManager cm = CookieManager.getInstance();
        setHttpRequestCookieUsingAndroidCookieManager(req, cm);
    }
}
