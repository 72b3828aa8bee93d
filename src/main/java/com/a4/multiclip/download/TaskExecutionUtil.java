package com.a4.multiclip.download;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutionUtil {

	private static TaskExecutionUtil sharedInstance = new TaskExecutionUtil();

	public static TaskExecutionUtil getInstance() {
		return sharedInstance;
	}

	private Executor executor;

	private TaskExecutionUtil() {
		// per AsyncTask doc:
		// When first introduced, AsyncTasks were executed serially on a single background thread.
		// Starting with DONUT, this was changed to a pool of threads allowing multiple tasks to
		// operate in parallel. Starting with HONEYCOMB, tasks are back to being executed on a
		// single thread to avoid common application errors caused by parallel execution.
		LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// With an unbounded queue, the pool runs at most 5 threads and the maximum of 128 is
			// never reached.
			executor = new ThreadPoolExecutor(5, 128, 10, TimeUnit.SECONDS, queue);
		}
	}

	public Executor getExecutor() {
		return executor;
	}

	public <A> AsyncTask<A,?,?> execute(AsyncTask<A,?,?> task, A... args) {
		Executor executor = getExecutor();
		// Below HONEYCOMB the executor stays null, and AsyncTask's default execution is used.
		return (executor != null) ? task.executeOnExecutor(executor, args) : task.execute(args);
	}
}
