/*
 * Displays one image file whose absolute path is kept in the fragment arguments. onCreateView
 * inflates the layout and starts an AsyncTask that decodes the file off the main thread, shrinking
 * it by powers of two until it fits within 1024 by 1024 pixels. The bitmap is set on the ImageView
 * on the main thread, and the loading indicator is hidden once a bitmap arrives.
 */
package com.a4.multiclip.slideshow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.R;

import com.common.android.AsyncTaskUtil;

import java.io.File;
import java.io.IOException;

/**
 * A fragment that displays an image.
 */
public class SlideShowPageFragment extends Fragment {

  private static final String TAG = "SlideShowPageFragment";

  private static final String ARG_IMAGE_PATH = "imagePath";

  private ImageView imageView;

  private View wheelView;

  public static SlideShowPageFragment newInstance(String path) {
    return newInstance(new File(path));
  }

  public static SlideShowPageFragment newInstance(File image) {
    final Bundle args = new Bundle();
    // Only the absolute path is stored; loadImage rebuilds the File from it.
    args.putString(ARG_IMAGE_PATH, image.getAbsolutePath());

    final SlideShowPageFragment fragment = new SlideShowPageFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The last two arguments ensure LayoutParams are inflated
    // properly.
    View rootView = inflater.inflate(R.layout.slideshow__fragment_page, container, false);

    imageView = (ImageView) rootView.findViewById(R.id.imageView);
    wheelView = rootView.findViewById(R.id.loading_indicator);


    // Decoding starts only after imageView and wheelView are assigned, so both exist when the
    // result arrives.
    loadImage();
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  private void loadImage() {
    Bundle bundle = getArguments();
    final String imagePath = bundle.getString(ARG_IMAGE_PATH);
    loadImage(new File(imagePath));
  }

  private void loadImage(File imagePath) {
    AsyncTaskUtil.execute(null, new ImageLoadTask(), new File[]{imagePath});

  }

  private void onBitmapLoaded(Bitmap bitmap) {
    Log.d(TAG, "loaded " + bitmap);
    imageView.setImageBitmap(bitmap);
    // A null bitmap, from an unreadable file or a failed decode, clears the image and leaves the
    // indicator visible.
    if (bitmap != null) {
      wheelView.setVisibility(View.GONE);
    }
  }

  private class ImageLoadTask extends AsyncTask<File, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(File... params) {

      Bitmap bitmap = null;
      try {
        Log.d(TAG, "load " + params[0]);
        bitmap = loadBitmap(params[0].getAbsolutePath());
      } catch (Exception e) {
        // Any exception is logged and becomes a null result, which onBitmapLoaded handles.
        Log.w(TAG, e);
      }

      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      onBitmapLoaded(result);
    }

    private Bitmap loadBitmap(String filename) throws IOException {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      // With inJustDecodeBounds set, only the dimensions are read into options and no pixel memory
      // is allocated.
      BitmapFactory.decodeFile(filename, options);

      int w = options.outWidth;
      int h = options.outHeight;
      // Non-positive dimensions mean the file could not be read as an image.
      if (w <= 0 || h <= 0) {
        return null;
      }

      int maxWidth = 1024;
      int maxHeight = 1024;
      int scale = 1;
      // 上限サイズに収まるまで縮小率を2倍ずつ上げる（最大64）
      while ((w > maxWidth || h > maxHeight) && scale < 64) {
        // Example: 4000x3000 halves to 2000x1500, then to 1000x750, which gives scale 4; scale
        // stops at 64 even if the image still exceeds the bounds.
        scale *= 2;
        w /= 2;
        h /= 2;
      }

      // 実際に呼び出すときのオプション
      final BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
      if (scale > 1) {
        // inSampleSize 4 keeps every fourth pixel in each direction, about 1/16 of the full-size
        // memory.
        scaledOptions.inSampleSize = scale;
      }
      return BitmapFactory.decodeFile(filename, scaledOptions);
    }
  }

}
