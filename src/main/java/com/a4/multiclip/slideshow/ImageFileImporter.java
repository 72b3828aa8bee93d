/*
 * Imports an image from a content Uri into a storage directory on a background AsyncTask, then
 * records it with SlideShowContentProviderUtil.createImage. importImage first makes sure the
 * directory and its .nomedia marker exist, then starts an AsyncImporter. Its doInBackground calls
 * copyImageFileToTemporaryPath, identifyImageFile and createThumbnail in that order, and each step
 * fills fields of one shared ImportContext. The file is named by the Base16 SHA-256 digest of its
 * bytes, and it is moved into place while the ImageGC lock is held. A failed step deletes the
 * temporary file and makes -1 the task's result.
 */
package com.a4.multiclip.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.common.android.AsyncTaskUtil;
import com.common.android.graphics.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

public class ImageFileImporter {
    
    /**
     * Opaque handle for an import: createImportable returns an ImportableImpl and importImage
     * casts back to that class, so only handles from createImportable can be passed in.
     */
    public static interface Importable {
    }
    public static interface CompletionHandler {
        /**
         * ref is the value returned by SlideShowContentProviderUtil.createImage, or -1 when any
         * import step fails.
         */
        void onImportComplete(long ref);
    }
    
    private Context context;
    private File storageDirectory;
    
    private ImageFileImporter() {
    }
    
    public ImageFileImporter(Context context) {
        this(context, getDefaultStorageDirectory(context));
    }
    
