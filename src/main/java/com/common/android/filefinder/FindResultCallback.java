/*
 * Receives the FindResult of an asynchronous find, whether it succeeded or failed.
 */
package com.common.android.filefinder;

public interface FindResultCallback {
	void onReceiveResult(FindResult result);
}
