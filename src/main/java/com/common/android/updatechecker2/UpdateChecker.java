/*
 * Declares an update check job, made of a context, a delegate that receives results, and two run
 * entry points that take request options with or without an Executor. Cancel reports its outcome
 * as a boolean.
 */
package com.common.android.updatechecker2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

public interface UpdateChecker {

	/** no error */
	public static final int ERROR_NONE = 0;

	/** miscellaneous error **/
	public static final int ERROR_MISC = 1;

	/** job was canceled **/
	public static final int ERROR_CANCELLED = 2;

	/** unexpected response **/
	public static final int ERROR_UNEXPECTED_RESPONSE = 3;

	@NonNull
	public Context getContext();

	public void setDelegate(UpdateCheckerDelegate delegate);

	public UpdateCheckerDelegate getDelegate();

	public void run(@NonNull UpdateCheckerRequestOptions options);

	/**
	 * The executor parameter is marked nullable, so callers may pass null.
	 */
	public void run(@Nullable Executor executor, @NonNull UpdateCheckerRequestOptions options);

	public boolean cancel();
}
