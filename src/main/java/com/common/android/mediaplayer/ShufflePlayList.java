/*
 * Keeps a random order of a playlist's positions and a cursor into it, with the currently playing
 * item, if any, pinned at the front. The player reads the next or previous position next to the
 * cursor, then calls markPlayed once that position plays, which moves the cursor. A position not
 * next to the cursor leaves it unchanged and logs a warning.
 */
package com.common.android.mediaplayer;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ShufflePlayList {
	private static final String TAG = "ShufflePlayList";
	/**
	 * Each entry holds a real playlist position; orderIndex is the cursor, -1 before anything is
	 * marked.
	 */
	private List<ItemInfo> order;
	private int orderIndex;
	
	private ShufflePlayList() { }
	// Pass a negative position when nothing is currently playing
	public ShufflePlayList(PlaylistAccessor list, int currentPlayingPosition) {
		shuffle(list, currentPlayingPosition);
		// Marking the pinned item puts the cursor at index 0, so getNextPosition returns the first
		// random entry.
		if (currentPlayingPosition >= 0)
			markPlayed(currentPlayingPosition);
	}

	private void shuffle(PlaylistAccessor playlist, int currentPlayingPosition) {
		int playlistCount = playlist.getCount();
		
		List<ItemInfo> shuffled = new ArrayList<ItemInfo>(playlistCount);
		
		for (int i=0; i<playlistCount; ++i) {
			// The current item is left out of the random part and inserted at index 0 afterwards:
			// four items with current 2 shuffle [0, 1, 3], giving for example [2, 3, 0, 1].
			if (i==currentPlayingPosition)
				continue;
			
			Object itemId = playlist.getItemId(i);
			shuffled.add(new ItemInfo(i, itemId));
		}
		
		Collections.shuffle(shuffled);
		
		if (currentPlayingPosition >= 0) {
			shuffled.add(0, new ItemInfo(currentPlayingPosition, playlist.getItemId(currentPlayingPosition)));
		}
		
		this.order = shuffled;
		this.orderIndex = -1;
	}
	
	private int getPosition(int offset) {
		int index = orderIndex + offset;
		// Indexes outside the order give -1; there is no wrapping.
		return (index >= 0 && index < order.size()) ? 
				order.get(index).position : -1;
	}
	
	public int getNextPosition() {
		return getPosition(1);
	}
	
	public int getPreviousPosition() {
		return getPosition(-1);
	}
	
	public void markPlayed(int position) {
		// Only the slots right after and right before the cursor are checked. With order [2, 3, 0,
		// 1] and the cursor at 1, marking 0 moves it to 2, while marking 1 matches neither slot.
		if (!tryMarkPlayed(position, orderIndex + 1) &&
			!tryMarkPlayed(position, orderIndex - 1)) {
			Log.w(TAG, "markPlayed: invoked with unexpected position " + position);
		}
	}
	
	private boolean tryMarkPlayed(int position, int expectedLocation) {
		if (expectedLocation < 0 || expectedLocation >= order.size()) 
			return false;
		
		ItemInfo item = order.get(expectedLocation);
		if (item.position == position) {
			orderIndex = expectedLocation;
			return true;
		}
		
		return false;
	}
	
	private static class ItemInfo {
		int position;
		Object itemId;
		ItemInfo(int position, Object itemId) {
			this.position = position;
			this.itemId = itemId;
		}
	}
}
