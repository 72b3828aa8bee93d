/*
 * Holds one fetched entry as public mutable fields (id, dates, author, text, thumbnail URL);
 * identity is decided by id alone.
 */
package app.playlist.entity;

import java.util.Date;

public class Entry {
    public String id;
    public Date published;
    public Date updated;
    public String authorName;

    public String summary;
    public String title;
    public String thumbnailUrl;

    /**
     * A null id on either side never matches, not even when an object is compared with itself.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if(o != null && o instanceof Entry) {
            Entry tmp = (Entry) o;
            if(tmp.id != null && tmp.id.equals(this.id)) {
                equal = true;
            }
        }
        return equal;
    }
}
