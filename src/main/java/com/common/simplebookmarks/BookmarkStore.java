package com.common.simplebookmarks;

/**
 * BookmarkStore base class. Specify the interface as needed, you may 
 * create new BookmarkStore classes e.g. loading from XML file.
 * 
 * The default built in storage is based on JSON, this store may
 * keep and manage the default bookmarks available.
 */
public interface BookmarkStore {

	// Loading and saving
	
	void load() throws BookmarkStoreException;
	void save() throws BookmarkStoreException;
	
	
	// Data accessing
	
	Bookmark addBookmark(String title, String url);
	/**
	 * Indices are positions in the store's ordered list, starting at 0.
	 */
	Bookmark getBookmarkAtIndex(int index);
	Bookmark getBookmarkWithUUID(String uuid);
	int indexOfBookmark(Bookmark bookmark);
	void moveBookmark(int fromIndex, int toIndex);
	void removeBookmark(Bookmark bookmark);
	int size();
	void updateBookmark(Bookmark bookmark, String title, String url);

	/**
	 * Parallel arrays: entry idx pairs names[idx] with uRIs[idx].
	 */
	void registerDefaultEntries(String[] names, String[] uRIs);
	
}
