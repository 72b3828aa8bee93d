/*
 * Adapts a blocking finder into a one-shot AsyncFinder by running it on an AsyncTask. find()
 * creates a task and hands it, with the wrapper, to FileFinder's executeAsyncTask. The task's
 * doInBackground calls the blocking finder with a checker tied to the task's own cancelled state,
 * so long searches can stop early. The result then goes to the caller's callback on the main
 * thread. Cancelling before find() prevents the search from ever starting, and the callback is
 * then never called.
 */
package com.common.android.filefinder.legacyhandlerutil;

import android.os.AsyncTask;

import com.common.android.filefinder.AsyncFinder;
import com.common.android.filefinder.FileFinder;
import com.common.android.filefinder.FindResult;
import com.common.android.filefinder.FindResultCallback;

public class AsyncFinderTransform {

    public static AsyncFinder transformToAsyncFinder(AsynchronizableFinder finder, FindResultCallback callback) {
        return new AsyncFinderImpl(finder, callback);
    }

    public interface CancellChecker {
        boolean isCancelled();
    }

    public interface AsynchronizableFinder {
        FindResult provideFindResult(CancellChecker cancellChecker);
    }

    /**
     * Holds the blocking finder and the caller's callback. task is set only while a search is
     * running.
     */
    private static class AsyncFinderImpl implements AsyncFinder {
        boolean cancelled;
        boolean started;
        AsyncFinderTask task;
        AsynchronizableFinder finder;
        FindResultCallback callback;

        private AsyncFinderImpl() {
        }

        AsyncFinderImpl(AsynchronizableFinder finder, FindResultCallback callback) {
            this.finder = finder;
            this.callback = callback;
        }

        FindResult provideFindResult(CancellChecker cancellChecker) {
            return finder.provideFindResult(cancellChecker);
        }

        void onResultReceived(FindResult result) {
            // Clearing task makes any later cancel() return false, since the result has already
            // been delivered.
            task = null;
            callback.onReceiveResult(result);
        }

        @Override
        public void find() {
            if (started) {
                throw new IllegalStateException("cannot run more than once");
            }
            // When cancelled before starting, find() does nothing and started stays false.
            if (!cancelled) {
                started = true;
                task = new AsyncFinderTask();
                FileFinder.getInstance().executeAsyncTask(task, this);
            }
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            if (!started) {
                return true;
            }
            // If task is running, cancel(true) also interrupts the background thread. If the
            // result was already delivered, task is null and the call reports false.
            return (task == null) ? false : task.cancel(true);
        }
    }

    private static class AsyncFinderTask extends AsyncTask<AsyncFinderImpl, Void, FindResult> {
        private AsyncFinderImpl finderWrapper;

        @Override
        protected FindResult doInBackground(AsyncFinderImpl... params) {
            // The blocking finder polls this checker to notice cancellation.
            CancellChecker cancellChecker = new CancellChecker() {
                @Override
                public boolean isCancelled() {
                    return AsyncFinderTask.this.isCancelled();
                }
            };
            // The wrapper arrives as the first task parameter, as passed by find().
            finderWrapper = params[0];
            return finderWrapper.provideFindResult(cancellChecker);
        }

        @Override
        protected void onPostExecute(FindResult findResult) {
            // AsyncTask calls this only for a task that was not cancelled, so a cancelled search
            // never reaches the callback.
            finderWrapper.onResultReceived(findResult);
        }
    }
}
