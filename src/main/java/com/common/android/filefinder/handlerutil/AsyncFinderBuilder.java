/*
 * Turns a result callback and a runner into a one-shot AsyncFinder whose actual work the runner
 * supplies. find() marks the finder started and passes the finder itself to the runner as its
 * context. Every result the runner sends through getResultCallback() therefore passes the finder's
 * cancellation check before reaching the caller. The runner may register a Cancellable, which
 * cancel() then asks to stop the work.
 */
package com.common.android.filefinder.handlerutil;

import com.common.android.filefinder.AsyncFinder;
import com.common.android.filefinder.FindResult;
import com.common.android.filefinder.FindResultCallback;

public class AsyncFinderBuilder {
    public static AsyncFinder createFinder(FindResultCallback r, AsyncFinderRunnable runner) {
        return new AsyncFinderImpl(r, runner);
    }

    static class AsyncFinderImpl implements AsyncFinder, AsyncFinderContext, FindResultCallback {
        private AsyncFinderRunnable runner;
        private FindResultCallback resultCallback;
        private Cancellable cancellable;
        private boolean isCancelled;
        private boolean started;

        private AsyncFinderImpl() {
        }

        AsyncFinderImpl(FindResultCallback r, AsyncFinderRunnable runner) {
            resultCallback = r;
            this.runner = runner;
        }

        @Override
        public void find() {
            if (started) {
                throw new IllegalStateException("cannot run more than once");
            }
            started = true;
            runner.run(this);
        }

        @Override
        public boolean cancel() {
            // Once cancelled, further calls just return true. With no Cancellable registered, only
            // the flag is set. Otherwise the flag takes the Cancellable's answer, so a false
            // leaves the finder uncancelled and a later call tries again.
            if (!isCancelled()) {
                if (cancellable == null) {
                    isCancelled = true;
                } else {
                    isCancelled = cancellable.cancel();
                }
            }
            return isCancelled;
        }

        @Override
        public FindResultCallback getResultCallback() {
            // The runner gets this wrapper rather than the caller's callback, so results pass
            // through the cancellation check below.
            return this;
        }

        @Override
        public void onReceiveResult(FindResult r) {
            if (!isCancelled()) {
                resultCallback.onReceiveResult(r);
            }
        }

        @Override
        public boolean isCancelled() {
            return isCancelled;
        }

        @Override
        public void setCancellable(Cancellable c) {
            cancellable = c;
        }
    }
}
