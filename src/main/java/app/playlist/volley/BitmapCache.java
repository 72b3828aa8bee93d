/*
 * Sizes and keys the in-memory bitmap cache that an ImageLoader asks before it loads an image.
 */
package app.playlist.volley;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache of an ImageLoader, keyed by Volley's cache key and capped at an eighth of
 * the heap.
 */
public class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapCache() {
        // The cap is in bytes, which matches sizeOf; for example, a 256 MB heap limit gives a 32
        // MB cache.
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Each entry is weighed by its pixel bytes rather than counted as 1, so the LRU evicts by
        // memory used.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
