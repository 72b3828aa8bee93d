/*
 * Turns a video page URI into a playable stream URL delivered through a
 * StreamingSupport.UrlReceiver. newStreamFinder pulls the video id out with the handler; with no
 * id the receiver gets nulls at once, otherwise it returns a finder whose start runs the handler's
 * movie lookup on an AsyncTask and reports the result on the main thread. A second builder queries
 * a JSON feed by video id and picks a stream URL from the first item, turning HTTP failures and
 * JSON errors into null callbacks.
 */
package com.a4.multiclip;

import android.net.Uri;
import android.os.AsyncTask;

import com.a4.multiclip.streamingsupport.StreamUrlFinder;
import com.a4.multiclip.streamingsupport.StreamingSupport;
import com.common.android.filefinder.FindOptions;
import com.common.android.filefinder.FindResult;
import com.common.android.filefinder.YouTubeHandler;
import com.common.android.http.AsyncHttpSimpleClient;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeStreamingSupport {

    private static YouTubeStreamingSupport sharedInstance = new YouTubeStreamingSupport();

    public static YouTubeStreamingSupport sharedInstance() {
        return sharedInstance;
    }

    private static Uri BASE_URI = Uri.parse("http://gdata.youtube.com/feeds/api/videos?v=2&alt=jsonc");

    private YouTubeHandler youtubeHandler = new YouTubeHandler();

    /**
     * Returns null when the URI holds no video id, after already calling the receiver with nulls,
     * so callers must check for a null finder before calling start.
     */
    public StreamUrlFinder newStreamFinder(Uri uri, StreamingSupport.UrlReceiver callback) {
        StreamUrlFinder result = null;

        String vid = youtubeHandler.extractVideoIdFromUri(uri);

        if (vid == null) {
            callback.onReceiveUrl(null, null);
        } else {
            result = newFallbackStreamFinder(uri, callback);
        }

        return result;
    }

    private StreamUrlFinder newFallbackStreamFinder(final Uri uri, final StreamingSupport.UrlReceiver callback) {
        // The preferred formats are passed as one comma-separated option, in the order given.
        final FindOptions options = new FileFinderOptionBuilder()
                .put("youtube_pref_fmts", "18,36,17,22")
                .build(youtubeHandler);

        // Created here but not run until the finder's start is called; an AsyncTask executes only
        // once, so calling start a second time throws IllegalStateException.
        final AsyncTask<Void, Void, FindResult> task = new AsyncTask<Void, Void, FindResult>() {

            @Override
            protected FindResult doInBackground(Void... params) {
                return youtubeHandler.findMovieFile(uri, options);
            }

            @Override
            protected void onPostExecute(FindResult result) {
                // A cancelled task sends nothing to the receiver.
                if (!isCancelled()) {
                    Uri uri = result.getMovieUri();
                    if (uri == null) {
                        callback.onReceiveUrl(null, null);
                    } else {
                        // A found movie is always reported with the video/mp4 type; a missing one
                        // is reported as two nulls.
                        callback.onReceiveUrl(uri.toString(), "video/mp4");
                    }
                }
            }
        };

        StreamUrlFinder streamUrlFinder = new StreamUrlFinder() {

            @Override
            public void start() {
                task.execute();
            }

            @Override
            public boolean isCancelable() {
                // Reports false, and cancel has no effect, so once started the lookup runs to its
                // end.
                return false;
            }

            @Override
            public void cancel() {
            }
        };

        return streamUrlFinder;
    }

    private StreamUrlFinder newRTSPStreamFinder(String vid, final StreamingSupport.UrlReceiver callback) {
        // The video id is appended as the q parameter after the base query, so an id abc gives a
        // request ending in alt=jsonc&q=abc.
        Uri requestUri = BASE_URI.buildUpon()
                .appendQueryParameter("q", vid)
                .build();

        HttpGet get = new HttpGet(requestUri.toString());
        // The listener sends nulls on a failed request and passes the body bytes to handleResponse
        // otherwise.
        final AsyncHttpSimpleClient client = new AsyncHttpSimpleClient(get, new AsyncHttpSimpleClient.OnFinishListener() {

            @Override
            public void onFinish(AsyncHttpSimpleClient client, boolean success) {
                if (!success) {
                    callback.onReceiveUrl(null, null);
                } else {
                    handleResponse(client.getBodyBytes(), callback);
                }
            }
        });

        StreamUrlFinder streamUrlFinder = new StreamUrlFinder() {

            @Override
            public void start() {
                client.start();
            }

            @Override
            public boolean isCancelable() {
                // Unlike the fallback finder, this one can be stopped by cancelling the HTTP
                // client.
                return true;
            }

            @Override
            public void cancel() {
                client.cancel();
            }
        };

        return streamUrlFinder;
    }

    /**
     * Any JSON error, such as a missing data key or an empty items array, ends in a null callback
     * instead of an exception reaching the caller.
     */
    private void handleResponse(byte[] bytes, StreamingSupport.UrlReceiver callback) {
        try {
            _handleResponse(bytes, callback);
        } catch (JSONException e) {
            callback.onReceiveUrl(null, null);
        }
    }

    private void _handleResponse(byte[] bytes, StreamingSupport.UrlReceiver callback) throws JSONException {
        // Decoded with the platform default charset.
        String bodyText = new String(bytes);

        JSONObject resObj = new JSONObject(bodyText);
        JSONObject data = resObj.getJSONObject("data");
        JSONArray items = data.getJSONArray("items");
        JSONObject first = items.getJSONObject(0);
        JSONObject contentDict = first.getJSONObject("content");
        String rtspUrl = contentDict.optString("6");
        if (rtspUrl == null) {
            rtspUrl = contentDict.optString("1");
        }

        // Unlike the fallback path, no MIME type is reported with the URL.
        callback.onReceiveUrl(rtspUrl, null);
    }
}
