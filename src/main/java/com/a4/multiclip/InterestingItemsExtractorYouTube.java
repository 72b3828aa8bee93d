/*
 * Specializes extraction for m.youtube.com watch pages. Video events become movie items titled
 * from the event. Without a title, the name comes from a get_video_info request keyed by the
 * element's data-youtube-id attribute or by the video id in the page URI. Other events fall
 * through to the base filters. Each title request is registered as an asynchronous task so the run
 * does not stop before its item is reported, and terminateExtracting cancels those requests too.
 */
package com.a4.multiclip;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.a4.multiclip.util.SecretFeaturesUtil;
import com.common.android.app.ResUtil;
import com.common.android.http.AsyncHttpSimpleClient;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.jsoup.nodes.Attributes;

/**
 * YouTube の動画ページ (m.youtube.com) から動画を抽出する
 */
public class InterestingItemsExtractorYouTube extends InterestingItemsExtractor
{
    /**
     * Set by Factory; when false, video events are dropped instead of being passed to the base
     * class.
     */
    private boolean enabled;
    /**
     * Pending title requests, kept so terminateExtracting can cancel them; each removes itself
     * when finished.
     */
    private Set<AsyncHttpSimpleClient> httpClients;
    private static final Pattern RX_AMPERSAND = Pattern.compile("&", Pattern.LITERAL);
    /**
     * Empty text means the id has not been looked up yet; after the lookup it holds the id or
     * null.
     */
    private String videoId = "";

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected void init()
    {
        super.init();

        httpClients = new HashSet<AsyncHttpSimpleClient>();
    }

    public static String extractVideoId(Uri uri)
    {
        String path = uri.getPath();
        String videoId = null;
        // Example: /watch?v=abc gives abc from the query; #/watch?v=abc or #/watch!v=abc is split
        // at the first ? or !, and the remainder v=abc gives abc. A fragment with neither
        // separator is read whole as a query and yields null.
        if (path != null && path.startsWith("/watch")) {
            videoId = extractVideoIdInQueryString(uri.getQuery());
        } else {
            String fragment = uri.getFragment();
            if (fragment != null && fragment.startsWith("/watch")) {
                String[] components = fragment.split("[\\?\\!]", 2);
                String fq = components[components.length - 1];
                videoId = extractVideoIdInQueryString(fq);
            }
        }
        return videoId;
    }

    public static String extractVideoIdInQueryString(String encodedQuery)
    {
        // The text becomes the query of an otherwise empty Uri so Uri's parameter decoding reads
        // v; a missing v gives null.
        return new Uri.Builder().encodedQuery(encodedQuery).build().getQueryParameter("v");
    }

    @Override
    protected void terminateExtracting()
    {
        super.terminateExtracting();

        // Outstanding title requests are cancelled on top of the base cleanup.
        for (AsyncHttpSimpleClient httpClient : httpClients) {
            httpClient.cancel();
        }
    }

    private boolean isValidHttpUri(Uri uri) {
        String scheme = uri.getScheme();
        // Stricter than isHttpOrHttpsScheme: the host must also be non-empty.
        return ("http".equals(scheme) || "https".equals(scheme)) &&
                !TextUtils.isEmpty(uri.getHost());
    }

    @Override
    protected void didFindLink(final Uri linkUri, int type, final String title, final Map<String, ?> attributes)
    {
        switch (type) {
        case LinkExtractor.EVENT_VIDEO:
            // Video events are consumed here even when disabled or filtered, so the base class
            // never reports them as plain movie resources.
            if (enabled && isInterestingType(FileType.TYPE_MOVIE)) {
                if (!isValidHttpUri(linkUri)) {
                    Log.d(SGApplication.TAG, "ignored an unsupported youtube video uri: " + linkUri);
                    return;
                }

                final TitleReceiver yielder = new TitleReceiver()
                {
                    @Override
                    public void yield(String title)
                    {
                        // Example: title "Clip" gives Clip.mp4, while a null or empty title gives
                        // Movie.mp4; the item title stays as given.
                        String basename = title;
                        if (TextUtils.isEmpty(basename))
                            basename = "Movie";
                        String filename = basename + ".mp4";

                        InterestingItem item = new InterestingItem(getDownloadBuilderFactory());
                        item.setSiteIdentifer("youtube");
                        item.setFileType(FileType.TYPE_MOVIE);
                        item.setTitle(title);
                        item.setLocalFilename(filename);

                        // The video URI is the resource and the page is the entry point.
                        item.setResourceUri(linkUri);
                        item.setEntryPointUri(getLinkExtractor().getDocumentUri());
                        yieldItem(item);
                    }
                };

                if (!TextUtils.isEmpty(title)) {
                    yielder.yield(title);
                } else {
                    String videoId = null;
                    // The "attributes" entry is expected to hold the element's jsoup Attributes;
                    // anything else is ignored and the page URI is tried next.
                    Object elementAttributes = attributes.get("attributes");
                    if (elementAttributes instanceof Attributes) {
                        videoId = ((Attributes) elementAttributes).get("data-youtube-id");
                    }
                    if (TextUtils.isEmpty(videoId)) {
                        videoId = extractVideoIdFromCurrentUri();
                    }

                    // Name fallback order: fetched title, then the video id, then null, which
                    // gives Movie.mp4.
                    final String finalVideoId = videoId;
                    retrieveTitle(videoId, new TitleReceiver()
                    {
                        @Override
                        public void yield(String title)
                        {
                            if (!TextUtils.isEmpty(title)) {
                                yielder.yield(title);
                            } else if (!TextUtils.isEmpty(finalVideoId)) {
                                yielder.yield(finalVideoId);
                            } else {
                                yielder.yield(null);
                            }
                        }
                    });
                }
            }
            break;
        default:
            super.didFindLink(linkUri, type, title, attributes);
            break;
        }
    }

