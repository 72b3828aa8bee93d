/*
 * Loads a thumbnail into a Volley NetworkImageView, or clears it when the URL is null or empty.
 */
package app.playlist.util;

import android.text.TextUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class ThumbnailUtil {

  public static void setThumbnailUrl(
                                     ImageLoader mImageLoader,
                                     NetworkImageView mImageView,
                                     String thumbnailUrl) {
    if (TextUtils.isEmpty(thumbnailUrl)) {
        // Passing a null URL first stops any earlier request for this view, so a late response
        // cannot overwrite the cleared image.
        mImageView.setImageUrl(null, mImageLoader);
        setDefaultImage(mImageView);
    } else {
        mImageView.setImageUrl(thumbnailUrl, mImageLoader);
    }
  }

  private static void setDefaultImage(NetworkImageView mImageView) {
      mImageView.setImageBitmap(null);
  }

}
