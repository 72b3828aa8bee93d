/*
 * Cursor adapter for the playlist list: newView inflates one row layout, and bindView fills a row
 * from the cursor's _id, thumbnail_uri, name and video_count columns each time that row is shown.
 * A single menu button listener is shared by every row, and each button carries its playlist id as
 * a tag so the listener can tell the rows apart.
 */
package app.playlist.widget;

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

public class PlaylistAdapter extends CursorAdapter {

	private static final String TAG = PlaylistAdapter.class.getSimpleName();

	private View.OnClickListener mMenuButtonOnClickListener;
	private ImageLoader mImageLoader;

	@SuppressWarnings("deprecation")
	public PlaylistAdapter (Context context, Cursor cursor, ImageLoader imageLoader) {
		// The true flag turns on the base adapter's auto-requery, which is the deprecated form the
		// suppression covers.
		super(context, cursor, true);
		this.mImageLoader = imageLoader;
	}

	@Override
	public void bindView (View convertView, Context context, Cursor cursor) {
		// Column indexes are looked up by name on every bind, so the cursor must expose all four
		// columns.
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		final String thumbnailUri = cursor.getString(cursor.getColumnIndex("thumbnail_uri"));
		final String name = cursor.getString(cursor.getColumnIndex("name"));
		final int videoCount = cursor.getInt(cursor.getColumnIndex("video_count"));

		convertView.setTag(R.id.TAG_PLAYLIST_NAME, name);

		// Set thumbnail
		final NetworkImageView thumbnailImage = ViewHolder.get(convertView, R.id.image_thumbnail);
		ThumbnailUtil.setThumbnailUrl(mImageLoader, thumbnailImage, thumbnailUri);

		// Set title
		final TextView titleText = ViewHolder.get(convertView, R.id.text_title);
		titleText.setText(name);

		// Set videoCount
		final TextView videoCountText = ViewHolder.get(convertView, R.id.text_video_count);
		videoCountText.setText(mContext.getString(
				R.string.playlist__video_count,
				videoCount
		));

		// Set click listener for menu button
		final Button menuButton = ViewHolder.get(convertView, R.id.button_menu);
		menuButton.setTag(R.id.TAG_PLAYLIST_ID, id);
		// The listener is read at bind time, so rows bound before setMenuButtonOnClickListener
		// keep the old one until they are rebound.
		menuButton.setOnClickListener(mMenuButtonOnClickListener);
	}

	@Override
	public View newView (Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.playlist__element_playlist_item, parent, false);
	}

	public void setMenuButtonOnClickListener (View.OnClickListener onClickListener) {
		mMenuButtonOnClickListener = onClickListener;
	}

}
