/*
 * Holds one slideshow row, filled by withCursor from the cursor's current position. Also holds a
 * static helper that turns an image id into a thumbnail provider URL.
 */
package com.a4.multiclip.slideshow;

import android.database.Cursor;

public class SlideShow {

    public long id;
    public String name;
    public int count;
    public long thumbnailImageId;

    private SlideShow() {
    }

    public static SlideShow withCursor(Cursor cursor) {

        SlideShow slideShow = new SlideShow();
        slideShow.populate(cursor);
        return slideShow;
    }

    private void populate(Cursor cursor) {
        // Columns are looked up by name on each call, so the cursor must already be positioned on
        // a row that has these four columns.
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        count = cursor.getInt(cursor.getColumnIndex("image_count"));
        thumbnailImageId = cursor.getLong(cursor.getColumnIndex("thumbnail_image_id"));
    }

    public String getThumbnailProviderUrl() {
        return buildThumbnailProviderUrlWithImageId(thumbnailImageId);
    }

    public static String buildThumbnailProviderUrlWithImageId(long id) {

        String thumbnailProviderUrl = null;

        if (id > 0) {
            thumbnailProviderUrl = "x-thumbnail://slideshow.image/"
                            + id;
        }
         return thumbnailProviderUrl;
    }
}
