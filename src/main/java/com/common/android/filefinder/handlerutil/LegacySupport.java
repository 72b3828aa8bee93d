/*
 * Blocks a background thread until a handler's finder delivers one result. The finder's callback
 * stores the result in a holder and releases a one-count latch. find() is posted to the main
 * looper, and the calling thread waits on the latch. Calling from the main thread is refused,
 * because the waiting main thread would never run the posted find().
 */
package com.common.android.filefinder.handlerutil;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.common.android.filefinder.AsyncFinder;
import com.common.android.filefinder.FileFinder;
import com.common.android.filefinder.FindOptions;
import com.common.android.filefinder.FindResult;
import com.common.android.filefinder.FindResultCallback;

import java.util.concurrent.CountDownLatch;

public class LegacySupport {
    public static FindResult findMovieFile(FileFinder.Handler hander, Uri uri, FindOptions options) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("this blocking method should not be invoked in the UI thread");
        }
        final CountDownLatch signal = new CountDownLatch(1);
        final ResultHolder resultHolder = new ResultHolder();
        final AsyncFinder finder = hander.newAsyncFinder(uri, options, new FindResultCallback() {
            @Override
            public void onReceiveResult(FindResult r) {
                resultHolder.result = r;
                signal.countDown();
            }
        });
        // find() runs on the main thread, whatever thread called this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finder.find();
            }
        });
        try {
            // If the wait is interrupted, whatever the holder has is returned, which is null when
            // no result has arrived yet.
            signal.await();
        } catch (InterruptedException e) {
        }
        return resultHolder.result;
    }

    private static class ResultHolder {
        FindResult result;
    }
}
