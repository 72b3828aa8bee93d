/*
 * Encodes bitmaps to byte arrays and draws a source bitmap into a new or reused bitmap under one
 * of three scaling modes. The createScaledBitmap helpers go through a builder that takes an
 * optional pixel config and Paint. generate() then works out the output size and the rectangle to
 * draw into, and allocates the output with the chosen config unless a bitmap to reuse is supplied.
 */
package com.common.android.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    public static byte[] bitmapToByteArray(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Returns null when the bitmap cannot be compressed, rather than an empty array.
        if (!bitmap.compress(format, quality, stream)) {
            return null;
        }
        return stream.toByteArray();
    }

    /**
     * Fill stretches the source to exactly the maximum size, ignoring aspect ratio. AspectFill
     * covers the whole maximum box and crops what overflows. AspectFit shrinks the output itself
     * so the whole source fits, keeping aspect ratio.
     */
    public enum ScalingMode {
        Fill, AspectFill, AspectFit,
    }

    /**
     * Generate a new bitmap with scaling
     * @return the output bitmap
     */
    public static Bitmap createScaledBitmap(Bitmap src, int maxWidth, int maxHeight, ScalingMode scalingMode) {
        // Defaults to ARGB_8888 pixels when no config is given.
        return createScaledBitmap(src, maxWidth, maxHeight, scalingMode, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap createScaledBitmap(Bitmap src, int maxWidth, int maxHeight, ScalingMode scalingMode, Bitmap.Config config) {
        return scaledBitmapGenerator(src, maxWidth, maxHeight, scalingMode).bitmapConfig(config).generate();
    }

    /**
     * Use this if you want more control
     */
    public static ScaledBitmapGenerator scaledBitmapGenerator(Bitmap src, int maxWidth, int maxHeight, ScalingMode scalingMode) {
        return new ScaledBitmapGeneratorImpl(src, maxWidth, maxHeight, scalingMode);
    }

    public interface ScaledBitmapGenerator {
        ScaledBitmapGenerator bitmapConfig(Bitmap.Config bitmapConfig);
        ScaledBitmapGenerator paint(Paint paint);
        Bitmap generate();
        Bitmap generate(Bitmap reuse);
    }

    private static class ScaledBitmapGeneratorImpl implements ScaledBitmapGenerator {
        // Required parameters
        private Bitmap inputBitmap;
        private int maxWidth;
        private int maxHeight;
        private ScalingMode scalingMode;
        // Optional parameters
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private Paint paint;

        private ScaledBitmapGeneratorImpl() {
        }

        public ScaledBitmapGeneratorImpl(Bitmap src, int maxWidth, int maxHeight, ScalingMode scalingMode) {
            inputBitmap = src;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.scalingMode = scalingMode;
        }

        @Override
        public ScaledBitmapGenerator bitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        @Override
        public ScaledBitmapGenerator paint(Paint paint) {
            this.paint = paint;
            return this;
        }

        @Override
        public Bitmap generate() {
            return generate(null);
        }

        @Override
        public Bitmap generate(Bitmap reuse) {
            int newWidth = 0, newHeight = 0;
            RectF destRect = null;
            switch (scalingMode) {
                case Fill:
                    newWidth = maxWidth;
                    newHeight = maxHeight;
                    break;
                case AspectFill: {
                    int oldWidth = inputBitmap.getWidth();
                    int oldHeight = inputBitmap.getHeight();
                    newWidth = maxWidth;
                    newHeight = maxHeight;
                    // The larger scale ensures both sides cover the box. For a 200x100 source into
                    // 100x100, the scale is max(0.5, 1.0) = 1.0, giving a 200x100 rectangle.
                    // Centring offsets it by -50 horizontally, so it spans -50..150, and 50 pixels
                    // are clipped on each side.
                    float oldToNew = Math.max((float) newWidth / oldWidth, (float) newHeight / oldHeight);
                    destRect = new RectF();
                    destRect.left = 0;
                    destRect.top = 0;
                    destRect.right = oldToNew * oldWidth;
                    destRect.bottom = oldToNew * oldHeight;
                    destRect.offset((newWidth - destRect.width()) / 2, (newHeight - destRect.height()) / 2);
                    break;
                }
                case AspectFit: {
                    int oldWidth = inputBitmap.getWidth();
                    int oldHeight = inputBitmap.getHeight();
                    // The smaller scale keeps both sides inside the box. For a 200x100 source into
                    // 100x100, the scale is min(0.5, 1.0) = 0.5, giving a 100x50 output. The int
                    // cast rounds sizes down. A very thin source can reach 0, which createBitmap
                    // rejects.
                    float oldToNew = Math.min((float) maxWidth / oldWidth, (float) maxHeight / oldHeight);
                    newWidth = (int) (oldWidth * oldToNew);
                    newHeight = (int) (oldHeight * oldToNew);
                    break;
                }
                default:
                    // Reached only for a mode not handled above.
                    return null;
            }
            // A reused bitmap keeps its own size. For Fill and AspectFit, the destination below
            // spans the whole canvas, so the source is stretched to that size. AspectFill still
            // uses the rectangle computed from the maximum size.
            Bitmap outputBitmap = reuse;
            if (outputBitmap == null) {
                outputBitmap = Bitmap.createBitmap(newWidth, newHeight, bitmapConfig);
            }
            Canvas canvas = new Canvas(outputBitmap);
            if (destRect == null) {
                destRect = new RectF();
                destRect.left = 0;
                destRect.top = 0;
                destRect.right = canvas.getWidth();
                destRect.bottom = canvas.getHeight();
            }
            // The null source rectangle draws the entire input.
            canvas.drawBitmap(inputBitmap, null, destRect, paint);
            return outputBitmap;
        }
    }
}
