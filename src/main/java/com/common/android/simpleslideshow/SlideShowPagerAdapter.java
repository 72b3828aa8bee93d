package com.common.android.simpleslideshow;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/****
 An adapter for slideshow, similar to CursorPagerAdapter, but has infinite feature.
 You only need to do:
 - subclass/instantiate this class
 - override <code>getFragment</code> method. The arguments passed into the method
 are the same as <code>getItem</code>'s in FragmentStatePagerAdapter

 <p/>Under the hood, this is how it works:
 <br/>The FragmentPagerAdapter/FragmentStatePagerAdapter adapters under Android SDK create fragments
 when there is a need, and keep them if necessary (depending on the number of "keep-alive" fragments).
 Otherwise, those unused fragments are destroyed (for the case of FragmentStatePagerAdapter).
 Furthermore, when there is a need to create a fragment, it will call <code>getItem</code> from the adapter.
 In other words, we, the SlideShowAdapter user, do not directly control when <code>getItem</code>
 will be invoked.
 <p/>For infinite feature to work, the adapter will do:
 - pretend that its count is (real count) * (loop count), or a large number.
 - when <code>getItem</code> is called, it will actually map the given "position" differently
 (thus the name "emulate infinite"), in other words: from "position" to "realPosition index".
 The mapped index is then used as an index for the cursor.
 <p/>Side note:<br/>
 FragmentStatePagerAdapter is more memory friendly than FragmentPagerAdapter
 in that it will also destroy un-needed fragments -- in a similar fashion.
 When the fragment is going to be destroyed, the instance state will be retrieved
 and saved in advance.
 ****/
abstract class SlideShowPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Defaults to emulating infinite scrolling, which means a loop count of 1000.
	 */
	public SlideShowPagerAdapter(FragmentManager fm, Cursor cursor) {
		this(fm, cursor, true);
	}

	public SlideShowPagerAdapter(FragmentManager fm, Cursor cursor, boolean emulateInfinite) {
		// False gives a loop count of 1, which turns the emulation off.
		this(fm, cursor, emulateInfinite ? 1000 : 1);
	}

	/**
	 * Any loop count above 1 enables emulation; 1 or less shows the content exactly once.
	 */
	public SlideShowPagerAdapter(FragmentManager fm, Cursor cursor, int loopCountToEmulateInfinite) {
		super(fm);
		this.cursor = cursor;
		this.loopCount = loopCountToEmulateInfinite;
		this.emulateInfinite = loopCountToEmulateInfinite > 1;

		if (cursor != null) {
			dataValid = true;
			if (datasetObserver != null) {
				cursor.registerDataSetObserver(datasetObserver);
			}
		}
	}



	///////////////////////////////////////  BEGIN: for cursor observing {
	private boolean dataValid;
	private Cursor cursor;

	private class MyDatasetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			dataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			dataValid = false;
			notifyDataSetChanged();
		}
	};

	private MyDatasetObserver datasetObserver = new MyDatasetObserver();
	///////////////////////////////////////  END: } for cursor observing



	///////////////////////////////////////  BEGIN: for emulating infinite scrolling {

	/**
	 When true, it enables the "infinite" feature for this pager.
	 **/
	private boolean emulateInfinite;

	/**
	 The number of times the content is repeated when emulating infinite scrolling.
	 **/
	private int loopCount;

	/**
	 This just returns the real, actual, internal number of eligible slides it has.<br/>
	 (This is better than overriding <code>getCount</code> in case of a subclass
	 that overrides it, which might change our hidden "emulate loop" behavior.)

	 @return A number representing the real content count.
	 **/
	public int getRealCount() {
		// Reports zero while the cursor is missing or has been invalidated, so the pager then
		// shows no pages.
		return dataValid && cursor != null ? cursor.getCount() : 0;
	}

	/**
	 * With 5 rows and a loop count of 1000, the pager reports 5000 pages.
	 */
	@Override
	public int getCount() {
		// if emulating infinite, return 1000 or something large...
		// the max int 2147483647 is too big ;-)
		return emulateInfinite	?	getRealCount() * loopCount	:	getRealCount();
	}

	/**
	 * Maps the virtual position back onto a cursor row, so with 5 rows position 2507 becomes row
	 * 2. The shared cursor is moved before it is handed to getFragment, so the fragment must read
	 * its row during that call.
	 */
	@Override
	public Fragment getItem(int position) {
		int realCount	=	getRealCount();
		int realPosition	=	position % realCount;
		cursor.moveToPosition(realPosition);
		return getFragment(realPosition, cursor);
	}

	/**
	 @return	A fragment based on the given <em>fragmentIndex</em>
			&amp; <em>cursor</em> -- the index is already made normalized for you.
	 **/
	protected abstract Fragment getFragment(int fragmentIndex, Cursor cursor);

	/**
	 * Starts the pager in the middle of the repeated content so the user can swipe both ways. With
	 * 5 rows and a loop count of 1000 the start is 5 * min(100, 500) = 500, which always lands on
	 * row 0.
	 */
	int getPreferredPagerViewInitialItemIndex(){
		return emulateInfinite	?	getRealCount() * Math.min(100, loopCount / 2)	:	0;
	}

	///////////////////////////////////////  END: } for emulating infinite scrolling



	///////////////////////////////////////  BEGIN: for replacing cursor at whim {
	/**
	 Replace the current cursor with a new one.

	 @param newCursor	The new cursor to replace the current one.
	 **/
	void changeCursor(Cursor newCursor) {
		// The replaced cursor is closed here; use swapCursor to keep it open.
		Cursor oldCursor = swapCursor(newCursor);
		if (oldCursor != null) {
			oldCursor.close();
		}
	}

	/**
	 Swap in a new Cursor, returning the old Cursor. The previous cursor which
	 this adapter was using <em>is not closed</em>.

	 @param newCursor	The new cursor to be used
	 @return	If there was an old cursor, it is returned.
			Otherwise, null is returned.
	 **/
	Cursor swapCursor(Cursor newCursor) {
		// Passing the current cursor again does nothing and returns null, so changeCursor never
		// closes a cursor still in use.
		if (cursor == newCursor) {
			return null;
		} else {
			Cursor oldCursor = cursor;
			if (oldCursor != null && datasetObserver != null) {
				oldCursor.unregisterDataSetObserver(datasetObserver);
			}

			this.cursor = newCursor;

			if (newCursor != null) {
				if (datasetObserver != null) {
					newCursor.registerDataSetObserver(datasetObserver);
				}

				// A new cursor is treated as valid even if the old one had been invalidated.
				dataValid = true;
			} else {
				dataValid = false;
			}
			notifyDataSetChanged();
			return oldCursor;
		}
	}
	///////////////////////////////////////  END: } for replacing cursor at whim

}
