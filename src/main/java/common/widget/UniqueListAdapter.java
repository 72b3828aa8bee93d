/*
 * A list adapter that keeps items unique by equals and hashCode while preserving order. A HashSet
 * records membership and an ArrayList holds the display order. Re-adding an existing item moves
 * it: the old entry is dropped, then the object is appended or inserted at the given index.
 * Changes happen under a lock, and observers are notified afterwards.
 */
package common.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

public abstract class UniqueListAdapter<T> extends BaseAdapter {
    private Object mLock = new Object();
    private ArrayList<T> mDataList;
    private HashSet<T> mDataSet;

    public UniqueListAdapter() {
        mDataList = new ArrayList<T>();
        mDataSet = new HashSet<T>();
    }

    public void add(T object) {
        synchronized (mLock) {
            // Example: with [a, b, c], add(a) gives [b, c, a].
            if (mDataSet.remove(object)) {
                mDataList.remove(object);
            }
            mDataSet.add(object);
            mDataList.add(object);
        }
        notifyDataSetChanged();
    }

    public void addAll(Collection<T> collection) {
        synchronized (mLock) {
            // removeAll returns true if any element was present, and only then is the list purged
            // of those elements.
            if (mDataSet.removeAll(collection)) {
                mDataList.removeAll(collection);
            }
            mDataSet.addAll(collection);
            // The LinkedHashSet drops repeats inside the collection and keeps first-seen order, so
            // [x, y, x] appends [x, y].
            mDataList.addAll(new LinkedHashSet<T>(collection));
        }
        notifyDataSetChanged();
    }

    public void add(int index, T object) {
        synchronized (mLock) {
            if (mDataSet.remove(object)) {
                mDataList.remove(object);
            }
            mDataSet.add(object);
            // The index applies to the list after the old entry is removed; [a, b, c] with add(0,
            // c) gives [c, a, b], and an index outside 0..size throws.
            mDataList.add(index, object);
        }
        notifyDataSetChanged();
    }

    public void addAll(int index, Collection<T> collection) {
        synchronized (mLock) {
            if (mDataSet.removeAll(collection)) {
                mDataList.removeAll(collection);
            }
            mDataSet.addAll(collection);
            // Repeats within the collection are collapsed here too, so they are inserted once at
            // the index.
            mDataList.addAll(index, new LinkedHashSet<T>(collection));
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mLock) {
            mDataList.clear();
            mDataSet.clear();
        }
        notifyDataSetChanged();
    }

    public void remove(T object) {
        synchronized (mLock) {
            if (mDataSet.remove(object)) {
                mDataList.remove(object);
            }
        }
        notifyDataSetChanged();
    }

    public int getPosition(T object) {
        return mDataList.indexOf(object);
    }

    public int getCount() {
        // Counted from the list, which holds exactly one entry per set member.
        return mDataList.size();
    }

    public T getItem(int position) {
        return mDataList.get(position);
    }

    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);
}
