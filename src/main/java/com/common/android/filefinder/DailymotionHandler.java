/*
 * Finds a downloadable MP4 URL for a Dailymotion video page. A URI is accepted when its scheme is
 * http or https, its host ends with .dailymotion.com and its path starts with /video/, and the
 * rest of the path is the video id. A Finder downloads the embed page for that id and pulls a
 * player config JSON out of it with RX_PLAYER_V5 or, failing that, RX_VAR_INFO. It then builds a
 * map from format id to URL and returns the first preferred format that the map holds. The same
 * Finder serves both findMovieFile and the asynchronous path; the asynchronous path consults a
 * cancel checker after the download.
 */
package com.common.android.filefinder;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.filefinder.legacyhandlerutil.AsyncFinderTransform;
import com.common.android.json.JSONWrapperDefaultContext;
import com.common.android.json.WrappedJSONArray;
import com.common.android.json.WrappedJSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class DailymotionHandler implements FileFinder.Handler, FileFinder.LegacyHandler, VideoIdExtractor {
    public static String TAG = "DailymotionHandler";

    public static final String EXTA_INFO_FORMAT_KEY_FORMAT = "format";
    public static final String EXTA_INFO_FORMAT_KEY_URL = "formats";
    public static final String EXTRA_INFO_AVAILABLE_FORMATS = "dailymotion.availableFormats";
    public static final String EXTRA_INFO_FORMAT = "dailymotion.format";

    public static final String FORMAT_LD = "ld";
    public static final String FORMAT_STANDARD = "standard";
    public static final String FORMAT_HQ = "hq";
    public static final String FORMAT_HD = "hd";
    public static final String FORMAT_HD1080 = "hd1080";

    public static final String OPTION_PREF_FMTS = "dailymotion_pref_fmts";

    /**
     * Group 1 is everything after /video/, extra segments included: /video/abc gives abc, and
     * /video/abc/def gives abc/def.
     */
    private static final Pattern RX_VIDEO_PATH = Pattern.compile("^/video/(.+)");

    /**
     * Group 1 is the object literal passed as the second argument of dmp.create, from its opening
     * brace up to the first "});". Because . doesn't match newlines, the whole call must sit on
     * one line.
     */
    private static final Pattern RX_PLAYER_V5 = Pattern.compile("playerV5\\s*=\\s*dmp\\.create\\([^,]+?,\\s*(\\{.+?\\})\\);");

    // fallback for pages without the playerV5 config
    private static final Pattern RX_VAR_INFO = Pattern.compile("var info = (\\{.*?\\}),$", Pattern.MULTILINE);

    /**
     * One available stream, returned to callers through the result extras; only this handler
     * creates instances.
     */
    public static class FormatInfo {
        public final String format;
        public final String url;

        private FormatInfo(String format, String url) {
            this.format = format;
            this.url = url;
        }

        private Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString(EXTA_INFO_FORMAT_KEY_FORMAT, format);
            // The URL is stored under EXTA_INFO_FORMAT_KEY_URL, whose value is "formats".
            b.putString(EXTA_INFO_FORMAT_KEY_URL, url);
            return b;
        }
    }

    @Override
    public String handlerId() {
        return "dailymotion";
    }

    /**
     * The host must end with .dailymotion.com, so a bare dailymotion.com host is rejected; the
     * path must also yield a video id.
     */
    public boolean canHandleUri(Uri uri) {
        boolean out = false;
        String scheme = uri.getScheme();
        if(scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            String host = uri.getHost();
            if(host != null && host.endsWith(".dailymotion.com")) {
                out = extractVideoIdFromUri(uri) != null;
            }
        }
        return out;
    }

    @Override
    public String extractVideoId(Uri uri) {
        return extractVideoIdFromUri(uri);
    }

    private String extractVideoIdFromUri(Uri uri) {
        String out = null;
        String path = uri.getPath();
        if(path != null) {
            Matcher m = RX_VIDEO_PATH.matcher(path);
            if(m.find()) {
                out = m.group(1);
            }
        }
        return out;
    }

    /**
     * Preferred formats may come as a string array or as one comma-separated string, and the array
     * takes precedence. For example, "hd,hq" becomes hd then hq. Entries are used as given,
     * without trimming.
     */
    public FindOptions optionsFromBundle(Bundle bundle) {
        if(bundle == null) bundle = new Bundle();
        DMOptions out = new DMOptions();

        String[] prefFmts = bundle.getStringArray(OPTION_PREF_FMTS);
        if(prefFmts == null) {
            String prefFmtsString = bundle.getString(OPTION_PREF_FMTS);
            if(prefFmtsString != null) prefFmts = TextUtils.split(prefFmtsString, ",");
        }
        // An empty list is ignored, so the Finder falls back to defaultPreferredFormats; an empty
        // string, for example, splits into no entries.
        if(prefFmts != null && prefFmts.length > 0) out.preferredFormats = prefFmts;

        return out;
    }

    @Override
    public FindResult findMovieFile(Uri uri, FindOptions options) {
        // options must be null or come from optionsFromBundle, because the cast rejects other
        // FindOptions types. Finder.find replaces null with default options.
        return new Finder(this).find(uri, (DMOptions)options);
    }

    @Override
    public AsyncFinder newAsyncFinder(final Uri watchUri, final FindOptions options, FindResultCallback callback) {
        final Finder finder = new Finder(this);
        AsyncFinderTransform.AsynchronizableFinder finderWrapper = new AsyncFinderTransform.AsynchronizableFinder() {
            @Override
            public FindResult provideFindResult(AsyncFinderTransform.CancellChecker cancellChecker) {
                // The checker is attached just before the search runs, so find can stop after the
                // page download once the checker reports a cancel.
                finder.setCancellChecker(cancellChecker);
                return finder.find(watchUri, (DMOptions)options);
            }
        };
        return AsyncFinderTransform.transformToAsyncFinder(finderWrapper, callback);
    }

    private static class DMOptions implements FindOptions {
        public String[] preferredFormats;
    }

    private static class FormatTuple {
        public final String key;
        public final String id;

        FormatTuple(String key, String id) {
            this.key = key;
            this.id = id;
        }
    }

    /**
     * Keys of the legacy var-info object, each mapped to the format id it supplies;
     * findWithVarInfo visits them in this order.
     */
    private static List<FormatTuple> supportedOldFormats = Arrays.asList(
            new FormatTuple("stream_h264_ld_url", FORMAT_LD)
            , new FormatTuple("stream_h264_url", FORMAT_STANDARD)
            , new FormatTuple("stream_h264_hq_url", FORMAT_HQ)
            , new FormatTuple("stream_h264_hd_url", FORMAT_HD)
            , new FormatTuple("stream_h264_hd1080_url", FORMAT_HD1080)
    );

    /**
     * Filled once by the static block; it maps a playerV5 quality label to its format, so "720"
     * gives hd.
     */
    private static Map<String, FormatTuple> supportedFormats;
    static {
        List<FormatTuple> formats = Arrays.asList(
                new FormatTuple("240", FORMAT_LD)
                , new FormatTuple("380", FORMAT_STANDARD)
                , new FormatTuple("480", FORMAT_HQ)
                , new FormatTuple("720", FORMAT_HD)
                , new FormatTuple("1080", FORMAT_HD1080)
        );

        supportedFormats = new HashMap<>();
        for(FormatTuple fmt : formats) {
            supportedFormats.put(fmt.key, fmt);
        }
    }

    /**
     * Used when no preference is given: standard first, then ld, then hq, so hd and hd1080 are
     * never picked by default. A page offering ld, hq and hd yields ld.
     */
    private static String[] defaultPreferredFormats = { FORMAT_STANDARD, FORMAT_LD, FORMAT_HQ };

    /**
     * Holds per-search state (video id and preferred formats) that find sets, so each search uses
     * a new Finder, as findMovieFile and newAsyncFinder do.
     */
    private class Finder {
        private DailymotionHandler handler;
        private AsyncFinderTransform.CancellChecker cancellChecker;

        private String[] preferredFormats;
        private String videoId;

        private Finder(DailymotionHandler handler) {
            this.handler = handler;
        }

        void setCancellChecker(AsyncFinderTransform.CancellChecker cancellChecker) {
            this.cancellChecker = cancellChecker;
        }

        private boolean isCancelled() {
            return cancellChecker == null ? false : cancellChecker.isCancelled();
        }

        private Uri embedUri(String videoId) {
            return Uri.parse("http://www.dailymotion.com/embed/video/").buildUpon().appendPath(videoId).build();
        }

        /**
         * Returns an error result for a URI without a video id, and null when the search is
         * cancelled after the download. Otherwise it returns the playerV5 result or, if that
         * config is absent, the var-info result.
         */
        private FindResult find(Uri uri, DMOptions options) {
            FindResult out = null;
            if(options == null) options = new DMOptions();

            String videoId = handler.extractVideoIdFromUri(uri);
            if(videoId == null) {
                out = error(FindResult.ERROR_UNSUPPORTED_PAGE, "missing videoId");
            } else {
                this.videoId = videoId;
                preferredFormats = options.preferredFormats;

                Uri embedUri = embedUri(videoId);
                HttpUtil.RequestOptions opts = new HttpUtil.RequestOptions(HttpUtil.getDefaultRequestOptions());
                opts.userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.151 Safari/534.16";

                HttpGet get = HttpUtil.httpRequestToGet(embedUri, opts);
                get.addHeader("Cookie", "family_filter=off");
                get.addHeader("Cookie", "ff=off");

                String content = HttpUtil.getHttpContent(get);

                // Cancellation is checked only here, after the blocking download; a cancelled
                // search leaves out null.
                if(!isCancelled()) {
                    Matcher m = RX_PLAYER_V5.matcher(content);
                    if(m.find()) {
                        // var info is tried only when the playerV5 pattern doesn't match at all,
                        // not when its JSON fails to parse.
                        out = findWithPlayerV5(m.group(1));
                    } else {
                        m = RX_VAR_INFO.matcher(content);
                        if(m.find()) {
                            out = findWithVarInfo(m.group(1));
                        } else {
                            out = error(FindResult.ERROR_CANNOT_FIND_MOVIE_FILE, "var-info not found");
                        }
                    }
                }
            }

            return out;
        }

        private FindResult findWithVarInfo(String info) {
            FindResult out = null;
            try {
                // An empty capture becomes "", which JSONObject rejects with JSONException, so it
                // ends in the same error result as malformed JSON.
                JSONObject jo = new JSONObject(TextUtils.isEmpty(info) ? "" : info);
                out = findWithVarInfo(jo);
            } catch(JSONException e) {
                out = error(FindResult.ERROR_CANNOT_FIND_MOVIE_FILE, "unable to parse/traverse the var-info");
            }
            return out;
        }

        private String[] getPreferredFormatList() {
            return preferredFormats != null ? preferredFormats : defaultPreferredFormats;
        }

        /**
         * Only legacy keys with non-empty URLs enter the map, keyed by format id; a filled
         * stream_h264_hq_url maps hq to that URL.
         */
        private FindResult findWithVarInfo(JSONObject data) throws JSONException {
            WrappedJSONObject jo = new JSONWrapperDefaultContext().wrapObject(data);
            Map<String, FormatInfo> formatMap = new HashMap<>();
            for(FormatTuple t : supportedOldFormats) {
                String url = jo.getString(t.key);
                if(!TextUtils.isEmpty(url)) {
                    formatMap.put(t.id, new FormatInfo(t.id, url));
                }
            }

            String title = jo.getString("title");

            return findWithFormatMap(formatMap, title);
        }

        private FindResult findWithFormatMap(Map<String, FormatInfo> formatMap, String title) {
            String urlString = null;
            String format = null;

            FormatInfo matchedInfo = null;
            // The order of the preference list decides, not quality: the first preferred id
            // present in the map wins. With preferences hd then hq and a map holding hq and ld, hq
            // is chosen.
            for(String preferredFormat : getPreferredFormatList()) {
                FormatInfo info = formatMap.get(preferredFormat);
                if(info != null) {
                    matchedInfo = info;
                    break;
                }
            }

            FindResult out = null;
            if(matchedInfo == null) {
                out = error(FindResult.ERROR_CANNOT_FIND_MOVIE_FILE, "unable to find the file url");
            } else {
                urlString = matchedInfo.url;
                format =  matchedInfo.format;

                String filename = null;
                // With no title, filename stays null; videoId plus .mp4 is passed alongside it.
                if(!TextUtils.isEmpty(title)) filename = title + ".mp4";

                Bundle extraInfo = new Bundle();
                extraInfo.putString(EXTRA_INFO_FORMAT, format);
                // Lists every format found, not only the chosen one, in HashMap iteration order.
                ArrayList<Bundle> availableFormats = new ArrayList<>(formatMap.size());
                for(FormatInfo fmt : formatMap.values()) {
                    availableFormats.add(fmt.toBundle());
                }

                extraInfo.putParcelableArrayList(EXTRA_INFO_AVAILABLE_FORMATS, availableFormats);

                out = FindResult.success(handler, Uri.parse(urlString), filename, videoId + ".mp4", extraInfo);
            }
            return out;
        }

        /**
         * Logs the code and message at info level, then builds the failure result.
         */
        private FindResult error(int msgId, String message) {
            Log.i(TAG, String.format("find failed: %d %s", msgId, message));
            return FindResult.failure(handler, msgId, message);
        }

        private FindResult findWithPlayerV5(String data) {
            FindResult out;
            try {
                JSONObject jo = new JSONObject(TextUtils.isEmpty(data) ? "" : data);
                out = findWithPlayerV5(jo);
            } catch(JSONException e) {
                out = error(FindResult.ERROR_CANNOT_FIND_MOVIE_FILE, "unable to parse/traverse the playerV5");
            }
            return out;
        }

        /**
         * Reads metadata.qualities, where each key is a quality label holding an array of media
         * objects with url and type fields.
         */
        private FindResult findWithPlayerV5(JSONObject data) {
            WrappedJSONObject metadata = new JSONWrapperDefaultContext().wrapObject(data).getObject("metadata");
            String title = metadata.getString("title");

            Map<String, FormatInfo> formatMap = new HashMap<>();
            WrappedJSONObject qualities = metadata.getObject("qualities");
            for(Iterator<?> it = qualities.getJSONObject().keys(); it.hasNext();) {
                String quality = (String)it.next();

                WrappedJSONArray mediaList = qualities.getArray(quality);
                for(int i = 0, n = mediaList.length(); i < n; i++) {
                    WrappedJSONObject media = mediaList.getObject(i);
                    String url = media.getString("url");
                    String type = media.getString("type");
                    // Only entries of type video/mp4 with a non-empty URL count.
                    if(!TextUtils.isEmpty(url) && "video/mp4".equals(type)) {
                        FormatTuple tuple = supportedFormats.get(quality);
                        String formatId = tuple != null ? tuple.id : null;
                        // A label missing from supportedFormats keeps the label itself as its
                        // format id, so "auto" stays auto and can be chosen only if it is named in
                        // the preferred formats.
                        if(formatId == null) formatId = quality;

                        // A later MP4 entry for the same format replaces an earlier one.
                        formatMap.put(formatId, new FormatInfo(formatId, url));
                    }
                }
            }

            return findWithFormatMap(formatMap, title);
        }
    }

}
