/*
 * Keeps two parallel lists, ids and labels, so a dialog built from the label array can map a
 * tapped index back to its id.
 */
package com.a4.multiclip.share;

import java.util.ArrayList;
import java.util.List;

public class AlertDialogItemsBuilder<T> {

	private List<T> idList = new ArrayList<T>();
	private List<CharSequence> textList = new ArrayList<CharSequence>();

	public AlertDialogItemsBuilder() {
		super();
	}

	public int size() {
		return idList.size();
	}

	/**
	 * Returns the new item's index, which is its position in toItemsArray and the key for getId.
	 */
	public int addItem(T id, CharSequence text) {
		idList.add(id);
		textList.add(text);
		assert (idList.size() == textList.size());
		return idList.size() - 1;
	}

	public T getId(int index) {
		return idList.get(index);
	}

	public CharSequence[] toItemsArray() {
		CharSequence[] array = new CharSequence[size()];
		textList.toArray(array);
		return array;
	}
}
