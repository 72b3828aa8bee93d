/*
 * Common form of a stream URL search: start it, and cancel it where isCancelable returns true.
 */
package com.a4.multiclip.streamingsupport;

public interface StreamUrlFinder {
	public void start();
	public boolean isCancelable();
	public void cancel();
}
