/*
 * Work started by a finder, reporting through the given context.
 */
package com.common.android.filefinder.handlerutil;

public interface AsyncFinderRunnable {
    void run(AsyncFinderContext context);
}
