/*
 * Builds a Volley request queue whose disk cache lives in a "volley" folder under the app cache
 * directory, with CustomNetwork as its network layer. Before the queue starts, three x-thumbnail
 * hosts are registered: two serve MediaStore image thumbnails at micro and mini size, keyed by
 * image id, and one serves thumbnail blobs from the slideshow content provider, keyed by image_id.
 * Each loader reads the first URI path segment as its key and returns the image bytes or a 404
 * when nothing is found. createImageLoader pairs a newly created, already started queue with a
 * BitmapCache.
 */
package app.playlist.volley;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.provider.MediaStore;

import app.slideshow.SlideShowContentProvider;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.common.android.MiscUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;

public class VolleyUtil {
    /**
     * Name of the cache subfolder inside the app's cache directory.
     */
    private static final String DEFAULT_CACHE_DIR = "volley";

    public static RequestQueue createRequestQueue(Context context, HttpStack stack, int maxCacheSizeInBytes) {
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

        // Used only when the package lookup fails; otherwise it becomes "packageName/versionCode",
        // for example "pkg/12". Only the HttpClientStack branch uses it.
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (null == stack) {
            // API level 9 is where the code switches from the Apache client stack to HurlStack.
            if (Build.VERSION.SDK_INT >= 9) {
                stack = new HurlStack();
            } else {
                // Older platforms use the Apache HTTP client stack.
                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }

        CustomNetwork network = new CustomNetwork(stack);
        // Loaders are registered before the queue is built and started, so the map is complete
        // before any dispatcher thread reads it.
        registerThumbnailLoaders(context, network);

        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, maxCacheSizeInBytes), network);
        // start() launches the queue's dispatcher threads, so the returned queue is already
        // running.
        queue.start();

        return queue;
    }

    public static RequestQueue createRequestQueue(Context context, int maxCacheSizeInBytes) {
        return createRequestQueue(context, null, maxCacheSizeInBytes);
    }

    /**
     * Each call builds and starts a separate queue over the same cache folder.
     */
    public static ImageLoader createImageLoader(Context context, int maxCacheSizeInBytes) {
        return new ImageLoader(createRequestQueue(context, maxCacheSizeInBytes), new BitmapCache());
    }

    private static void registerThumbnailLoaders(Context context, CustomNetwork network) {
        ContentResolver cr = context.getContentResolver();
        network.registerThumbnailLoader("mediastore.image.micro", createImageThumbanilLoader(cr, MediaStore.Images.Thumbnails.MICRO_KIND));
        network.registerThumbnailLoader("mediastore.image.mini", createImageThumbanilLoader(cr, MediaStore.Images.Thumbnails.MINI_KIND));
        network.registerThumbnailLoader("slideshow.image", createSlideshowThumbailLoader(context));
    }

    private static CustomNetwork.ThumbnailLoader createImageThumbanilLoader(final ContentResolver cr, final int miniKind) {
        return new CustomNetwork.ThumbnailLoader() {
            @Override
            public NetworkResponse loadThumbnailBitmapData(Uri uri) {
                List<String> pathComponents = uri.getPathSegments();
                // The first path segment must be a decimal image id; a non-numeric segment throws
                // NumberFormatException, which CustomNetwork turns into a 404.
                long id = Long.parseLong(pathComponents.get(0));

                String[] projection = new String[]{
                        MediaStore.Images.Thumbnails.DATA,
                };
                // Asks for the stored thumbnail row of that image; its DATA column holds the path
                // of the thumbnail file.
                Cursor c = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr,
                        id,
                        miniKind,
                        projection);

                byte[] bitmapData = null;
                try {
                    // An existing thumbnail row names the file that holds the image, which is
                    // read. Otherwise MediaStore produces the thumbnail, which is then PNG-encoded.
                    if (c.getCount() > 0) {
                        // cached
                        if (c.moveToFirst()) {
                            File thumbnailFile = new File(c.getString(c.getColumnIndex(projection[0])));
                            bitmapData = MiscUtil.bytesWithContentsOfUri(Uri.fromFile(thumbnailFile), Long.MAX_VALUE, cr);
                        }
                    } else {
                        // not cached
                        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr,
                                id,
                                miniKind,
                                null);
                        if (null != bitmap) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, out)) {
                                bitmapData = out.toByteArray();
                            }
                        }
                    }
                } finally {
                    // The cursor is closed on every path, including when reading the file throws.
                    if (null != c) {
                        c.close();
                    }
                }
                return createNetworkResponseWithBitmapBlob(bitmapData);
            }
        };
    }

    private static CustomNetwork.ThumbnailLoader createSlideshowThumbailLoader(Context ctx) {
        // The content URI is looked up once, when the loader is created, and reused for every
        // request.
        final Uri contentUri = SlideShowContentProvider.getContentUri(ctx, SlideShowContentProvider.Thumbnail.class);
        final ContentResolver cr = ctx.getContentResolver();
        return new CustomNetwork.ThumbnailLoader() {
            @Override
            public NetworkResponse loadThumbnailBitmapData(Uri uri) {
                List<String> pathComponents = uri.getPathSegments();
                String[] projection = new String[]{
                        "image_blob",
                };
                String selection = "image_id=?";
                String[] selectionArgs = new String[]{
                        pathComponents.get(0),
                };
                String sortOrder = null;
                Cursor c = cr.query(contentUri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);

                byte[] bitmapData = null;
                try {
                    if (c.getCount() > 0) {
                        if (c.moveToFirst()) {
                            bitmapData = c.getBlob(0); // image_blob
                        }
                    }
                } finally {
                    if (null != c) {
                        c.close();
                    }
                }
                return createNetworkResponseWithBitmapBlob(bitmapData);
            }
        };
    }

    /**
     * A null blob gives a 404 with null body and headers; otherwise a default success response
     * with no headers, so no content type is set.
     */
    private static NetworkResponse createNetworkResponseWithBitmapBlob(byte[] blob) {
        return null == blob
                ? new NetworkResponse(HttpURLConnection.HTTP_NOT_FOUND, null, null, false)
                : new NetworkResponse(blob);
    }
}
