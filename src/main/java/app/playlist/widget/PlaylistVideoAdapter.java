/*
 * Cursor adapter for a playlist's videos in a drag-sortable list, where each row is a checkable
 * frame around the video item layout. bindView reads the video_cache_* columns, hands them to a
 * VideoItemViewBinder, and tags the row and its menu button with a MemberInfo. setActionMode
 * switches every row by rebinding it. Normal mode shows the play and menu buttons. Action mode
 * shows the checkbox and reorder control and hides the menu.
 */
package app.playlist.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.R;
import app.playlist.util.VideoItemViewBinder;

import com.android.volley.toolbox.ImageLoader;
import com.mobeta.android.dslv.DragSortCursorAdapter;

import common.widget.ViewHolder;

public class PlaylistVideoAdapter extends DragSortCursorAdapter {


	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;

	private View.OnClickListener mMenuButtonOnClickListener;

	private boolean mActionMode;


	public PlaylistVideoAdapter (Context context, Cursor cursor, ImageLoader imageLoader) {
		super(context, cursor, true);
		mInflater = LayoutInflater.from(context);
		mImageLoader = imageLoader;
	}


	@TargetApi ( 11 )
	@Override
	public void bindView (View convertView, Context context, Cursor cursor) {
		final long playlistsMemberId = cursor.getInt(
				cursor.getColumnIndex("_id"));
		final String thumbnailUrl = cursor.getString(
				cursor.getColumnIndex("video_cache_thumbnail_uri"));
		final String title = cursor.getString(
				cursor.getColumnIndex("video_cache_title"));
		final String authorName = cursor.getString(
				cursor.getColumnIndex("video_cache_author_name"));
		final long filesize = cursor.getLong(
				cursor.getColumnIndex("video_cache_filesize"));
		final int videoHeight = cursor.getInt(
				cursor.getColumnIndex("video_cache_height"));
		final long videoCacheId = cursor.getLong(
				cursor.getColumnIndex("video_cache_id"));
		final int duration = cursor.getInt(
				cursor.getColumnIndex("video_cache_duration"));

		// Non-positive filesize and duration become -1, and only the height is passed as a
		// dimension, with the width as 0. The menu is also hidden when no listener is set.
		final VideoItemViewBinder binder = new VideoItemViewBinder()
				.thumbnailUrl(thumbnailUrl)
				.title(title)
				.authorName(authorName)
				.filesize(filesize <= 0 ? -1 : filesize)
				.videoDimension(0, videoHeight)
				.duration(duration <= 0 ? -1 : duration)
				.playButtonHidden(false)
				.menuButtonHidden(mActionMode || mMenuButtonOnClickListener == null)
				.checkboxHidden(!mActionMode)
				.reorderControlHidden(!mActionMode);

		binder.bind(convertView, mImageLoader);

		// set MemberInfo
		MemberInfo memberInfo = new MemberInfo();
		// The row and its menu button share one MemberInfo holding the member row id and its video
		// cache id, for click and selection handlers.
		memberInfo.id = playlistsMemberId;
		memberInfo.videoCacheId = videoCacheId;
		convertView.setTag(R.id.TAG_PLAYLIST_MEMBER_INFO, memberInfo);

		// Set click listener for menu button
		final Button menuButton = ViewHolder.get(convertView, R.id.button_menu);
		// The tag and listener are set only when both the button and the listener exist, so an
		// unset listener leaves the button untouched.
		if (menuButton != null && mMenuButtonOnClickListener != null) {
			menuButton.setOnClickListener(mMenuButtonOnClickListener);
			menuButton.setTag(R.id.TAG_PLAYLIST_MEMBER_INFO, memberInfo);
		}
	}


	@Override
	public View newView (Context context, Cursor cursor, ViewGroup parent) {
		return new CheckableFrameLayout(
				context,
				R.layout.playlist__element_playlist_video_item,
				R.id.checkbox
		);
	}


	public void setMenuButtonOnClickListener (View.OnClickListener onClickListener) {
		mMenuButtonOnClickListener = onClickListener;
	}


	public void setActionMode (boolean actionMode) {
		// An unchanged mode returns early; otherwise notifyDataSetChanged rebinds the visible rows
		// so the new visibility flags apply.
		if (mActionMode == actionMode) return;
		mActionMode = actionMode;
		notifyDataSetChanged();
	}


	public static class MemberInfo {

		public long id;
		public long videoCacheId;

	}


}
