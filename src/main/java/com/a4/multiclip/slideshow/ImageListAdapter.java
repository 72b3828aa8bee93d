/*
 * Shows slideshow rows from a cursor as list items. Each bind builds a SlideShow from the cursor's
 * current row and stores it as a tag on both the row view and its menu button. It then fills in
 * the thumbnail, the title and the pluralised image count. The menu click listener is kept in a
 * field and attached to the button at bind time, so setMenuButtonOnClickListener must be called
 * before rows are bound for those rows to get it.
 */
package com.a4.multiclip.slideshow;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.R;
import app.playlist.util.ThumbnailUtil;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import common.widget.ViewHolder;

class ImageListAdapter extends CursorAdapter {

    private ImageLoader mImageLoader;
    private View.OnClickListener mMenuButtonOnClickListener;

    public ImageListAdapter(Context context, Cursor c, ImageLoader imageLoader) {
        // The true argument turns on CursorAdapter's auto-requery when the cursor's content
        // changes.
        super(context, c, true);
        mImageLoader = imageLoader;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        SlideShow slideShow = SlideShow.withCursor(cursor);

        // Cache the slideshow info
        view.setTag(R.id.tag_slide_show_info, slideShow);

        // Thumbnail
        NetworkImageView thumbnailView = (NetworkImageView) ViewHolder.get(view, R.id.image_thumbnail);
        String imageUrl = slideShow.getThumbnailProviderUrl();
        ThumbnailUtil.setThumbnailUrl(mImageLoader, thumbnailView, imageUrl);

        // Name
        TextView nameView = (TextView) ViewHolder.get(view, R.id.text_title);
        nameView.setText(slideShow.name);

        // Image count
        int imageCount = slideShow.count;
        TextView videoCountView = (TextView) ViewHolder.get(view, R.id.text_video_count);
        // The count is passed twice: once to choose the plural form and once as the format
        // argument. So 1 and 5 get different wording, each with its number filled in.
        videoCountView.setText(mContext.getResources().getQuantityString(R.plurals.slideshow__image_count, imageCount, imageCount));

        // Menu
        Button button = (Button) ViewHolder.get(view, R.id.button_menu);
        // The button carries the same SlideShow as the row, so the one shared listener can read
        // back which row's menu was tapped.
        button.setTag(R.id.tag_slide_show_info, slideShow);
        button.setOnClickListener(mMenuButtonOnClickListener);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.slideshow__element_index_item, parent, false);
    }

    public void setMenuButtonOnClickListener(View.OnClickListener onClickListener) {
        mMenuButtonOnClickListener = onClickListener;
    }
}
