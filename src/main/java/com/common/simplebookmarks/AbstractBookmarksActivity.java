/*
 * Base list screen for picking and managing bookmarks: the rows come from the BookmarkStore that a
 * subclass supplies, and an optional first row stands for the current page. A click or the context
 * menu either adds the current page through an editor dialog, edits or deletes an entry after a
 * dialog, or opens an entry. Opening returns the URL to the caller as the activity result and
 * finishes. List ids and store indexes are tied together: with a current-page row, row n maps to
 * store index n-1 and the extra row gets ID_CURRENT_PAGE. Subclasses must call init() so the
 * adapter and context menu are in place.
 */
package com.common.simplebookmarks;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TwoLineListItem;

public abstract class AbstractBookmarksActivity extends ListActivity {
	/**
	 * List id of the synthetic "current page" row; BookmarksAdapter.getItemId yields it for
	 * position 0 when hasCurrentPage() is true.
	 */
	public static final long ID_CURRENT_PAGE = -1L;
	public static final int MENU_ADD_BOOKMARK = Menu.FIRST;
	public static final int MENU_OPEN = Menu.FIRST + 1;
	public static final int MENU_OPEN_IN_NEW_WINDOW = Menu.FIRST + 2;
	public static final int MENU_EDIT = Menu.FIRST + 3;
	public static final int MENU_DELETE = Menu.FIRST + 4;
	
	/**
	 * Boolean extra on the result intent that open() sets; false for a plain click or MENU_OPEN,
	 * true only for MENU_OPEN_IN_NEW_WINDOW.
	 */
	public static final String EXTRA_OPEN_IN_NEW_WINDOW = "EXTRA_OPEN_IN_NEW_WINDOW";


	/**
	 * Every resource this class looks up is prefixed, so "editor" resolves to a resource named
	 * "bookmarks_editor" in the app's own package.
	 */
	protected String completeResourceName(String name) {
		return "bookmarks_" + name;
	}

	protected int getResourceId(String resourceName, String type) {
		return getResourceId(resourceName, type, true);
	}

	/**
	 * Returns 0 when no resource of that name and type exists; the warning is logged only if
	 * warnOnMissing is true.
	 */
	protected int getResourceId(String resourceName, String type, boolean warnOnMissing) {
		resourceName = completeResourceName(resourceName);
		String packageName = getPackageName();
		int result = this.getResources().getIdentifier(resourceName, type, packageName);
		if (result == 0 && warnOnMissing) { 
			Log.w("SimpleBookmark", "No id found for resource " + type + "/" + resourceName + " in package " + packageName);
		}
		return result;
	}

	protected int getStringResourceId(String name) {
		int id = getResourceId(name, "string", false);
		return id;
	}

	/**
	 * String lookups skip the warning and fall back to defaultValue, so an app with no
	 * "bookmarks_ok" string still shows "OK".
	 */
	protected String getString(String name, String defaultValue) {
		int id = getStringResourceId(name);
		return id != 0 ? getString(id) : defaultValue;
	}

	/**
	 * Both values must be non-null; if either is null, the extra first row disappears and list ids
	 * equal store indexes.
	 */
	protected boolean hasCurrentPage() {
		return getCurrentPageUrl() != null && getCurrentPageTitle() != null;
	}

	protected String getNewBookmarkTitle() {
		return getString("title_new_item", "Add bookmark");
	}
	
	protected abstract BookmarkStore getBookmarkStore();
	protected abstract String getCurrentPageUrl();
	protected abstract String getCurrentPageTitle();
	
    protected BaseAdapter createBookmarksAdapter() {
    	return new BookmarksAdapter();
    }
	
	/**
	 * Sets the adapter and registers the list for context menus, which the AdapterContextMenuInfo
	 * casts in the menu callbacks rely on.
	 */
	protected void init() {
    	setListAdapter(createBookmarksAdapter());
    	registerForContextMenu(getListView());
	}

