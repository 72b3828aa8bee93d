/*
 * Plays a PlaylistAccessor through a MediaPlayerInterface, keeping the current position and
 * picking the next item from the repeat mode and an optional shuffle order. Navigation calls pick
 * a target with calculatePositionMovedBy, then playMediaAt starts playback and notifies position
 * listeners. The wrapped player's callbacks come back here. Preparation notifies listeners and
 * shows or hides cover art, and completion notifies listeners before advancing. Shuffle state
 * lives in a ShufflePlayList; it is rebuilt on a direct jump and when a repeat-all pass runs out.
 */
package com.common.android.mediaplayer;

import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public class PlaylistPlayerImpl implements PlaylistPlayer {
	private MediaPlayerInterface mediaPlayerInterface;
	
	private PlaylistAccessor playlist;
	
	private RepeatMode repeatMode = RepeatMode.Off;
	/**
	 * Non-null exactly when shuffle is on; it holds the shuffled order and the cursor into it.
	 */
	private ShufflePlayList shufflePlayList;
	
	/**
	 * HashSet stores a repeated registration once, and notification order is unspecified.
	 */
	private Set<OnPlaylistPositionChangeListener> onPlaylistPositionChangeListeners = new HashSet<OnPlaylistPositionChangeListener>();
	private Set<OnPreparedListener> onPreparedListeners = new HashSet<OnPreparedListener>();
	private Set<OnCompletionListener> onCompletionListeners = new HashSet<OnCompletionListener>();
	
	/**
	 * Stays -1 until media has been found at a requested position.
	 */
	private int currentPosition = -1;
	
	private CoverArtPresenter coverArtPresenter;
	
	/**
	 * Empty list returned by getNullablePlaylist when no playlist is set, so lookups give null, -1
	 * or zero without null checks.
	 */
	private static PlaylistAccessor NullPlaylist = new PlaylistAccessor() {
		@Override
		public MediaPlayerInterface.MediaInfo getMediaInfo(int position) { return null; }
		
		@Override
		public int getItemPosition(Object itemId) { return -1; }
		
		@Override
		public Object getListId() { return null; }
		
		@Override
		public Object getItemId(int position) { return null; }
		
		@Override
		public int getCount() { return 0; }
	};
	
	private PlaylistPlayerImpl() { }
	
	/**
	 * The listener fields are initialized before the constructor body runs, so the objects
	 * registered here are non-null.
	 */
	public PlaylistPlayerImpl(MediaPlayerInterface mediaPlayerInterface) {
		this.mediaPlayerInterface = mediaPlayerInterface;
		
		this.mediaPlayerInterface.setOnPreparedListener(onPreparedListener);
		this.mediaPlayerInterface.setOnCompletionListener(onCompletionListener);
	}

	public MediaPlayerInterface getMediaPlayerInterface() {
		return mediaPlayerInterface;
	}
	
	@Override
	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	@Override
	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}
	
	@Override
	public void setShufflePlayOn(boolean on) {
		// Returns early when the state is unchanged, so turning shuffle on twice keeps the
		// existing order.
		if (isShufflePlayOn() == on)
			return;
		
		if (!on)  {
			shufflePlayList = null;
		} else {
			// The new order puts the current item first, or no pinned item when the position is
			// -1, and the rest follow at random.
			shuffle(currentPosition);
		}
	}

	@Override
	public boolean isShufflePlayOn() {
		return shufflePlayList != null;
	}
	
	@Override
	public void registerOnPlaylistPositionChangeListener(OnPlaylistPositionChangeListener listener) {
		onPlaylistPositionChangeListeners.add(listener);
	}
	
	@Override
	public void unregisterOnPlaylistPositionChangeListener(OnPlaylistPositionChangeListener listener) {
		onPlaylistPositionChangeListeners.remove(listener);
	}
	
	@Override
	public void registerOnMediaPreparedListener(OnPreparedListener listener) {
		onPreparedListeners.add(listener);
	}
	
	@Override
	public void unregisterOnMediaPreparedListener(OnPreparedListener listener) {
		onPreparedListeners.remove(listener);
	}
	
	@Override
	public void registerOnMediaCompletionListener(OnCompletionListener listener) {
		onCompletionListeners.add(listener);
	}
	
	@Override
	public void unregisterOnMediaCompetionListener(OnCompletionListener listener) {
		onCompletionListeners.remove(listener);
	}
	
	private PlaylistAccessor getNullablePlaylist() {
		return playlist == null ? NullPlaylist : playlist;
	}
	
	@Override
	public void play(PlaylistAccessor playlist) {
		// With shuffle on, a fresh order with no pinned item is built and moveBy(1) plays its
		// first entry, instead of starting at position 0.
		if (isShufflePlayOn()) {
			this.playlist = playlist;
			reshuffle(-1);
			moveBy(1);
		} else {
			play(playlist, 0);
		}
	}
	
	@Override
	public void play(PlaylistAccessor playlist, int startPosition) {
		this.playlist = playlist;
		moveToPosition(startPosition);
	}
	
	@Override
	public PlaylistAccessor getPlaylist() {
		return playlist;
	}
	
	@Override
	public void notifyPlaylistContentChanged(PlaylistAccessor playlist) {
		if (!playlistEquals(this.playlist, playlist)) {
		}
	}
	
	/**
	 * Lists match only when both are non-null and report equal non-null list ids; the same
	 * instance with a null id gives false.
	 */
	private boolean playlistEquals(PlaylistAccessor list1, PlaylistAccessor list2) {
		if (list1 == null || list2 == null)
			return false;

		Object list1Id = list1.getListId();
		Object list2Id = list2.getListId();
		
		return list1Id != null && list2Id != null && list1Id.equals(list2Id);
	}

	@Override
	public int getListCount() {
		return getNullablePlaylist().getCount();
	}

	@Override
	public int getCurrentPosition() {
		return currentPosition;
	}

	@Override
	public MediaPlayerInterface.MediaInfo getCurrentMedia() {
		// With no current position this asks for index -1; the empty list answers null.
		return getNullablePlaylist().getMediaInfo(currentPosition);
	}

	@Override
	public boolean moveToNext() {
		return moveBy(1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveBy(-1);
	}

	@Override
	public boolean moveToPosition(int position) {
		boolean ret = playMediaAt(position);
		if (ret) {
			// After a direct jump the shuffle order is rebuilt with this position first, so next
			// and previous continue from here rather than from the old order.
			if (isShufflePlayOn()) {
				reshuffle(position);
			} 
		} 
		
		return ret;
	}
	
	private boolean playMediaAt(int position) {
		// A null item means the position cannot be played; the method returns false and changes
		// nothing.
		MediaPlayerInterface.MediaInfo mediaToPlay = getNullablePlaylist().getMediaInfo(position);
		if (mediaToPlay == null)
			return false;
		
		currentPosition = position;
		if (position < 0 || position >= getListCount()) 
			return false;

		
		// Moves the shuffle cursor onto this position when it sits next to the cursor.
		if (isShufflePlayOn()) {
			shufflePlayList.markPlayed(position);
		}

		mediaPlayerInterface.playMedia(mediaToPlay);
		
		// Listeners receive the real playlist index, not the index within the shuffled order.
		for (OnPlaylistPositionChangeListener l : onPlaylistPositionChangeListeners) {
			l.onPlaylistPositionChanged(playlist, currentPosition, mediaToPlay);
		}
		
		return true;
	}

	private boolean moveBy(int offset) {
		return moveBy(offset, getRepeatMode());
	}

	private boolean moveBy(int offset, RepeatMode repeatMode) {
		int nextPosition = calculatePositionMovedBy(offset, repeatMode);

		// At the end of a shuffled list with repeat all, start over with a new shuffle
		if (nextPosition < 0) {
			if (repeatMode == RepeatMode.All && isShufflePlayOn() && offset > 0) {
				reshuffle(currentPosition);
				// The new order pins the current item at index 0 with the cursor on it, so the
				// next step gives another item: three items with current 2 give [2, x, y], and
				// next is x. A one-item list still yields -1.
				nextPosition = calculatePositionMovedBy(offset, repeatMode);
			}
				
			if (nextPosition < 0)
				return false;
		}
		
		return playMediaAt(nextPosition);
	}

	/**
	 * Returns -1 when no move is possible. Without shuffle, Off stops at the ends, All wraps and
	 * One repeats the current item. With five items at position 4 and offset +1, the target is 5;
	 * All gives (5+5)%5 = 0, and Off gives -1.
	 */
	private int calculatePositionMovedBy(int offset, RepeatMode repeatMode) {
		assert offset == 1 || offset == -1;
		
		if (playlist == null)
			return -1;

		if (isShufflePlayOn()) {
			return calculatePositionMovedBy(shufflePlayList, offset, repeatMode);
		} else {
			switch(repeatMode) {
			case All:
			case Off:
				int listCount = getListCount();
				int currentPosition = getCurrentPosition();

				if (listCount == 0)
					return -1;
				
				int expectedPosition = currentPosition + offset;
				
				if (!(expectedPosition >= 0 && expectedPosition < listCount))
					expectedPosition = repeatMode == RepeatMode.Off ? -1 : (expectedPosition + listCount) % listCount;
				
				return expectedPosition;
			case One:
				return getCurrentPosition();
			}

			return -1;
		}
	}
	
	/**
	 * In shuffle mode Off and All both step through the order without wrapping; wrapping for All
	 * comes from moveBy rebuilding the order.
	 */
	private int calculatePositionMovedBy(ShufflePlayList shufflePlayList, int offset, RepeatMode repeatMode) {
		assert offset == 1 || offset == -1;

		int nextPosition = -1;
		switch(repeatMode) {
		case All:
		case Off:
			if (offset == 1)
				nextPosition = shufflePlayList.getNextPosition();
			else if (offset == -1)
				nextPosition = shufflePlayList.getPreviousPosition();
			
			break;
		case One:
			 nextPosition = getCurrentPosition();
			break;
		}
		
		return nextPosition;
	}

	@Override
	public boolean hasPrevious() {
		return calculatePositionMovedBy(-1, getRepeatMode()) >= 0;
	}

	@Override
	public boolean hasNext() {
		// With shuffle and repeat all this is true even at the end of the order, since moveBy
		// starts a new shuffle there.
		return calculatePositionMovedBy(1, getRepeatMode()) >= 0 || (isShufflePlayOn() && getRepeatMode() == RepeatMode.All);
	}
	
	
	/**
	 * Rebuilds only when shuffle is already on, whereas shuffle() switches it on.
	 */
	private void reshuffle(int currentPlayingPosition) {
		if (isShufflePlayOn()) {
			shuffle(currentPlayingPosition);
		}
	}
	
	private void shuffle(int currentPlayingPosition) {
		shufflePlayList = new ShufflePlayList(getPlaylist(), currentPlayingPosition);
	}
	
	private MediaPlayerInterface.OnPreparedListener onPreparedListener = new MediaPlayerInterface.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayerInterface mediaPlayerInterface) {
			// Callbacks from any player other than the wrapped one are ignored.
			if (PlaylistPlayerImpl.this.mediaPlayerInterface == mediaPlayerInterface) {
				MediaPlayerInterface.MediaInfo prepared = mediaPlayerInterface.getCurrentMedia();
				onMediaPrepared(prepared);
			}
		}
	};
	
	private void onMediaPrepared(MediaPlayerInterface.MediaInfo preparedMedia) {
		for (OnPreparedListener l : onPreparedListeners) {
			l.onPrepared(preparedMedia);
		}
		
		// Cover art is updated only when a presenter is set and the prepared URI matches the
		// current playlist item, so a prepare that arrives after moving on is not shown.
		if (shouldSupportCoverArt()) {
			MediaPlayerInterface.MediaInfo currentMedia = getCurrentMedia();
			if (currentMedia != null && preparedMedia.getUri().equals(currentMedia.getUri())) {
				if (isCurrentMediaAudioOnly(preparedMedia)) {
					showCoverArt(preparedMedia);
				} else {
					hideCoverArt(preparedMedia);
				}
			}
		}
	}
	
	/**
	 * For file URIs on API 14 and later, the file's metadata is read, and a missing video-track
	 * entry means audio only. Other URIs and older platforms ask the wrapped player.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean isCurrentMediaAudioOnly(MediaPlayerInterface.MediaInfo media) {
		boolean audioOnly;
		Uri mediaUri = media.getUri();

		if ("file".equals(mediaUri.getScheme()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// For local files, check the file's metadata for a video track
			MediaMetadataRetriever retriverer = new MediaMetadataRetriever();
			try {
				retriverer.setDataSource(mediaUri.getPath());
				audioOnly = retriverer.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null;
			} finally {
				try {
					// Runs in finally so the retriever is released even when setDataSource throws.
					retriverer.release();
				} catch (Exception e) {
					// Releasing is best effort; the metadata result stands.
				}
			}
		} else {
			audioOnly = mediaPlayerInterface.isCurrentMediaAudioOnly();
		}
		
		return audioOnly;
	}
	
	private MediaPlayerInterface.OnCompletionListener onCompletionListener = new MediaPlayerInterface.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayerInterface mediaPlayer) {
			PlaylistPlayerImpl.this.onCompletion();
		}
	};
	
	/**
	 * Listeners run before advancing, so they still see the finished item as current; moveToNext
	 * follows the repeat mode, and One replays the same item.
	 */
	private void onCompletion() {
		for (OnCompletionListener l : onCompletionListeners) {
			l.onCompletion();
		}
		
		moveToNext();
	}
	
	private boolean shouldSupportCoverArt() {
		return coverArtPresenter != null;
	}
	
	@Override
	public CoverArtPresenter getCoverArtPresenter() {
		return coverArtPresenter;
	}
	
	@Override
	public void setCoverArtPresenter(CoverArtPresenter coverArtPresenter) {
		this.coverArtPresenter = coverArtPresenter;
	}
	
	private void showCoverArt(MediaPlayerInterface.MediaInfo media) {
		if (coverArtPresenter != null) {
			coverArtPresenter.showCoverArt(media);
		}
	}
	
	private void hideCoverArt(MediaPlayerInterface.MediaInfo media) {
		if (coverArtPresenter != null) {
			coverArtPresenter.hideCoverArt();
		}
	}
}