    private void retrieveTitle(final String videoId, final TitleReceiver receiver)
    {
        // The id is appended as video_id after the fixed el=detailpage parameter and encoded by
        // Uri.Builder.
        Uri requestUri = Uri.parse("http://www.youtube.com/get_video_info?el=detailpage").
                buildUpon().appendQueryParameter("video_id", videoId).
                build();
        HttpGet request = new HttpGet(requestUri.toString());

        final AsyncHttpSimpleClient client = new AsyncHttpSimpleClient(request,
                16 * 128 * 1024,
                new AsyncHttpSimpleClient.OnFinishListener()
                {
                    @Override
                    public void onFinish(AsyncHttpSimpleClient finishedClient, boolean isSuccessful)
                    {
                        // The request is removed from httpClients before its result is used, so a
                        // later cancel skips it.
                        httpClients.remove(finishedClient);

                        byte[] resourceData = isSuccessful ? finishedClient.getBodyBytes() : null;
                        if ((resourceData == null) || resourceData.length == 0) {
                            // error
                            receiver.yield(null);
                        } else {
                            String title = extractTitle(resourceData);
                            // 場合によっては title が null のことがある。
                            receiver.yield(title);
                        }
                        // Removed only after the receiver has yielded, so the item is passed on
                        // before the stop check can end the run.
                        removeAsynchronousTask(finishedClient);
                    }
                });
        // Registered before start so the run cannot stop while the request is pending; start
        // itself happens on the Handler's thread.
        addAsynchronousTask(client);
        httpClients.add(client);
        performOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                client.start();
            }
        });
    }

    private String extractVideoIdFromCurrentUri()
    {
        // Computed once per extractor from the document URI; an empty result is stored as null so
        // the lookup is not repeated.
        if ("".equals(videoId)) {
            videoId = extractVideoId(getLinkExtractor().getDocumentUri());
            if (TextUtils.isEmpty(videoId)) {
                videoId = null;
            }
        }
        return videoId;
    }

    private String extractTitle(byte[] resourceData)
    {
        // Decoded with the platform default charset and read as form-encoded pairs split on a
        // literal &. Example: a=1&title=My+Clip%21 gives My Clip!. Pairs without = are skipped,
        // and if no key decodes to title the result is null.
        String dataString = new String(resourceData);
        String[] components = RX_AMPERSAND.split(dataString);
        for (String kv : components) {
            int loc = kv.indexOf('=');
            if (loc == -1) {
                continue;
            }
            String k = kv.substring(0, loc);
            String v = kv.substring(loc + 1);
            if ("title".equals(Uri.decode(k))) {
                return Uri.decode(v.replace("+", " "));
            }
        }
        return null;
    }

    public static class Factory implements InterestingItemsExtractorCreator.SpecialExtractorFactory
    {
        private boolean downloadEnabled;

        public Factory() {
            this(true);
        }

        public Factory(boolean enableDownload) {
            this.downloadEnabled = enableDownload;
        }

        @Override
        public boolean canHandleUri(Uri uri)
        {
            String scheme = uri.getScheme();
            // Matches only http(s) URIs on exactly m.youtube.com that carry a video id, in a
            // /watch query or a #/watch fragment.
            if (!isHttpOrHttpsScheme(scheme)) {
                return false;
            }
            String host = uri.getHost();
            if ("m.youtube.com".equals(host)) {
                if (!TextUtils.isEmpty(extractVideoId(uri))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public InterestingItemsExtractor newItemsExtractor(LinkExtractor linkExtractor)
        {
            // The no-argument constructor gives a main-Looper Handler and no listener;
            // InterestingItemsExtractorCreator attaches the listener afterwards.
            InterestingItemsExtractorYouTube r = new InterestingItemsExtractorYouTube();
            r.setEnabled(downloadEnabled);
            r.setLinkExtractor(linkExtractor);
            return r;
        }
    }

    interface TitleReceiver {
        void yield(String title);
    }

    /**
     * Used for every item this extractor reports, including anchors and images found by the base
     * filters.
     */
    private DownloadBuilderFactory downloadBuilderFactory = new DownloadBuilderFactory() {
        @Override
        public DownloadBuilder newDownloadBuilder(Context ctx,
                InterestingItemInterface item)
        {
            return new DownloadBuilderYouTube(ctx, item);
        }
    };

    @Override
    protected DownloadBuilderFactory getDownloadBuilderFactory() {
        return downloadBuilderFactory;
    }

    @Override
    public String getWorkaroundText(Context ctx) {
        // The help text comes from a string resource only when SecretFeaturesUtil reports the
        // features unlocked; otherwise null, so nothing is shown.
        if (SecretFeaturesUtil.getSecretFeatures(ctx).isUnlocked()) {
            return ResUtil.getString(ctx, "dl_workaround_howto", null);
        } else {
            return super.getWorkaroundText(ctx);
        }
    }
}
