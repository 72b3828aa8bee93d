/*
 * Runs an AsyncTask on the given executor on Honeycomb or later when an executor is supplied, and
 * otherwise falls back to plain execute.
 */
package com.common.android.util;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

public class AsyncTaskUtil {

	public static <A> AsyncTask<A, ?, ?> execute(Executor executor, AsyncTask<A, ?, ?> task, A... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && executor != null)
		{
			return task.executeOnExecutor(executor, params);
		}
		else
		{
			return task.execute(params);
		}
	}

}
