package com.common.android.mediaplayer;

public interface PlaylistPlayer {
	public interface OnPreparedListener {
		void onPrepared(MediaPlayerInterface.MediaInfo mediaInfo);
	}
	
	public interface OnPlaylistPositionChangeListener {
		/**
		 * realPosition is the index in the playlist itself, not in any shuffled order.
		 */
		void onPlaylistPositionChanged(PlaylistAccessor playlist, int realPosition, MediaPlayerInterface.MediaInfo mediaInfo);
	}
	
	public interface OnCompletionListener {
		void onCompletion();
	}

	/**
	 * Start playing an entire playlist
	 */
	void play(PlaylistAccessor playlist);

	/**
	 * Start playing a playlist from the given position
	 */
	void play(PlaylistAccessor playlist, int startPosition);

	/**
	 * Getting the current playlist
	 */
	PlaylistAccessor getPlaylist();

	/**
	 * Off stops at either end, All wraps around the list, and One keeps moving back to the current
	 * item.
	 */
	enum RepeatMode { Off, All, One };
	RepeatMode getRepeatMode();
	void setRepeatMode(RepeatMode repeatMode);

	/**
	 * Turning shuffle on builds a new random order that starts from the current item; turning it
	 * off drops that order.
	 */
	void setShufflePlayOn(boolean on);
	boolean isShufflePlayOn();
	
	void notifyPlaylistContentChanged(PlaylistAccessor playlist);

	/** Returns the number of media items in the list */
	int getListCount();

	/**
	 * The current position, -1 if none
	 */
	int getCurrentPosition();

	/**
	 * Get the media item at the current position
	 */
	MediaPlayerInterface.MediaInfo getCurrentMedia();

	/**
	 * Jump to the next media item
	 * @return if any next media item exists
	 */
	boolean moveToNext();

	/**
	 * Jump to the previous media item
	 * @return if any previous media item exists
	 */
	boolean moveToPrevious();

	/**
	 * Move to the item at a specific position 
	 */
	boolean moveToPosition(int position);

	/**
	 * Check for a previous track
	 * @return true if previous exist, false otherwise
	 */
	boolean hasPrevious();
	/**
	 * Check for a next track
	 * @return true if next exist, false otherwise
	 */
	boolean hasNext();

	void registerOnPlaylistPositionChangeListener(OnPlaylistPositionChangeListener listener);
	void unregisterOnPlaylistPositionChangeListener(OnPlaylistPositionChangeListener listener);

	void registerOnMediaPreparedListener(OnPreparedListener listener);
	void unregisterOnMediaPreparedListener(OnPreparedListener listener);

	void registerOnMediaCompletionListener(OnCompletionListener listener);
	void unregisterOnMediaCompetionListener(OnCompletionListener listener);

	CoverArtPresenter getCoverArtPresenter();
	void setCoverArtPresenter(CoverArtPresenter coverArtPresenter);
}
