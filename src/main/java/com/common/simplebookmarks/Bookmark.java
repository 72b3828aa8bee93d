package com.common.simplebookmarks;

/**
 * Bookmark item class. This is the base bookmark structure needed for
 * displaying/managing the bookmark list. Based on your needs other data
 * can be added to the bookmark. The data needed is also determined by
 * you're choice of BookmarkStore and it's implementation.
 * 
 */
public interface Bookmark {
	/**
	 * Identifies a bookmark independently of its list position and title.
	 */
	String getUUID();
	String getTitle();
	String getUrl();
}
