/*
 * Builds Apache HttpClient GET requests that carry a User-Agent and Referer taken from a
 * RequestOptions, and runs them either blocking or asynchronously. The blocking path, sendRequest,
 * returns the body bytes only when a caller-supplied ResponseExaminator accepts the response, and
 * null otherwise; getHttpContent wraps it with a 200 check and turns failure into an empty string.
 * The asynchronous path wraps AsyncHttpSimpleClient on FileFinder's shared executor and delivers
 * the body, or null, to a ValueCallback, with AsyncHttpRequestBuilder filling in defaults. The
 * default options live in one static field that is copied on every read and write.
 */
package com.common.android.filefinder;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.common.android.MiscUtil;
import com.common.android.http.AsyncHttpClient;
import com.common.android.http.AsyncHttpSimpleClient;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class HttpUtil {

	// Public

	// user agents:
	public static final String USER_AGENT_SAFARI = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.151 Safari/534.16";
	public static final String USER_AGENT_DROID = "Mozilla/5.0 (Linux; U; Android 4.1.1; ja-jp; Nexus S Build/JRO03E) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
	public static final String USER_AGENT_IPHONE = "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_3_3 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8J2 Safari/6533.18.5";
	public static final String USER_AGENT_IPAD = "Mozilla/5.0 (iPad; CPU OS 5_1 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9B176 Safari/7534.48.3";

	/**
	 * Holds the two optional header values, where a null field means that header is not set. The
	 * no-arg constructor is private, so outside code gets an instance by copying, usually through
	 * getDefaultRequestOptions.
	 */
	public static class RequestOptions {
		public String userAgent;
		public String referrer;

		private RequestOptions() {}

		public RequestOptions(RequestOptions base) {
			userAgent = base.userAgent;
			referrer = base.referrer;
		}
	}

	public static RequestOptions getDefaultRequestOptions() {
		// Returns a copy, so a caller can change userAgent or referrer without altering the
		// defaults that other requests use.
		return new RequestOptions(defaultRequestOptions);
	}

	public static void setDefaultRequestOptions(RequestOptions request) {
		// Stores a copy, so later changes to the argument do not leak into the defaults.
		defaultRequestOptions = new RequestOptions(request);
	}

	public static HttpGet httpRequestToGet(Uri uri) {
		return httpRequestToGet(uri, getDefaultRequestOptions());
	}

	public static HttpGet httpRequestToGet(Uri uri, RequestOptions request) {
		return httpRequestToGet(uri.toString(), request);
	}

	public static HttpClient createDefaultHttpClient() {
		return new DefaultHttpClient();
	}

	public static HttpClient createNoRedirectHttpClient() {
		// The cast relies on createDefaultHttpClient returning a DefaultHttpClient, which is an
		// AbstractHttpClient.
		AbstractHttpClient c = (AbstractHttpClient)createDefaultHttpClient();
		c.setRedirectHandler(new RedirectHandler() {

			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
				return null;
			}

			// Because redirects are never followed, a 3xx response comes back to the caller as it
			// is, Location header included.
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				return false;
			}});
		return c;
	}

	public static HttpGet httpRequestToGet(String url) {
		return httpRequestToGet(url, getDefaultRequestOptions());
	}

	public static HttpGet httpRequestToGet(String url, RequestOptions request) {
		HttpGet get = new HttpGet(url);
		setRequestOptions(get, request);
		return get;
	}

	public static String getHttpContent(Uri uri) {
		return getHttpContent(uri, getDefaultRequestOptions());
	}

	public static String getHttpContent(Uri uri, RequestOptions request) {
		return getHttpContent(httpRequestToGet(uri, request));
	}

	public static String getHttpContent(HttpGet request) {
		return getHttpContent(request, createDefaultHttpClient());
	}

	public static String getHttpContent(HttpGet request, HttpClient client) {
		byte[] bytes = sendRequest(request, client, new ResponseExaminator() {

			public boolean isExpectedResponse(HttpResponse response) {
				return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			}
		});
		// Decodes with the platform default charset; a failed or non-200 request yields an empty
		// string rather than null.
		return bytes != null ? new String(bytes) : "";
	}

	// NOTE: responseExaminator is responsible for validating response, e.g. status code
	public static byte[] sendRequest(HttpGet request, HttpClient client, ResponseExaminator responseExaminator) {
		// Protocol and I/O failures are printed and swallowed, so a null return means either an
		// exception or a response the examinator rejected.
		try {
			HttpResponse resp = client.execute(request);
			if (responseExaminator.isExpectedResponse(resp)) {
				return MiscUtil.bytesWithContentsOfInputStream(resp.getEntity().getContent());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static interface ResponseExaminator {
		boolean isExpectedResponse(HttpResponse response);
	}

	// async http request

	public static interface AsyncHttpRequest {
		void send();
		HttpResponse getHttpResponse();
		void cancel();
	}

	public static AsyncHttpRequest asyncHttpRequest(HttpClient httpClient, final HttpUriRequest httpRequest, long maximumBodySize, final ValueCallback<byte[]> callback) {
		AsyncHttpClient.Attributes attrs = new AsyncHttpClient.Attributes().
				httpClient(httpClient).
				executor(FileFinder.getInstance().getAsyncTaskExecutor());
		AsyncHttpSimpleClient.OnFinishListener onFinishListener = new AsyncHttpSimpleClient.OnFinishListener() {
			public void onFinish(AsyncHttpSimpleClient client, boolean didComplete) {
				byte[] bytes = null;
				// The body is passed on only when didComplete is true and the status is 200; in
				// every other case the callback receives null and must handle it.
				if (didComplete && client.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					bytes = client.getBodyBytes();
				}
				callback.onReceiveValue(bytes);
			}
		};
		final AsyncHttpSimpleClient client = new AsyncHttpSimpleClient(attrs, httpRequest, onFinishListener);
		client.setMaximumBodySize(maximumBodySize);
		// Nothing is sent until send() is called, so a caller can register cancel handling first.
		return new AsyncHttpRequest() {

			public void send() {
				client.start();
			}

			public HttpResponse getHttpResponse() {
				return client.getResponse();
			}

			public void cancel() {
				client.cancel();
			}
		};
	}

	/**
	 * Collects the settings for asyncHttpRequest, and any field left unset keeps the default
	 * assigned below when the builder is created.
	 */
	public static class AsyncHttpRequestBuilder {

		public AsyncHttpRequestBuilder(Uri uri) {
			uri(uri);
		}

		public AsyncHttpRequestBuilder(String uri) {
			this(Uri.parse(uri));
		}

		public AsyncHttpRequestBuilder uri(String uri) {
			return uri(Uri.parse(uri));
		}

		public AsyncHttpRequestBuilder uri(Uri uri) {
			this.uri = uri;
			return this;
		}

		public AsyncHttpRequestBuilder requestOptions(RequestOptions requestOptions) {
			this.requestOptions = requestOptions;
			return this;
		}

		public AsyncHttpRequestBuilder httpClient(HttpClient httpClient) {
			this.httpClient = httpClient;
			return this;
		}

		public AsyncHttpRequestBuilder maximumBodySize(long maximumBodySize) {
			this.maximumBodySize = maximumBodySize;
			return this;
		}

		public AsyncHttpRequest build(ValueCallback<byte[]> callback) {
			return asyncHttpRequest(
					httpClient,
					httpRequestToGet(uri, requestOptions),
					maximumBodySize,
					callback);
		}

		// ----------------------------------------------------
		// Private

		private AsyncHttpRequestBuilder() {}
		/**
		 * Field initializers run before the constructor body, so each builder takes its own copy
		 * of the defaults as they stand at construction; setting this to null makes build() fail
		 * inside setRequestOptions.
		 */
		private RequestOptions requestOptions = getDefaultRequestOptions();
		private Uri uri;
		/**
		 * Each builder creates its own DefaultHttpClient unless httpClient() replaces it.
		 */
		private HttpClient httpClient = createDefaultHttpClient();
		private long maximumBodySize = 4194304L;
	}

	// ----------------------------------------------------
	// Private

	public static String defaultHttpUserAgent = USER_AGENT_SAFARI;
	private static RequestOptions defaultRequestOptions;

	private static void setRequestOptions(HttpRequestBase request, RequestOptions requestOptions) {
		if (requestOptions.userAgent != null) {
			request.setHeader("User-Agent", requestOptions.userAgent);
		}
		if (requestOptions.referrer != null) {
			request.setHeader("Referer", requestOptions.referrer);
		}
	}

	static {
		// default request options
		RequestOptions o = new RequestOptions();
		o.userAgent = defaultHttpUserAgent;
		defaultRequestOptions = o;
	}
}
