/*
 * Background search handle: find starts the search and cancel requests that it stop.
 */
package com.common.android.filefinder;

public interface AsyncFinder {
    void find();
    boolean cancel();
}
