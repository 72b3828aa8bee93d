/*
 * Deletes slideshow images whose refcount is 0: first their rows in SlideShowContentProvider, then
 * their files in the storage directory. One shared instance guards each collection run with a
 * flag-based monitor lock. The importer takes the same lock through lock and unlock, so moving a
 * file into place and running a collection never overlap. requestGC runs a collection on a new
 * thread, while run blocks the caller until the lock is free.
 */
package com.a4.multiclip.slideshow;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.slideshow.SlideShowContentProvider;

import java.io.File;
import java.util.Arrays;

/**
 * Image garbage collector.
 * <p>
 * The method call is thread safe.
 */
public class ImageGC {
    
    /**
     * Created eagerly with the class, so all callers share one lock.
     */
    private static ImageGC sharedInstance = new ImageGC();
    
    public static ImageGC sharedInstance() {
        return sharedInstance;
    }
    
    /**
     * Public switch for the Log.d output in log; it is on by default.
     */
    public boolean debugLogEnabled = true;
    
    /**
     * True while a collection or an importer holds the lock; read and written only while
     * synchronized on this instance.
     */
    private boolean locked;
    
    private ImageGC() {
    }
    
    /**
     * Fire-and-forget: starts a new thread per call, and the boolean result of run is discarded.
     */
    public void requestGC(Context context) {
        runInBackground(context.getApplicationContext());
    }
    
    private void runInBackground(final Context ctx) {
        Thread thread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                ImageGC.this.run(ctx);
            }
        });
        thread.start();
    }
    
    public boolean run(Context ctx) {
        return run(ctx, ImageFileImporter.getDefaultStorageDirectory(ctx));
    }
    
    /**
     * run.
     * <p>
     * delete all images with {@link app.slideshow.SlideShowContentProvider.Image SlideShowContentProvider.Image}.refcount=0
     * 
     * @param storageDirectory
     *            image directory path
     * @return true if successful
     */
    public boolean run(Context ctx, File storageDirectory) {
        
        // Waits while another holder has the lock; false is returned only if the thread is
        // interrupted while waiting, and then no collection runs.
        if (!aquireLock()) {
            return false;
        }
        
        try {
            _run(ctx, storageDirectory);
        } finally {
            releaseLock();
        }
        
        return true;
    }
    
    /**
     * lock
     */
    public void lock() {
        // Blocks until the lock is free and discards aquireLock's result; callers pair it with
        // unlock in a finally block, as the importer does.
        aquireLock();
    }
    
    /**
     * unlock
     */
    public void unlock() {
        releaseLock();
    }
    
    /**
     * Not reentrant: a thread that already holds the lock and calls this again waits forever. The
     * flag is re-checked after every wakeup because another waiter may have taken the lock first.
     */
    private boolean aquireLock() {
        
        synchronized (this) {
            
            for (;;) {
                
                if (!locked) {
                    break;
                }
                
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            
            this.locked = true;
            
            return true;
        }
    }
    
    private void releaseLock() {
        synchronized (this) {
            locked = false;
            // notify wakes one waiter, which is enough because only one can take the lock.
            this.notify();
        }
    }
    
    /**
     * Collects the ids and filenames of refcount=0 rows, deletes the rows in a single call, then
     * deletes the files. For ids 4, 7 and 9 the selection becomes "_id IN (?,?,?)" with arguments
     * {"4","7","9"}.
     */
    private void _run(Context ctx, File storageDirectory) {
        
        log("run gc");
        
        ContentResolver cr = ctx.getContentResolver();
        
        Uri uri = SlideShowContentProvider.getContentUri(ctx, SlideShowContentProvider.Image.class);
        
        String[] projection = {
                "_id",
                "filename",
        };
        
        String selection = "refcount=0";
        
        String[] selectionArgs = null;
        
        String sortOrder = null;
        
        Cursor c = cr.query(uri, projection, selection, selectionArgs,
                sortOrder);
        
        int n = c.getCount();
        
        if (n == 0) {
            c.close();
            log("finish gc: no garbage");
            return;
        }
        
        String[] filenames = new String[n];
        
        String[] placeholders = new String[n];
        
        selectionArgs = new String[n];
        
        Arrays.fill(placeholders, "?");
        
        int i = 0;
        // The loop is bounded by the row count n taken from the cursor, and reads column 0-based
        // indices by name each time.
        for (c.moveToFirst(); i < selectionArgs.length; c.moveToNext(), ++i) {
            selectionArgs[i] = String.valueOf(c.getLong(c
                    .getColumnIndexOrThrow("_id")));
            filenames[i] = c.getString(c
                    .getColumnIndexOrThrow("filename"));
        }
        
        c.close();
        
        log("will remove " + TextUtils.join(", ", selectionArgs));
        
        selection = "_id IN ("
                + TextUtils.join(",", placeholders)
                + ")";
        
        // If the provider reports no deleted rows, no file is touched.
        if (cr.delete(uri, selection, selectionArgs) <= 0) {
            log("abort gc");
            return;
        }
        
        for (String filename : filenames) {
            // Rows with a null filename have no file to remove.
            if (filename == null) {
                continue;
            }
            boolean success = new File(storageDirectory, filename).delete();
            log("remove " + filename + " -> " + success);
        }
        
        log("finish gc: removed " + n + " garbage images");
    }
    
    private void log(String text) {
        if (debugLogEnabled) {
            Log.d(ImageGC.class.getSimpleName(), text);
        }
    }
}
