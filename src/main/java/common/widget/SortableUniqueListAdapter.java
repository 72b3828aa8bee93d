/*
 * A list adapter whose items stay unique and sorted by the given comparator. A TreeSet holds the
 * items, and an ArrayList copy of it supplies positions. Each change edits the set under a lock,
 * rebuilds the list from it, and then notifies observers outside the lock. Subclasses supply
 * getView.
 */
package common.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public abstract class SortableUniqueListAdapter<T> extends BaseAdapter {
    private Object mLock = new Object();
    private List<T> mDataList;
    private TreeSet<T> mDataSet;

    public SortableUniqueListAdapter(Comparator<T> cmp) {
        init(cmp);
    }

    private void init(Comparator<T> cmp) {
        mDataSet = new TreeSet<T>(cmp);
        mDataList = new ArrayList<T>();
    }

    public void add(T object) {
        synchronized (mLock) {
            // Removing first makes the new object replace an element the comparator deems equal;
            // TreeSet.add alone would keep the old one.
            mDataSet.remove(object);
            mDataSet.add(object);
            mDataList.clear();
            mDataList.addAll(mDataSet);
        }
        notifyDataSetChanged();
    }

    public void addAll(Collection<T> collection) {
        synchronized (mLock) {
            // Within the collection, items the comparator deems equal collapse to the first one
            // added.
            mDataSet.removeAll(collection);
            mDataSet.addAll(collection);
            mDataList.clear();
            mDataList.addAll(mDataSet);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mLock) {
            mDataSet.clear();
            mDataList.clear();
        }
        notifyDataSetChanged();
    }

    public void remove(T object) {
        synchronized (mLock) {
            mDataSet.remove(object);
            mDataList.clear();
            mDataList.addAll(mDataSet);
        }
        notifyDataSetChanged();
    }

    public int getPosition(T object) {
        return mDataList.indexOf(object);
    }

    public int getCount() {
        // Matches the list size, since every change rebuilds the list from the set.
        return mDataSet.size();
    }

    public T getItem(int position) {
        return mDataList.get(position);
    }

    public long getItemId(int position) {
        // Every item reports id 0.
        return 0L;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);
}
