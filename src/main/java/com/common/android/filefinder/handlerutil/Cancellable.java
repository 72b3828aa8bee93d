/*
 * Stops pending work; returns whether the work now counts as cancelled.
 */
package com.common.android.filefinder.handlerutil;

public interface Cancellable {
    boolean cancel();
}
