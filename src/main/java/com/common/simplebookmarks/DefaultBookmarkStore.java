/*
 * Keeps bookmarks in memory as an ordered list and persists them as JSON in an app-private file,
 * "bookmarks.dat" unless another name is given. Every change sets a dirty flag, and save() writes
 * only when it is set. load() replaces the list from the file and falls back to the registered
 * default entries when the file is missing or cannot be read. Defaults must therefore be
 * registered before load() for that fallback to contain anything.
 */
package com.common.simplebookmarks;

import android.content.Context;

import com.common.android.MiscUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DefaultBookmarkStore implements BookmarkStore {
	private Context context;
	private String filename;
	/**
	 * Order here is the display order; indexes from getBookmarkAtIndex and indexOfBookmark refer
	 * to this list.
	 */
	private ArrayList<BookmarkImpl> bookmarks = new ArrayList<BookmarkImpl>();
	/**
	 * Filled by registerDefaultEntries and copied into bookmarks when no saved file can be used.
	 */
	private ArrayList<BookmarkImpl> defaultEntries = new ArrayList<BookmarkImpl>();
	/**
	 * Set by every mutation and by the defaults fallback; save() writes nothing while it is false.
	 */
	private boolean hasUnsavedChanges;
	
	public String getFilename() {
		return filename;
	}
	
	public DefaultBookmarkStore(Context aContext, String aFilename) {
		context = aContext;
		filename = aFilename;
	}
	
	private DefaultBookmarkStore() {
		this(null);
	}
	
	public DefaultBookmarkStore(Context aContext) {
		this(aContext, "bookmarks.dat");
	}
	
	@Override
	public Bookmark addBookmark(String title, String url) {
		BookmarkImpl bi = new BookmarkImpl(generateUUID(), title, url);
		bookmarks.add(bi);
		hasUnsavedChanges = true;
		return bi;
	}

	@Override
	public Bookmark getBookmarkAtIndex(int index) {
		return bookmarks.get(index);
	}

	@Override
	public Bookmark getBookmarkWithUUID(String uuid) {
		Bookmark result = null;
		for (BookmarkImpl each: bookmarks) {
			// The lookup is linear and returns null when no bookmark matches; uuid must not be
			// null, since equals is called on it.
			if (uuid.equals(each.getUUID())) {
				result = each;
				break;
			}
		}
		return result;
	}
	
	@Override
	public int indexOfBookmark(Bookmark bookmark) {
		// BookmarkImpl does not override equals, so this matches the same object and returns -1
		// for any other instance.
		return bookmarks.indexOf(bookmark);
	}

	@Override
	public void moveBookmark(int fromIndex, int toIndex) {
		// toIndex refers to the list after removal: moving index 0 to 2 in [A,B,C] gives [B,C] and
		// then [B,C,A].
		BookmarkImpl el = bookmarks.remove(fromIndex);
		bookmarks.add(toIndex, el);
		hasUnsavedChanges = true;
	}
	
	@Override
	public void removeBookmark(Bookmark bookmark) {
		bookmarks.remove(bookmark);
		hasUnsavedChanges = true;
	}
	
	@Override
	public int size() {
		return bookmarks.size();
	}
	
	@Override
	public void updateBookmark(Bookmark bookmark, String title, String url) {
		// Only bookmarks created by this store can be passed here, since the cast to BookmarkImpl
		// fails otherwise.
		BookmarkImpl bi = (BookmarkImpl)bookmark;
		bi.setTitle(title);
		bi.setUrl(url);
		hasUnsavedChanges = true;
	}	
	
	@Override
	public void registerDefaultEntries(String[] names, String[] uRIs) {
		// names and uRIs are parallel arrays indexed by names. Each entry gets a fresh UUID, and
		// repeated calls keep appending.
		for (int idx = 0, count = names.length; idx < count; idx++) {
			String title = names[idx];
			String url = uRIs[idx];
			String uuid = generateUUID();
			BookmarkImpl item = new BookmarkImpl(uuid, title, url);
			defaultEntries.add(item);
		}
	}
	
	private void initializeWithDefaultEntries() {
		bookmarks.clear();
		if (defaultEntries != null) {
			// The same BookmarkImpl objects go into both lists, not copies.
			bookmarks.addAll(defaultEntries);
			hasUnsavedChanges = true;
		}
	}
	
	// Loading and saving
	
	@Override
	public void load() throws BookmarkStoreException {
		try {
			_load();
		} catch (Exception e) {
			// Any failure other than a missing file still leaves the defaults in place, and the
			// caller also receives the wrapped exception.
			initializeWithDefaultEntries();
			throw new BookmarkStoreException(e);
		}
	}
	
	private void _load() throws Exception {
		FileInputStream ist;
		try {
			ist = context.openFileInput(filename);
		} catch (FileNotFoundException e) {
			// No saved file yet: start with the default entries.
			initializeWithDefaultEntries();
			return;
		}
		// The file is read whole and parsed as an object whose "data" array holds one {uuid,
		// title, url} object per bookmark; the "version" field is not read.
		byte[] bytes = MiscUtil.bytesWithContentsOfInputStream(ist);
		JSONTokener tokenizer = new JSONTokener(new String(bytes));
		JSONObject root = (JSONObject)tokenizer.nextValue();
		JSONArray json = root.getJSONArray("data");
		// The old list is cleared only after the file has been opened and parsed, so a failure
		// before this point leaves it untouched until load() resets it to defaults.
		bookmarks.clear();
		int count = json.length();
		for (int i = 0; i < count; i++) {
			JSONObject objJSON = (JSONObject)json.get(i);
			BookmarkImpl obj = BookmarkImpl.fromJSONObject(objJSON);
			bookmarks.add(obj);
		}
	}
	
	@Override
	public void save() throws BookmarkStoreException {
		// Without unsaved changes the file is not touched at all.
		if (hasUnsavedChanges) {
			try {
				_save();
			} catch (Exception e) {
				throw new BookmarkStoreException(e);
			}
		}
	}

	private void _save() throws Exception {
		JSONArray data = new JSONArray();
		for (Bookmark obj: bookmarks) {
			JSONObject objJSON = new JSONObject();
			try {
				((BookmarkImpl)obj).popullateJSONObject(objJSON);
				data.put(objJSON);
			} catch (JSONException e) {
				// An entry that fails to serialize is left out of the file, and the rest are still
				// written.
				e.printStackTrace();
			}
		}
		JSONObject json = new JSONObject();
		json.put("data", data);
		// Written as 1 next to the data array.
		json.put("version", 1);

		byte[] bytes = json.toString().getBytes();
		// MODE_PRIVATE is private to the app and replaces any existing file.
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
	
	private String generateUUID() {
		UUID uuidObj = UUID.randomUUID();
		String result = uuidObj.toString();
		return result;
	}

	
	// Model
	
	static class BookmarkImpl implements Bookmark {
		private String uuid;
		private String title;
		private String url;
		
		BookmarkImpl(String aUUID, String aTitle, String aUrl) {
			uuid = aUUID;
			title = aTitle;
			url = aUrl;
		}
		
		@Override public String getUUID() {
			return uuid;
		}
		
		public void setUUID(String aUUID) {
			uuid = aUUID;
		}

		@Override
		public String getTitle() {
			return title;
		}
		
		public void setTitle(String aTitle) {
			title = aTitle;
		}
		
		@Override
		public String getUrl() {
			return url;
		}
		
		public void setUrl(String aUrl) {
			url = aUrl;
		}
		
		
		/**
		 * Writes the three fields under the same keys that fromJSONObject reads back.
		 */
		void popullateJSONObject(JSONObject json) throws JSONException {
			json.put("uuid", getUUID());
			json.put("title", getTitle());
			json.put("url", getUrl());
		}		
		
		/**
		 * getString throws JSONException if any of the three keys is missing, and load() then
		 * falls back to the defaults.
		 */
		static BookmarkImpl fromJSONObject(JSONObject json) throws JSONException {
			BookmarkImpl obj = new BookmarkImpl(json.getString("uuid"),
					json.getString("title"), json.getString("url"));
			return obj;
		}
	}
}
