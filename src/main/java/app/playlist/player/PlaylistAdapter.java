/*
 * ListView adapter over a PlaylistAccessorImpl that shows each item's title, thumbnail, duration
 * and file size. getView fetches the PlayerMediaInfo for a position, reuses convertView or creates
 * a CheckableFrameLayout, and then bindView fills it through ViewHolder lookups. swapPlaylist
 * replaces the accessor and notifies the list. With no playlist the count is 0 and items are null.
 */
package app.playlist.player;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.R;
import app.playlist.text.DurationFormat;
import app.playlist.text.FileSizeFormat;
import app.playlist.util.ThumbnailUtil;
import app.playlist.widget.CheckableFrameLayout;
import app.widget.CustomNetworkImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import common.widget.ViewHolder;

public class PlaylistAdapter extends BaseAdapter {
    private Context context;

    private PlaylistAccessorImpl playlist;

    private ImageLoader imageLoader;

    public PlaylistAdapter(Context context, PlaylistAccessorImpl playlist, ImageLoader imageLoader) {
        this.context = context;

        this.playlist = playlist;

        this.imageLoader = imageLoader;
    }

    public void bindView(View view, Context context, PlayerMediaInfo media) {
        TextView titleText = (TextView) ViewHolder.get(view, R.id.text_title);
        titleText.setText(media.getTitle());

        // The thumbnail view may be missing from the layout, so it is null-checked before loading
        // its URL.
        NetworkImageView thumbnail = (NetworkImageView) ViewHolder.get(view, R.id.image_thumbnail);
        if (thumbnail != null) {
            ThumbnailUtil.setThumbnailUrl(imageLoader, thumbnail, media.getThumbnailUrl());
        }

        TextView durationText = (TextView) ViewHolder.get(view, R.id.text_duration);
        durationText.setText(DurationFormat.format(media.getDuration()));
        // A CustomNetworkImageView receives the duration view as well, in addition to the duration
        // being set as text here.
        if (thumbnail instanceof CustomNetworkImageView) {
            ((CustomNetworkImageView) thumbnail).setTextView(durationText);
        }

        TextView filesizeText = (TextView) ViewHolder.get(view, R.id.text_filesize);
        filesizeText.setText(FileSizeFormat.format(media.getFilesize()));
    }

    public View newView(Context context, PlayerMediaInfo media, ViewGroup parent) {
        // Each new row is a CheckableFrameLayout built from the item layout, with R.id.checkbox
        // passed as its checkbox id.
        return new CheckableFrameLayout(context, R.layout.playlist__element_playing_playlist_video_item,
                R.id.checkbox);
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.getCount();
    }

    @Override
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getMediaInfo(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the cursor row id, or 0 when there is no row at the position.
        PlayerMediaInfo media = (PlayerMediaInfo) playlist.getMediaInfo(position);
        return media == null ? 0 : media.getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getView throws instead of returning an empty view. ListView asks only for positions
        // below getCount, which is 0 when there is no playlist.
        if (playlist == null) {
            throw new IllegalStateException("playlist is null");
        }

        PlayerMediaInfo media = (PlayerMediaInfo) playlist.getMediaInfo(position);
        if (media == null) {
            throw new IllegalStateException("no media for positon " + position);
        }

        View v;
        if (convertView == null) {
            v = newView(context, media, parent);
        } else {
            v = convertView;
        }

        bindView(v, context, media);

        return v;
    }

    public void swapPlaylist(PlaylistAccessorImpl playlist) {
        // Setting the same instance again does nothing. Null calls notifyDataSetInvalidated, and a
        // new accessor calls notifyDataSetChanged. The previous accessor is not closed here.
        if (this.playlist != playlist) {
            this.playlist = playlist;
            if (playlist == null) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