    /**
     * Resolves to a "slideshow" folder under the app-specific external pictures directory;
     * ImageGC.run(Context) uses this same path, so the collector deletes files where the importer
     * writes them.
     */
    public static File getDefaultStorageDirectory(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "slideshow");
    }
    
    public ImageFileImporter(Context context, File storageDirectory) {
        // Only the application context is kept, so the background task holds no reference to an
        // Activity.
        this.context = context.getApplicationContext();
        this.storageDirectory = storageDirectory;
    }
    
    /**
     * Decodes only the bounds (inJustDecodeBounds), so no pixels are allocated. The decode is
     * registered as the context's cancellable task while it runs and unregistered afterwards. An
     * outWidth of 0 or less means the file could not be read as an image or the decode was
     * cancelled, and the method then returns false.
     */
    private boolean identifyImageFile(final ImportContext ctx, File tmpPath) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        
        ctx.setCancellableTask(new CancellableTask() {
            @Override
            public void cancel() {
                opts.requestCancelDecode();
            }
        });
        
        BitmapFactory.decodeFile(tmpPath.getAbsolutePath(), opts);
        
        ctx.setCancellableTask(null);
        
        boolean success = true;
        
        if (opts.outWidth <= 0) {
            success = false;
        } else {
            ctx.width = opts.outWidth;
            ctx.height = opts.outHeight;
        }
        
        return success;
    }
    
    /**
     * Precondition: identifyImageFile has already set positive width and height, otherwise this
     * throws IllegalStateException.
     */
    private boolean createThumbnail(final ImportContext ctx, File tmpPath) {
        
        boolean success = false;
        
        if(ctx.width <=0 || ctx.height<=0){
            throw new IllegalStateException("width/heght must be >0");
        }
        
        final int thumbnailWidth = 144;
        final int thumbnailHeight = 144;
        
        // Both limits are 144, so an image with either side above 144 is subsampled and then
        // scaled.
        final boolean resize = ctx.width > thumbnailHeight
                || ctx.height > thumbnailHeight;
        
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        
        if (resize) {
            // For 1000x800 the scale is 4, so the decode yields about 250x200 before the final
            // scale to 144x144.
            final int scale = calculateBestScaleForThumbnail(ctx.width,
                    ctx.height, thumbnailWidth, thumbnailHeight);
            opts.inSampleSize = scale;
        }
        
        ctx.setCancellableTask(new CancellableTask() {
            @Override
            public void cancel() {
                opts.requestCancelDecode();
            }
        });
        
        Bitmap bmp = BitmapFactory.decodeFile(tmpPath.getAbsolutePath(), opts);
        
        ctx.setCancellableTask(null);
        
        if (bmp != null) {
            
            if (resize) {
                // The subsampled bitmap still exceeds the target, so it is scaled to exactly
                // 144x144 with the AspectFill mode; a null result fails the thumbnail step.
                bmp = BitmapUtil.createScaledBitmap(bmp, thumbnailWidth,
                        thumbnailHeight, BitmapUtil.ScalingMode.AspectFill);
                if (bmp == null) {
                    return false;
                }
            }
            
            // The thumbnail is stored as JPEG bytes at quality 90; if compression returns null,
            // success stays false.
            byte[] data = BitmapUtil.bitmapToByteArray(bmp,
                    Bitmap.CompressFormat.JPEG, 90);
            
            if (data != null) {
                ctx.thumbnailBlob = data;
                success = true;
            }
        }
        
        return success;
    }
    
    /**
     * calculate best scale
     * <p>
     * See
     * {@link android.graphics.BitmapFactory.Options#inSampleSize BitmapFactory.Options.inSampleSize}
     */
    private int calculateBestScaleForThumbnail(int width, int height,
            int minWidth, int minHeight) {
        
        // Doubles the scale while halving both sides still leaves them at least minWidth and
        // minHeight. For 1000x800 with 144x144: 500x400 gives scale 2, 250x200 gives 4, and 125 is
        // below 144, so 4 is returned. Sides already below the minimum return 1.
        int scale = 1;
        
        for (;;) {
            
            // Caps the result at 65536 whatever the dimensions are.
            if (scale >= 65536) {
                break;
            }
            
            int w = width / 2;
            int h = height / 2;
            
            if (w < minWidth || h < minHeight) {
                break;
            }
            
            width = w;
            height = h;
            scale *= 2;
        }
        
        return scale;
    }
    
    /**
     * Streams the source through a DigestOutputStream, so the copy and the SHA-256 hash are made
     * in a single pass. A copy that stops early (cancelled or read/write error) returns false.
     * Failures when opening the streams or getting the digest are thrown. Identical content always
     * yields the same file name.
     */
    private boolean copyImageFileToTemporaryPath(ImportContext ctx, File tmpPath)
            throws IOException, NoSuchAlgorithmException {
        
        boolean success = false;
        
        InputStream is = null;
        OutputStream os = null;
        DigestOutputStream dos = null;
        try {
            is = context.getContentResolver().openInputStream(ctx.sourceUri);
            
            os = new FileOutputStream(tmpPath);
            
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            
            dos = new DigestOutputStream(os, md);
            
            success = copyContentsOfInputStreamIntoOutputStream(ctx, is, dos);
            
            if (!success) {
                return false;
            }
            
            // The digest is read from md before dos is closed. The finally block closes the
            // streams again, which does nothing to streams that are already closed.
            is.close();
            os.close();
            final byte[] hash = md.digest();
            dos.close();
            
            final String digest = Base16.encode(hash);
            
            final String filename = digest;
            
            final File path = new File(storageDirectory, filename);
            
            // path is only the destination here; the file is still at tmpPath until doInBackground
            // renames it.
            ctx.path = path;
            ctx.relativePath = filename;
            ctx.digest = digest;
            
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
        }
        
        return true;
    }
    
    /**
     * Hook that aborts a single in-progress step; identifyImageFile and createThumbnail use it to
     * cancel their bitmap decodes.
     */
    private static interface CancellableTask {
        void cancel();
    }
    
    private static interface IsCancelled {
        boolean isCancelled();
    }
    
    /**
     * One instance per import, created in doInBackground. The cancellable field is reached from
     * both the background thread and onCancelled, so it is read and written only under this
     * object's monitor.
     */
    private static class ImportContext {
        
        private CancellableTask cancellable;
        
        private IsCancelled isCancelled;
        
        boolean isCancelled() {
            return isCancelled.isCancelled();
        }
        
        void setCancellableTask(CancellableTask cancellableTask) {
            synchronized (this) {
                this.cancellable = cancellableTask;
            }
        }
        
        /**
         * Runs the currently registered cancel action at most once and clears it; nothing happens
         * if no decode is registered.
         */
        void cancel() {
            synchronized (this) {
                if (this.cancellable != null) {
                    this.cancellable.cancel();
                    this.cancellable = null;
                }
            }
        }
        
        Uri sourceUri;
        
        int width;
        int height;
        /**
         * Byte count added up by the copy loop and passed to createImage.
         */
        int filesize;
        File path;
        
        byte[] thumbnailBlob;
        
        String relativePath;
        String digest;
    }
    
    /**
     * Checks for cancellation before each 1024-byte read. It returns true only when end of stream
     * is reached. An IOException is swallowed and turns into false. An empty source returns true
     * with filesize 0.
     */
    private boolean copyContentsOfInputStreamIntoOutputStream(
            ImportContext context, InputStream is, OutputStream os) {
        boolean eof = false;
        
        byte[] buffer = new byte[1024];
        
        for (;;) {
            
            if (context.isCancelled()) {
                break;
            }
            
            try {
                int read = is.read(buffer);
                
                if (read == -1) {
                    eof = true;
                    break;
                }
                
                os.write(buffer, 0, read);
                context.filesize += read;
                
            } catch (IOException e) {
                break;
            }
        }
        
        return eof;
    }
    
    /**
     * Runs the whole import off the main thread; the Long result is the created image ref or -1.
     */
    private class AsyncImporter extends AsyncTask<Void, Void, Long> implements
            IsCancelled {
        
        private Exception exception;
        
        private CompletionHandler completionHandler;
        
        private ImportableImpl importable;
        
        private ImportContext importContext;
        
        AsyncImporter(ImportableImpl importable,
                CompletionHandler completionHandler) {
            this.importable = importable;
            this.completionHandler = completionHandler;
        }
        
        @Override
        protected void onPostExecute(Long ref) {
            // Delivers the result on the main thread; AsyncTask calls onCancelled instead of this
            // method for a cancelled task.
            completionHandler.onImportComplete(ref);
        }
        
        @Override
        protected void onCancelled() {
            // Forwards to ImportContext.cancel, which aborts whatever decode is registered at that
            // moment.
            importContext.cancel();
        }
        
        @Override
        protected Long doInBackground(Void... params) {
            
            final ImportContext ctx = new ImportContext();
            ctx.sourceUri = importable.sourceUri;
            // The task serves as the IsCancelled source, so the copy loop polls
            // AsyncTask.isCancelled().
            ctx.isCancelled = this;
            
            this.importContext = ctx;
            
            File tmpPath = null;
            
            try {
                // The temporary file is created inside storageDirectory, so the later renameTo
                // stays within one directory and filesystem.
                tmpPath = File.createTempFile("tmp", "", storageDirectory);
                
                boolean success = copyImageFileToTemporaryPath(ctx, tmpPath);
                
                if (!success) {
                    tmpPath.delete();
                    
                    return -1L;
                }
                
            } catch (NoSuchAlgorithmException | IOException e) {
                this.exception = e;
                if (tmpPath != null) {
                    tmpPath.delete();
                }
                return -1L;
            }
            
            if (!identifyImageFile(ctx, tmpPath)) {
                tmpPath.delete();
                return -1L;
            }
            
            if (!createThumbnail(ctx, tmpPath)) {
                tmpPath.delete();
                return -1L;
            }
            
            Long imageRef = -1L;
            
            // Moving the file into place and creating its row happen under the ImageGC lock. A GC
            // run, which deletes the files of refcount=0 rows, therefore cannot run between these
            // two steps.
            ImageGC gc = ImageGC.sharedInstance();
            
            gc.lock();
            try {
                if (!tmpPath.renameTo(ctx.path)) {
                    tmpPath.delete();
                    return -1L;
                }
                
                imageRef = SlideShowContentProviderUtil.createImage(context,
                        ctx.relativePath, ctx.digest, ctx.filesize, ctx.width,
                        ctx.height, ctx.thumbnailBlob);
            } finally {
                gc.unlock();
            }
            
            return imageRef;
        }
        
    }
    
    /**
     * Runs on the caller's thread before the task starts; the result of mkdirs is ignored. The
     * .nomedia marker is the Android convention that keeps the media scanner from indexing the
     * folder. If the marker is still missing afterwards, for example because the directory could
     * not be created, this throws IllegalStateException.
     */
    private void ensureStorageExists() {
        
        this.storageDirectory.mkdirs();
        
        File nomediaFile = new File(this.storageDirectory, ".nomedia");
        
        try {
            nomediaFile.createNewFile();
        } catch (IOException e) {
        }
        
        if (!nomediaFile.exists()) {
            throw new IllegalStateException("unable to create .nomedia");
        }
    }
    
    /**
     * Storage is prepared synchronously here; AsyncTaskUtil then runs the task on the given
     * executor, and the handler is called with the result.
     */
    public void importImage(Executor executor, Importable importable,
            CompletionHandler handler) {
        
        ensureStorageExists();
        
        AsyncImporter task = new AsyncImporter((ImportableImpl) importable,
                handler);
        
        AsyncTaskUtil.execute(executor, task);
    }
    
    static class ImportableImpl implements Importable {
        
        Uri sourceUri;
        
    }
    
    /**
     * Wraps the Uri in the handle type that importImage expects.
     */
    public Importable createImportable(Uri sourceUri) {
        ImportableImpl importable = new ImportableImpl();
        importable.sourceUri = sourceUri;
        return importable;
    }
    
}
