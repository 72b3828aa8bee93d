/*
 * Returns a row's children through a per-row SparseArray cache kept in the row's tag, so adapters
 * call findViewById once per id per row.
 */
package common.widget;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches a list row's child views, so each id is looked up once per row. The cache is the row's
 * plain tag.
 */
public class ViewHolder {

    /**
     * @return the row's child with that id, or null when the row has none
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View row, int id) {
        // The tag must be unused or already this array; any other tag object makes this cast throw
        // ClassCastException.
        SparseArray<View> children = (SparseArray<View>) row.getTag();
        if (children == null) {
            children = new SparseArray<View>();
            row.setTag(children);
        }
        View child = children.get(id);
        // A missing id is stored as null, which reads as not cached, so it is searched for again
        // on every call.
        if (child == null) {
            child = row.findViewById(id);
            children.put(id, child);
        }
        return (T) child;
    }
}
