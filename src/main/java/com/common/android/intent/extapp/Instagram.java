/*
 * Helps share an image to the Instagram app. It fits a bitmap into a square, builds a send intent
 * for a saved image file, and checks by package lookup that the app is installed.
 */
package com.common.android.intent.extapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;

public class Instagram implements ExtAppInterface {
    private static final String PACKAGE_NAME = "com.instagram.android";

    private static Instagram sharedInstance = new Instagram();

    static public Instagram getInstance() {
        return sharedInstance;
    }

    // Letterboxes non-square or small bitmaps into a square canvas of 612 to 1024 pixels on a black background.
    public Bitmap suitableSizedBitmap(Bitmap srcBitmap) {
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        // Example: 2000 x 1000 gives targetWidth max(612, min(1024, 2000)) = 1024 and scale
        // min(0.512, 1.024) = 0.512, so a 1024 x 512 image is offset 256 down; a 300 x 300 source
        // is square but small, so it is scaled by 2.04 to fill 612 x 612.
        if (srcWidth != srcHeight || srcWidth < 612) {
            int targetWidth = Math.max(612, Math.min(1024, Math.max(srcWidth, srcHeight)));
            float xscale = (float)targetWidth / srcWidth;
            float yscale = (float)targetWidth / srcHeight;

            float scale = Math.min(xscale, yscale);
            Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetWidth, Bitmap.Config.ARGB_8888);
            RectF dstRect = new RectF(0, 0, srcWidth * scale, srcHeight * scale);
            dstRect.offset((targetWidth - dstRect.width()) / 2, (targetWidth - dstRect.height()) / 2);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(srcBitmap, null, dstRect, null);
            return bitmap;
        }

        // A square source of 612 or more, even one above 1024, comes back as the same object
        // unchanged.
        return srcBitmap;
    }

    public boolean isApplicationInstalled(Context context) {
        try {
            // Asks the package manager directly instead of resolving an intent; the lookup throws
            // NameNotFoundException when the package is absent.
            context.getPackageManager().getApplicationInfo(PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }
    public Intent newIntentToSendImage(Context context, File bitmapFile) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // Only the file's path is sent, as a file URI, so the image must already be saved there.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bitmapFile));
        intent.setPackage(PACKAGE_NAME);
        return intent;
    }
}
