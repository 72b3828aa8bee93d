/*
 * Forwards to execute in com.common.android.util.AsyncTaskUtil with the same executor, task and
 * params, and returns its result.
 */
package com.common.android;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public class AsyncTaskUtil {
	/**
	 * バージョンによって挙動のことなるAsyncTaskの安全な実行。
	 */
	public static <A> AsyncTask<A, ?, ?> execute(Executor executor, AsyncTask<A, ?, ?> task, A... params) {
		return com.common.android.util.AsyncTaskUtil.execute(executor, task, params);
		}
}
