/*
 * Gives a runner its result sink, the cancellation state and a cancel hook.
 */
package com.common.android.filefinder.handlerutil;

import com.common.android.filefinder.FindResultCallback;

public interface AsyncFinderContext {
    FindResultCallback getResultCallback();
    boolean isCancelled();
    void setCancellable(Cancellable c);
}
