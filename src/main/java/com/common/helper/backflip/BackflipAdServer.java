/*
 * Defines how to fetch one ad asynchronously: startLoading returns a Task handle that
 * cancelLoading accepts, and the listener receives either the ad or an Error.
 */
package com.common.helper.backflip;

public interface BackflipAdServer {
	public Task startLoading(ResultListener listener);
	public boolean cancelLoading(Task task);

	public static interface ResultListener {
		void onSuccess(Task task, Advertisement ad);
		void onError(Task task, Error error);
	}

	public static interface Task {
	}
	
	public static interface Error {
		public String getDescription();
		public Exception getException();
	}
}
