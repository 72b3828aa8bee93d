/*
 * Recognizes Vimeo video pages and resolves them to a direct H.264 file URI. canHandleUri accepts
 * only http or https URIs on vimeo.com or one of its subdomains whose path extractVideoId turns
 * into a numeric id. newAsyncFinder then builds a Finder that fetches the player config JSON for
 * that id and picks the first preferred quality that has a non-empty url. Options from
 * optionsFromBundle set the quality order, and the chosen quality is returned in the result's
 * extra info.
 */
package com.common.android.filefinder;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.common.android.filefinder.handlerutil.AsyncFinderBuilder;
import com.common.android.filefinder.handlerutil.AsyncFinderContext;
import com.common.android.filefinder.handlerutil.AsyncFinderRunnable;
import com.common.android.filefinder.handlerutil.Cancellable;
import com.common.android.filefinder.handlerutil.LegacySupport;
import com.common.android.json.JSONWrapperDefaultContext;
import com.common.android.json.WrappedJSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VimeoHandler implements FileFinder.Handler, FileFinder.LegacyHandler, VideoIdExtractor {

	// Public

	public static final String OPTION_PREFERRED_QUALITY = "vimeo.preferredQuality";

	public static final String EXTRA_INFO_QUALITY = "vimeo.videoQuality";

	public VimeoHandler() {
	}

	public boolean canHandleUri(Uri uri) {
		boolean rc = false;
		String scheme = uri.getScheme();
		if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
			String host = uri.getHost();
			if (host != null && (host.equals("vimeo.com") || host.endsWith(".vimeo.com"))) {
				rc = extractVideoId(uri) != null;
			}
		}
		return rc;
	}

	@Override
	public String handlerId() {
		return "vimeo";
	}

	public String extractVideoId(Uri uri) {
		String videoId = null;
		String path = uri.getPath();
		if (path != null) {
			// RX_VIDEO_PATH must match the whole path: "/12345" or "/m/12345" gives "12345", while
			// "/12345/extra" gives null.
			Matcher m = RX_VIDEO_PATH.matcher(path);
			if (m.find()) {
				videoId = m.group(1);
			}
		}
		return videoId;
	}

	@Override
	public FindOptions optionsFromBundle(Bundle args) {
		Options o = new Options();

		// A string array takes priority; otherwise a string such as "hd,sd" is split into {"hd",
		// "sd"}.
		String[] prefQualities = args.getStringArray(OPTION_PREFERRED_QUALITY);
		if (prefQualities == null) {
			// also accept a comma-separated string
			String prefQualitiesStrComma = args.getString(OPTION_PREFERRED_QUALITY);
			if (prefQualitiesStrComma != null) {
				prefQualities = TextUtils.split(prefQualitiesStrComma, ",");
			}
		}
		// An empty list leaves preferredQuality null, so find() falls back to hd, sd, mobile.
		if (prefQualities != null && prefQualities.length > 0) {
			o.preferredQuality = prefQualities;
		}

		return o;
	}

	@Deprecated
	@Override
	public FindResult findMovieFile(Uri originUri, FindOptions options) {
		return LegacySupport.findMovieFile(this, originUri, options);
	}

	@Override
	public AsyncFinder newAsyncFinder(Uri originUri, FindOptions options, FindResultCallback resultCallback) {
		// The cast requires options to come from this handler's optionsFromBundle or to be null;
		// Finder substitutes empty Options for null.
		return new Finder(originUri, (Options)options).newAsyncFinder(resultCallback);
	}

	// ----------------------------------------------------
	// Private

	private static final String FMT_PALYER_CONFIG_URL = "https://player.vimeo.com/v2/video/%s/config";
	private static final Pattern RX_VIDEO_PATH = Pattern.compile("\\A/(?:m/)?(\\d+)\\z");

	private class Finder {

		Finder(Uri uri, Options options) {
			this.uri = uri;
			this.options = options != null ? options : new Options();
		}

		AsyncFinder newAsyncFinder(FindResultCallback resultCallback) {
			return AsyncFinderBuilder.createFinder(resultCallback, new AsyncFinderRunnable() {
				public void run(AsyncFinderContext context) {
					findAsync(context);
				}
			});
		}

		void findAsync(final AsyncFinderContext context) {
			// prepare() must run first because it sets videoId, which getPlayerConfigUri and find
			// read.
			FindResult prepareResult = prepare(uri);
			// report back if prepare() failed
			if (prepareResult != null) {
				context.getResultCallback().onReceiveResult(prepareResult);
				return;
			}
			// A cancel that arrives during prepare() stops here without calling the result
			// callback.
			if (context.isCancelled()) { return; }
			// fetch player config json
			final HttpUtil.AsyncHttpRequest request = new HttpUtil.AsyncHttpRequestBuilder(getPlayerConfigUri()).build(new ValueCallback<byte[]>() {

				public void onReceiveValue(byte[] bytes) {
					// Clears the cancellable once the response is in, so a later cancel no longer
					// reaches the finished request.
					context.setCancellable(null);
					// A null body from a failed or non-200 request becomes "", which find()
					// reports as not found because an empty string is not valid JSON.
					String content = bytes != null ? new String(bytes) : "";
					FindResult result = find(content);
					context.getResultCallback().onReceiveResult(result);
				}
			});
			// The cancellable is registered before send(), so a cancel during the request aborts
			// it.
			context.setCancellable(new Cancellable() {

				public boolean cancel() {
					request.cancel();
					return true;
				}
			});
			request.send();
		}

		// ----------------------------------------------------
		// Private

		private Options options;
		private Uri uri;
		private String videoId;

		private FileFinder.Handler getHandler() {
			return VimeoHandler.this;
		}

		private FindResult prepare(Uri uri) {
			// extract VIDEO ID
			videoId = extractVideoId(uri);
			return (!TextUtils.isEmpty(videoId)) ? null : unsupportedPage("missing videoId");
		}

		private Uri getPlayerConfigUri() {
			// Fills the id into the %s of FMT_PALYER_CONFIG_URL, so videoId must already have been
			// set by prepare().
			return Uri.parse(String.format(FMT_PALYER_CONFIG_URL, videoId));
		}

		private FindResult find(String content) {
			JSONObject contentObject;
			try {
				contentObject = new JSONObject(TextUtils.isEmpty(content) ? "" : content);
			} catch (JSONException e) {
				return notFound("unable to parse the content as a json");
			}
			return find(new JSONWrapperDefaultContext().wrapObject(contentObject));
		}

		private FindResult find(WrappedJSONObject jsonObject) {

			WrappedJSONObject h264 = jsonObject.getObject("request").getObject("files").getObject("h264");
			if (h264.isNull()) {
				return notFound("no h264 data found (path: \"request.files.h264\")");
			}

			String[] preferredQualities = options.preferredQuality;
			if (preferredQualities == null) {
				preferredQualities = new String[] { "hd", "sd", "mobile", };
			}

			String quality = null;
			String url = null;
			// Tries qualities in order and stops at the first non-empty url; with the default
			// order, if hd has no url but sd does, quality ends as "sd".
			for (String q : preferredQualities) {
				quality = q;
				url = h264.getObject(quality).getString("url");
				if (!TextUtils.isEmpty(url)) {
					break;
				}
			}
			if (TextUtils.isEmpty(url)) {
				return notFound("unable to extract url");
			}

			String videoTitle = jsonObject.getObject("video").getString("title");
			// A title such as "A/B" yields "A/B.mp4", which FindResult turns into "A-B.mp4";
			// without a title the id is used instead.
			String downloadFilename = !TextUtils.isEmpty(videoTitle) ? videoTitle : videoId;
			downloadFilename += ".mp4";

			Bundle extraInfo = new Bundle();
			extraInfo.putString(EXTRA_INFO_QUALITY, quality);

			// The fallback filename is always the id plus .mp4, and the chosen quality is stored
			// in extra info under EXTRA_INFO_QUALITY.
			return FindResult.success(getHandler(), Uri.parse(url), downloadFilename, videoId + ".mp4", extraInfo);
		}

		private FindResult notFound(String errorMessageString) {
			return FindResult.failure(getHandler(), FindResult.ERROR_CANNOT_FIND_MOVIE_FILE, errorMessageString);
		}

		private FindResult unsupportedPage(String errorMessageString) {
			return FindResult.failure(getHandler(), FindResult.ERROR_UNSUPPORTED_PAGE, errorMessageString);
		}
	}

	private static class Options implements FindOptions {
		public String[] preferredQuality;
	}
}
