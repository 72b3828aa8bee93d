/*
 * Joins several ListAdapters into one list of sections, in the order they were added. A section
 * with a non-null title is preceded by one header row, which the subclass draws through
 * getHeaderView. Global positions are resolved by walking the sections and summing their counts,
 * headers included. View types are remapped so that 0 means a header and each section's own types
 * are shifted past those of earlier sections. One shared observer passes change events from every
 * child adapter on to this adapter's observers.
 */
package com.common.android.widget;

import android.database.DataSetObserver;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public abstract class SectionedAdapter extends BaseAdapter {
	
	/**
	 * Header rows use type 0, so section item types are numbered from 1 upward.
	 */
	static final int VIEWTYPE_SECTION_HEADER = 0;
	
	private ArrayList<Section> sections = new ArrayList<Section>();
	
	/**
	 * Registered on every added adapter and removed from it in removeSection.
	 */
	private DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addSection(Object sectionId, String title, ListAdapter adapter) {
		sections.add(new Section(sectionId, title, adapter));
		adapter.registerDataSetObserver(dataSetObserver);
		notifyDataSetChanged();
	}

	/**
	 * Only the first section with a matching id is removed, and the loop breaks at once, so the
	 * shifted list is never indexed. A null sectionId throws, because equals is called on it.
	 */
	public void removeSection(Object sectionId) {
		int n = sections.size();
		for (int i = 0; i < n; i++) {
			Section section = sections.get(i);
			if (sectionId.equals(section.getSectionId())) {
				sections.remove(i);
				section.adapter.unregisterDataSetObserver(dataSetObserver);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Returns the global position of the section's first row, or -1 if no section matches. For
	 * example, with A (title, 3 items, count 4) followed by B, B's position is 4. With skipsHeader
	 * true and B titled, the result is 5.
	 */
	public int getPositionOfSection(Object sectionId, boolean skipsHeader) {
		int position = 0;
		for (Section section : sections) {
			if (sectionId.equals(section.getSectionId())) {
				if (skipsHeader && section.hasHeader()) position++; //skip header
				return position;
			}
			position += section.getCount();
		}
		return -1;
	}
	
	/**
	 * Counts the adapter's items only, without the header row. Returns -1 if no section matches.
	 */
	public int getItemsCountOfSection(Object sectionId) {
		for (Section section : sections) {
			if (sectionId.equals(section.getSectionId())) {
				return section.getAdapter().getCount();
			}
		}
		return -1;
	}
	
	@Override
	public int getCount() {
		int total = 0;
		for (Section section : sections)
			total += section.getCount();
	
		return total;
	}

	@Override
	public Object getItem(int pos) {
		SectionAndPosition sap = sectionAndPositionForGlobalPosition(pos);
		return sap == null ? null : sap.getItem();
	}

	@Override
	public long getItemId(int pos) {
		// Ids are global positions, so they change whenever sections are added or removed.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		SectionAndPosition sap = sectionAndPositionForGlobalPosition(pos);
		// Out-of-range positions give null. Header positions go to the subclass, and item
		// positions go to the section's own adapter.
		return sap == null ?
			null
			: sap.pointsHeader() ? 
				getHeaderView(sap.section.getSectionId(), sap.section.getTitle(), convertView, parent) 
				: sap.getView(convertView, parent);
	}
	
	@Override
	public int getViewTypeCount() {
		// For example, two sections with 2 and 3 view types give 1 + 2 + 3 = 6 types in total.
		int total = 1; //header view type
		for (Section section : sections) {
			total += section.getAdapter().getViewTypeCount();
		}
		
		return total;
	}
	
	@Override
	public int getItemViewType(int pos) {
		SectionAndPosition sap = sectionAndPositionForGlobalPosition(pos);
		if (sap == null) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		
		if (sap.pointsHeader()) {
			return VIEWTYPE_SECTION_HEADER;
		}
		else {
			// For example, with A at 2 types and B at 3, B's local type 1 maps to 1 + 2 + 1 = 4,
			// and this never collides with A's range of 1–2.
			int viewOffset = 1; //make space for header view type
			int originalViewType = sap.section.getItemViewType(sap.position);
			for (Section section : sections) {
				if (section == sap.section) break;
				viewOffset += section.getAdapter().getViewTypeCount();
			}
			
			return viewOffset + originalViewType;
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
	    // Header rows are never enabled, so not all items can be enabled.
	    return false;
	}
	
	@Override
	public boolean isEnabled(int pos) {
		SectionAndPosition sap = sectionAndPositionForGlobalPosition(pos);
		// Headers are always disabled, and item rows defer to their own adapter.
		return sap != null && !sap.pointsHeader() && sap.section.getAdapter().isEnabled(sap.position);
	}
		
	/**
	 * Walks the sections linearly and returns a section-local position that still counts the
	 * header as 0. Negative positions, or positions at or past getCount, give null.
	 */
	private SectionAndPosition sectionAndPositionForGlobalPosition(int position) {
		int pos = 0;
		for (Section section : sections) {
			int c = section.getCount();
			if (pos <= position && position < pos + c) {
				return new SectionAndPosition(section, position - pos);
			}
			pos += c;
		}
		
		return null;
	}
	
	/**
	 * Takes a map keyed by global position and returns one map per section, keyed by item index
	 * without the header. Only true entries are copied. For example, with A titled and holding 3
	 * items at rows 0–3, global row 2 becomes A's local row 1.
	 */
	public SparseBooleanArray[] convertGlobalPositionsToSectionLocalPositions(SparseBooleanArray array) {
		SparseBooleanArray[] ret = new SparseBooleanArray[sections.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = new SparseBooleanArray(sections.get(i).getAdapter().getCount());
		
		int globalPosition = 0;
		
		for (int sectionIndex = 0; sectionIndex < ret.length; sectionIndex++) {
			Section section = sections.get(sectionIndex);
			SparseBooleanArray localPositions = ret[sectionIndex];
			int d = section.hasHeader() ? 1 : 0;
			for (int i = 0, n = section.getAdapter().getCount(); i < n;  i++) {
				if (array.get(i + d + globalPosition)) {
					localPositions.put(i, true);
				}
			}
			globalPosition += section.getCount();
		}
		
		return ret;
	}
	
	protected abstract View getHeaderView(Object sectionId, String title, View convertView, ViewGroup parent);
	
	private static class SectionAndPosition {
		private Section section;
		private int position;
		
		SectionAndPosition(Section section, int position) {
			this.section = section;
			this.position = position;
		}
		
		boolean pointsHeader() { return section.isHeaderPosition(position); }
		Object getItem() { return section.getItem(position); }
		View getView(View convertView, ViewGroup parent) { return section.getView(position, convertView, parent); }
	}
	
	private static class Section {
		private Object sectionId;
		private String title;
		private ListAdapter adapter;
		
		Section(Object sectionId, String title, ListAdapter adapter) {
			this.sectionId = sectionId;
			this.title = title;
			this.adapter = adapter;
		}
		
		Object getSectionId() { return sectionId; }
		String getTitle() { return title; }	
		ListAdapter getAdapter() { return adapter; }
		
		int getCount() {
			return adapter.getCount() + (title == null ? 0 : 1);
		}
		
		boolean hasHeader() {
			return title != null;
		}
		
		boolean isHeaderPosition(int pos) {
			return hasHeader() && pos == 0;
		}
		
		Object getItem(int pos) {
			if (hasHeader()) {
				// At the header position the Section object itself is returned as the item.
				return pos == 0 ? this : adapter.getItem(pos - 1);
			}
			else return adapter.getItem(pos);
		}
		
		View getView(int pos, View convertView, ViewGroup parent) {
			if (hasHeader()) {
				if (pos == 0) return null; // header to be rendered by the calling adapter
				pos--; //real pos - 1
			}
			return adapter.getView(pos, convertView, parent);
		}
		
		int getItemViewType(int pos) {
			if (hasHeader()) {
				// The outer adapter checks pointsHeader first, so this -1 is not reached through
				// getItemViewType.
				if (pos == 0) return -1; // header to be rendered by the calling adapter
				pos--; //real pos - 1
			}
			return adapter.getItemViewType(pos);
		}
	}
}