	/**
	 * By default, "open in new window" is left out of the menu; subclasses override this to offer
	 * it. Edit and delete are added regardless of this check.
	 */
	protected boolean supportsMenuItem(int itemId) {
		return itemId == MENU_OPEN || itemId == MENU_EDIT || itemId == MENU_DELETE;
	}
	
    /// Context Menu:
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// info.id is the adapter's getItemId value, so it is either ID_CURRENT_PAGE or a store
		// index.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		if (info.id == ID_CURRENT_PAGE) {
			menu.setHeaderTitle(getNewBookmarkTitle());
	    	menu.add(0, MENU_ADD_BOOKMARK, 0, getString("menu_add_bookmark", "Add bookmark"));
		} else {
			Bookmark item = bookmarkWithListId(info.id);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				if (supportsMenuItem(MENU_OPEN)) {
					menu.add(0, MENU_OPEN, 0, getString("menu_open", "Open"));
				}
				if (supportsMenuItem(MENU_OPEN_IN_NEW_WINDOW)) {
					menu.add(0, MENU_OPEN_IN_NEW_WINDOW, 0, getString("menu_open_in_new_window", "Open in new window"));
				}
		    	menu.add(0, MENU_EDIT, 0, getString("menu_edit", "Edit bookmark"));
		    	menu.add(0, MENU_DELETE, 0, getString("menu_delete", "Delete bookmark"));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// Handled items return true; anything not matched falls through to the superclass.
		boolean result = true;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		if (info.id == ID_CURRENT_PAGE) {
			switch (aItem.getItemId()) {
	 	    	case MENU_ADD_BOOKMARK:
	 	    		addCurrentPage();
	 	    		break;
			
	 	    	default:
					result = super.onContextItemSelected(aItem);
					break;
			}
		} else {
			Bookmark item = bookmarkWithListId(info.id);
			if (item == null) {
				result = super.onContextItemSelected(aItem);
			} else {
				switch (aItem.getItemId()) {
		 	    	case MENU_OPEN:
		 	    		open(item);
		 	    		break;
		 	    		
		 	    	case MENU_OPEN_IN_NEW_WINDOW:
		 	    		open(item, true);
		 	    		break;
		
		         	case MENU_EDIT:
		         		edit(item);
						break;

		         	case MENU_DELETE:
		         		delete(item);
		         		break;

		 	    	default:
						result = super.onContextItemSelected(aItem);
						break;
				}			
			}
		}
		return result;
	}

	@Override
	protected void onListItemClick(ListView aListView, View aView, int aPosition, long id) {
		if (id == ID_CURRENT_PAGE) {
			addCurrentPage();
		} else {
			Bookmark item = bookmarkWithListId(id);
			if (item != null) {
				open(item);
			}
		}
	}
	
	/**
	 * Treats the list id as a store index; ids outside 0..size-1, including ID_CURRENT_PAGE, give
	 * null.
	 */
	protected Bookmark bookmarkWithListId(long id) {
		BookmarkStore bookmarks = getBookmarkStore();
		Bookmark item = id < 0 || id >= bookmarks.size() ? null : bookmarks.getBookmarkAtIndex((int) id);
		return item;
	}
    
    /// Bookmark editor
    
    static public class EditorViewWrapper {
    	private View view;
    	private int nameEditTextId;
    	private int locationEditTextId;
    	
    	/**
    	 * Holds the inflated editor view and the ids of its two EditText fields; the fields are
    	 * looked up on each access rather than cached.
    	 */
    	public EditorViewWrapper(View v, int aNameEditTextId, int aLocationEditTextId) {
    		view = v;
    		nameEditTextId = aNameEditTextId;
    		locationEditTextId = aLocationEditTextId;
    	}
    	
    	public View getView() {
    		return view;
    	}
    	
    	protected EditText getTitleEditText() {
    		EditText et = (EditText)view.findViewById(nameEditTextId);
    		return et;
    	}

    	protected EditText getUrlEditText() {
    		EditText et = (EditText)view.findViewById(locationEditTextId);
    		return et;
    	}
    	
    	public EditorViewWrapper setTitle(String title) {
    		EditText et = getTitleEditText();
    		if (et != null) {
	    		et.setText(title);
    		}
    		return this;
    	}

    	public EditorViewWrapper setUrl(String url) {
    		EditText et = getUrlEditText();
    		if (et != null) {
	    		et.setText(url);
    		}
    		return this;
    	}

    	/**
    	 * Returns null when the layout has no view with that id; otherwise the text as typed,
    	 * possibly empty.
    	 */
    	public String getTitle() {
    		EditText et = getTitleEditText();
    		return et == null ? null : et.getText().toString();
    	}
    	
    	public String getUrl() {
    		EditText et = getUrlEditText();
    		return et == null ? null : et.getText().toString();
    	}
    }
    
    /**
     * Inflates the "bookmarks_editor" layout with no parent; the dialog later supplies it as its
     * content view.
     */
    protected View createEditorView() {
    	int layoutId = getResourceId("editor", "layout");
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	View view = inflater.inflate(layoutId, null);
    	return view;
    }
    
    protected EditorViewWrapper createEditorViewWrapper() {
    	return new EditorViewWrapper(createEditorView(),
    			this.getResourceId("editor_name", "id"),
    			this.getResourceId("editor_location", "id"));
    }
    
	static interface OnCommit {
		void onCommit(String title, String url);
	}
    
	/**
	 * Shows a dialog prefilled with title and url. onCommit runs only on the positive button, with
	 * the field values read at that moment, and Cancel does nothing.
	 */
	protected void launchBookmarkEditor(String editorTitle, String title, String url, final OnCommit onCommit) {
		final EditorViewWrapper editor = createEditorViewWrapper().setTitle(title).setUrl(url);
    	AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    	dlg.setPositiveButton(getString("ok", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCommit.onCommit(editor.getTitle(), editor.getUrl());
			}
    	}).setNegativeButton(getString("cancel", "Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
    	}).setTitle(editorTitle).setView(editor.getView());
    	dlg.show();
	}
    
	/**
	 * Rebinds only the visible row of one edited bookmark instead of reloading the whole list;
	 * nothing happens if the item is no longer in the store or its row is scrolled off screen.
	 */
	protected void bookmarkStoreDidChange(Bookmark item) {
		BookmarkStore store = getBookmarkStore();
		int idx = store.indexOfBookmark(item);
		if (idx >= 0) {
			// Converts the store index to the adapter position: with the current-page row, store
			// index 2 is list position 3.
			idx += hasCurrentPage() ? 1 : 0;
			// Rows are tagged with their boxed item id in BookmarksAdapter.getView, so this finds
			// the row showing that bookmark; for position 3 the id is 2.
			View child = getListView().findViewWithTag(getListAdapter().getItemId(idx));
			if (child != null) {
				// Passing the existing row as convertView makes getView rewrite its texts in
				// place.
				getListAdapter().getView(idx, child, getListView());
			}
		}
	}
	
	/**
	 * Used after adds and removes, where row positions shift and every row must be rebound.
	 */
	protected void bookmarkStoreDidChange() {
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	}
    
    /**
     * The editor is prefilled with the current page's title and URL; the new bookmark is appended
     * at the end of the store only on OK.
     */
    protected void addCurrentPage() {
    	launchBookmarkEditor(getNewBookmarkTitle(), getCurrentPageTitle(), getCurrentPageUrl(),
    			new OnCommit() {
    		public void onCommit(String title, String url) {
    			getBookmarkStore().addBookmark(title, url);
    			bookmarkStoreDidChange();
    		}
    	});
    }

    protected void open(Bookmark item) {
    	open(item, false);
    }
    
    /**
     * Puts the bookmark URL and the new-window flag on a RESULT_OK intent and closes the list,
     * leaving the caller to do the navigation.
     */
    protected void open(Bookmark item, boolean inNewWindow) {
		Intent intent = new Intent();
		intent.setData(Uri.parse(item.getUrl()));
		intent.putExtra(EXTRA_OPEN_IN_NEW_WINDOW, inNewWindow);
		setResult(RESULT_OK, intent);
    	finish();
    }
    
	protected void edit(final Bookmark item) {
		launchBookmarkEditor(getString("edit_dialog_title", "Edit bookmark"), item.getTitle(), item.getUrl(), new OnCommit() {
    		public void onCommit(String title, String url) {
    			getBookmarkStore().updateBookmark(item, title, url);
    			bookmarkStoreDidChange(item);
    		}
    	});
	}

	/**
	 * The store is changed only when OK is pressed; the message fills the bookmark title into the
	 * "%s" of the format string.
	 */
	protected void delete(final Bookmark item) {
    	AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    	dlg.setIcon(android.R.drawable.ic_dialog_alert)
    	.setPositiveButton(getString("ok", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getBookmarkStore().removeBookmark(item);
				bookmarkStoreDidChange();
			}
    	}).setNegativeButton(getString("cancel", "Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
    	}).setTitle(getString("delete_dialog_title", "Delete"))
    	.setMessage(String.format(getString("delete_dialog_message_fmt", "Bookmark \"%s\" will be deleted."), item.getTitle()));
    	dlg.show();
	}
	
	public static interface ListItem {
		String getTitle();
		String getUrl();
	}
	
	/**
	 * Plain holder of a row's title and URL, built anew for each getItem or getView call.
	 */
	static class ListItemImpl implements ListItem {
		private String title;
		private String url;
		
		ListItemImpl(String aTitle, String aUrl) {
			title = aTitle;
			url = aUrl;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getUrl() {
			return url;
		}
	}
	
	public class BookmarksAdapter extends BaseAdapter {
		/**
		 * One row per stored bookmark, plus one for the current page when it is available.
		 */
		public int getCount() {
			int count = getBookmarkStore().size();
			return count + (hasCurrentPage() ? 1 : 0);
		}
		
		public Object getItem(int position) {
			return getListItemAtIndex(position);
		}
		
		/**
		 * With the current-page row, position 0 gives -1 (ID_CURRENT_PAGE) and position 3 gives 2,
		 * which bookmarkWithListId reads as store index 2.
		 */
		public long getItemId(int position) {
			return hasCurrentPage() ? position - 1 : position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are; only a new row is inflated and set to
			// single-line text cut off at the end.
			TwoLineListItem view = (TwoLineListItem)convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				view = (TwoLineListItem)inflater.inflate(android.R.layout.simple_list_item_2, null);
				view.getText1().setEllipsize(TextUtils.TruncateAt.END);
				view.getText1().setSingleLine(true);
				view.getText2().setEllipsize(TextUtils.TruncateAt.END);
				view.getText2().setSingleLine(true);
			}
			ListItem item = getListItemAtIndex(position);
			// This tag is what bookmarkStoreDidChange(Bookmark) searches for with findViewWithTag.
			view.setTag(Long.valueOf(this.getItemId(position)));
			view.getText1().setText(item.getTitle());
			view.getText2().setText(item.getUrl());
			
			return view;			
		}
		
		/**
		 * Position 0 with a current page yields a row showing the "new item" title above the
		 * current URL; other positions shift down by one into the store.
		 */
		private ListItem getListItemAtIndex(int position) {
			if (hasCurrentPage()) {
				if (position == 0) {
					return new ListItemImpl(getNewBookmarkTitle(), getCurrentPageUrl());
				}
				position--;
			}
			Bookmark bi = getBookmarkStore().getBookmarkAtIndex(position);
			return new ListItemImpl(bi.getTitle(), bi.getUrl());
		}
	}	
}
