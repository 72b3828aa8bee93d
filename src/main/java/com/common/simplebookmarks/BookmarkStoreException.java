/*
 * Checked exception for BookmarkStore load and save failures, carrying a message, an underlying
 * cause, or both.
 */
package com.common.simplebookmarks;

/**
 * Exception classes used by BookmarkStore.
 *
 */
public class BookmarkStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public BookmarkStoreException(Throwable throwable) {
		super(throwable);
	}
	
	public BookmarkStoreException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public BookmarkStoreException(String detailMessage) {
		super(detailMessage);
	}
}
