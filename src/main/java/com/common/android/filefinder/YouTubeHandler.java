/*
 * Recognizes http and https YouTube page links and turns one into a downloadable video file
 * result. The video id comes from an /embed/ or /v/ path, from a v query parameter, or from a
 * "#/watch?" or "#/profile" fragment. Bundle options give a requested format id and an ordered
 * list of preferred ids, and newAsyncFinder wraps a Finder built from them with
 * AsyncFinderTransform. The Finder rewrites fragment-style links, runs YouTubeExtractor, indexes
 * the returned links by fmt number and picks a format. The result carries the link, two filenames
 * and the chosen fmt.
 */
package com.common.android.filefinder;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.filefinder.extractor.ExtractRuntimeException;
import com.common.android.filefinder.extractor.YouTubeExtractor;
import com.common.android.filefinder.handlerutil.LegacySupport;
import com.common.android.filefinder.legacyhandlerutil.AsyncFinderTransform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YouTubeHandler implements FileFinder.Handler, FileFinder.LegacyHandler, VideoIdExtractor {
    
    /** option key for the requested format id */
    public static final String OPTION_FMT = "youtube_fmt";
    
    /** option key for preferred format list.<br>Strings are compatible with array and comma-separated string */
    public static final String OPTION_PREF_FMTS = "youtube_pref_fmts";
    
    /**
     * {@link Bundle} key for YouTube format in find result's extra info.<br>
     * You can extract associated fmt number by this key from extra info provided from find result.
     */
    public static final String EXTRA_INFO_FORMAT = "youtube.format";

    private static final String TAG = YouTubeHandler.class.getSimpleName();
    
    /*
     * Handler Interface
     */
    
    @Override
    public String handlerId() {
        return "youtube";
    }

    @Override
    public boolean canHandleUri(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        
        return ("http".equals(scheme) || "https".equals(scheme))
                && host != null && uri.getHost().endsWith("youtube.com")
                && extractVideoIdFromUri(uri) != null;
    }

    /**
     * Path forms win over the query, so /embed/abc?v=xyz yields "abc"; null means no id was found.
     */
    public String extractVideoIdFromUri(Uri uri) {
        List<String> pathSection = uri.getPathSegments();
        if (pathSection.size()>=2) {
            String startSegment = pathSection.get(0);
            if ("v".equals(startSegment) || "embed".equals(startSegment)) {
                return pathSection.get(1);
            }
        }
        Uri watchPageUri = uri;
        String fragment = uri.getFragment();
        if (fragment!=null && (fragment.startsWith("/watch?")||fragment.startsWith("/profile"))) {
            watchPageUri = Uri.parse(fragment);
        }
        return watchPageUri.getQueryParameter("v");
    }


    @Override
    public FindOptions optionsFromBundle(Bundle optionsBundle) {
        Options options = new Options();
        options.format = optionsBundle.getString(OPTION_FMT);
        // An array value takes precedence over a string; the string "22,18" becomes ["22","18"].
        // An empty list leaves preferredFormat null.
        String[] prefFmts = optionsBundle.getStringArray(OPTION_PREF_FMTS);
        if (prefFmts==null) {
            String str = optionsBundle.getString(OPTION_PREF_FMTS);
            if (str!=null) {
                prefFmts = TextUtils.split(str, ",");
            }
        }
        if (prefFmts!=null && prefFmts.length>0) {
            options.preferredFormat = prefFmts;
        }
        return options;
    }

    @Override
    public AsyncFinder newAsyncFinder(Uri uri, FindOptions options,
            FindResultCallback callback) {
        // The cast requires options built by optionsFromBundle, or null, which init replaces with
        // empty Options.
        return AsyncFinderTransform.transformToAsyncFinder(new Finder(this, uri, (Options)options), callback);
    }
    
    /*
     * Handler Interface END
     */
    
    /*
     * VideoIdExtractor Interface
     */
    
    @Override
    public String extractVideoId(Uri uri) {
        return extractVideoIdFromUri(uri);
    }
    
    /*
     * VideoIdExtractor Interface END
     */

    /*
     * LegacyHandler Interface
     */
    
    @Override
    public FindResult findMovieFile(Uri uri, FindOptions options) {
        return LegacySupport.findMovieFile(this, uri, options);
    }
    
    /*
     * LegacyHandler Interface END
     */
    
    private static class Options implements FindOptions {
        public String format;
        public String[] preferredFormat;
    }

    static class Finder implements AsyncFinderTransform.AsynchronizableFinder {
        private YouTubeHandler handler;
        private String[] preferredFormats;
        private String requestedFormatId;
        private Uri uri;
        private String videoId;

        Finder(YouTubeHandler handler, Uri uri, Options options) {
            init(handler, uri, options);
        }

        private void init(YouTubeHandler handler, Uri uri, Options options) {
            this.handler = handler;
            this.uri = normalizedVideoUri(uri);
            // With no options, no preferred list applies and the requested format falls back to
            // "18".
            options = options!=null ? options : new Options();
            storeOptions(options);
        }

        private Uri normalizedVideoUri(Uri uri) {
            String fragment = uri.getFragment();
            if (!TextUtils.isEmpty(fragment) && fragment.startsWith("/watch?")) {
                String query = fragment.substring(7);
                uri = uri.buildUpon().appendPath("watch").fragment(null).encodedQuery(query).build();
            }
            return uri;
        }

        private void storeOptions(Options options) {
            preferredFormats = options.preferredFormat;
            requestedFormatId = options.format;
        }

        @Override
        public FindResult provideFindResult(AsyncFinderTransform.CancellChecker cancellChecker) {
            YouTubeExtractor extractor = new YouTubeExtractor();
            
            List<YouTubeExtractor.LinkInfo> infos;
            try {
                // The extractor gets the normalized link, not the raw one passed to the handler.
                infos = extractor.extract(uri.toString());
            } catch (ExtractRuntimeException e) {
                // Every failure path reports ERROR_CANNOT_FIND_MOVIE_FILE.
                return onFailed(FindResult.ERROR_CANNOT_FIND_MOVIE_FILE, "Could not find video location"+e.getMessage());
            }

            if (infos==null) {
                return onFailed(FindResult.ERROR_CANNOT_FIND_MOVIE_FILE, "Could not find video location");
            }

            // chooseBestInfo returns null when neither a preferred format nor the requested format
            // is among the extracted links.
            YouTubeExtractor.LinkInfo info = chooseBestInfo(infos);
            return info==null  ? onFailed(FindResult.ERROR_CANNOT_FIND_MOVIE_FILE, "Could not find suitable format video") : onSuccess(info);
        }

        private YouTubeExtractor.LinkInfo chooseBestInfo(List<YouTubeExtractor.LinkInfo> infoList) {
            YouTubeExtractor.LinkInfo info;
            Map<String, YouTubeExtractor.LinkInfo> formatMap = buildFormatMap(infoList);
            // choose for the best fitted format
            if (preferredFormats!=null) {
                for (String fmtId : preferredFormats) {
                    info = formatMap.get(fmtId);
                    if (info!=null) return info;
                }
            }

            String formatId = getRequestedFormatId();
            info = formatMap.get(formatId);
            if (info!=null) return info;
            
            info = null;
            return info;
        }

        private Map<String, YouTubeExtractor.LinkInfo> buildFormatMap(List<YouTubeExtractor.LinkInfo> infoList) {
            Map<String, YouTubeExtractor.LinkInfo> formatMap = new HashMap<String, YouTubeExtractor.LinkInfo>();
            // build fmt parameters map
            for (YouTubeExtractor.LinkInfo info:infoList) {
                // Keys are decimal strings so they match the option strings; if two links share an
                // fmt, the later one replaces the earlier.
                formatMap.put(String.valueOf(info.fmt), info);
            }
            return formatMap;
        }

        private FindResult onSuccess(YouTubeExtractor.LinkInfo info) {
            // build find result
            Uri link = Uri.parse(info.link);
            // With title "Clip", video id "abc" and ext "mp4", the preferred filename is
            // "Clip.mp4" and the filename is "abc.mp4".
            String ext = "."+info.format.ext;
            String preferredFilename = info.title+ext;
            String filename = info.videoId+ext;
            Bundle extraInfo = new Bundle();
            extraInfo.putString(EXTRA_INFO_FORMAT, String.valueOf(info.fmt));
            return FindResult.success(handler, link, preferredFilename, filename, extraInfo);
        }

        private FindResult onFailed(int reason, String message) {
            return FindResult.failure(handler, reason, message);
        }

        private String getRequestedFormatId() {
            return requestedFormatId!=null ? requestedFormatId : "18";
        }
    }
}
