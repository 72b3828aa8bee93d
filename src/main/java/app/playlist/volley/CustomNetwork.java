/*
 * Extends Volley's BasicNetwork to route each request by URL scheme: "file" URLs read a local
 * file, "x-thumbnail" URLs produce image bytes on the device, and every other URL goes to the HTTP
 * stack. For x-thumbnail, the URI host chooses the source: a loader registered for that host, a
 * video frame for "localhost.video", or otherwise the last path segment decoded as URL-safe
 * Base64. Most local failures come back as a 404 response with an empty body instead of an error;
 * the exception is an IO failure while reading a file, which throws NetworkError. Loaders are kept
 * in a host-keyed map that performRequest reads on every x-thumbnail request.
 */
package app.playlist.volley;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CustomNetwork extends BasicNetwork {
    private static final String TAG = CustomNetwork.class.getSimpleName();
    /**
     * Shared body and headers for every not-found response built here.
     */
    private static byte[] EMPTY_DATA = new byte[0];
    private static Map<String, String> EMPTY_HEADERS = Collections.emptyMap();

    /**
     * Keyed by URI host; register and unregister return the loader that was previously stored for
     * that host, or null.
     */
    private Map<String, ThumbnailLoader> thumbnailLoaders = new HashMap<String, ThumbnailLoader>();

    public CustomNetwork(HttpStack httpStack) {
        super(httpStack);
    }

    public CustomNetwork(HttpStack httpStack, ByteArrayPool pool) {
        super(httpStack, pool);
    }

    public ThumbnailLoader registerThumbnailLoader(String host, ThumbnailLoader loader) {
        return thumbnailLoaders.put(host, loader);
    }

    public ThumbnailLoader unregisterThumbnailLoader(String host) {
        return thumbnailLoaders.remove(host);
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        // The scheme comparison is exact and case-sensitive, and a URL with no scheme goes to the
        // HTTP stack.
        Uri uri = Uri.parse(request.getUrl());
        if (null != uri) {
            if ("file".equals(uri.getScheme())) {
                return performFileRequest(uri);
            } else if ("x-thumbnail".equals(uri.getScheme())) {
                return performXThumbnailRequest(request, uri);
            }
        }
        return super.performRequest(request);
    }

    /**
     * A missing file gives a 404 response rather than an exception; an existing file is read whole
     * into memory and returned as a default success response with no headers.
     */
    private NetworkResponse performFileRequest(Uri uri) throws VolleyError {
        File file = new File(uri.getPath());
        NetworkResponse response;
        if (file.exists()) {
            byte[] data = readBytes(file);
            response = new NetworkResponse(data);
        } else {
            response = notFoundResponse();
        }
        return response;
    }

    private byte[] readBytes(File file) throws VolleyError {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                final byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, so the loop copies chunks of up to 1024 bytes
                // until then.
                while ((len = in.read(buf, 0, buf.length)) >= 0) {
                    out.write(buf, 0, len);
                }
                return out.toByteArray();
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException e) {
            // Wrapping the IOException lets Volley deliver the failure as a request error.
            throw new NetworkError(e);
        }
    }

    private NetworkResponse notFoundResponse() {
        return new NetworkResponse(HttpURLConnection.HTTP_NOT_FOUND, EMPTY_DATA, EMPTY_HEADERS, false);
    }

    private NetworkResponse performXThumbnailRequest(Request<?> request, Uri uri) {
        String authority = uri.getHost();
        ThumbnailLoader loader = thumbnailLoaders.get(authority);
        return (null != loader
                ? performXThumbnailLoader(request, uri, loader)
                : ("localhost.video".equals(authority)
                ? performXThumbnailDelegateRequest(request, uri)
                : performXThumbnailBase64Request(request, uri))
        );
    }

    /**
     * A cancelled request gets a 404 at once; a loader that throws or returns null also gives a
     * 404, so loader failures never reach Volley as errors.
     */
    private NetworkResponse performXThumbnailLoader(Request<?> request, Uri uri, ThumbnailLoader loader) {
        NetworkResponse response;
        if (request.isCanceled()) {
            response = notFoundResponse();
        } else {
            response = null;
            try {
                response = loader.loadThumbnailBitmapData(uri);
            } catch (Exception ex) {
            }
            if (null == response) {
                response = notFoundResponse();
            }
        }
        return response;
    }

    private NetworkResponse performXThumbnailDelegateRequest(Request<?> request, Uri uri) {
        NetworkResponse response;
        if (request.isCanceled()) {
            response = notFoundResponse();
        } else {
            // Cancellation is checked again after this extraction, so a request cancelled while
            // the frame was made is not PNG-encoded. PNG is lossless, so the quality argument of 0
            // has no effect.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
            if (null == bitmap) {
                response = notFoundResponse();
            } else if (request.isCanceled()) {
                response = notFoundResponse();
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 0, out)) {
                    response = notFoundResponse();
                } else {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("content-type", "image/png");
                    response = new NetworkResponse(out.toByteArray(), headers);
                }
            }
        }
        return response;
    }

    private NetworkResponse performXThumbnailBase64Request(Request<?> request, Uri uri) {
        // The image bytes travel inside the URL itself as the last path segment, and the response
        // is labelled image/png whatever the bytes contain.
        String encoded = uri.getLastPathSegment();
        NetworkResponse response;
        if (null == encoded) {
            response = notFoundResponse();
        } else {
            byte[] data = Base64.decode(encoded, Base64.URL_SAFE);
            if (null == data) {
                response = notFoundResponse();
            } else {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("content-type", "image/png");
                response = new NetworkResponse(data, headers);
            }
        }
        return response;
    }

    /**
     * An implementation returns a full response, or null when it has nothing; both null and a
     * thrown exception become a 404.
     */
    public interface ThumbnailLoader {
        public NetworkResponse loadThumbnailBitmapData(Uri uri);
    }
}
