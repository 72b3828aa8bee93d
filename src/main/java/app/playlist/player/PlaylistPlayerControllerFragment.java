/*
 * Shows playback controls (previous, next, repeat, shuffle, fullscreen, finish) for a playlist
 * player that the hosting activity supplies. Every lookup goes through getNullableDelegate, which
 * falls back to a no-op Delegate when the activity or its delegate is absent, so callers only have
 * to null-check the player. The player buttons act only when the player's current playlist has the
 * same row id as the delegate's playlist. updateControlButtons refreshes button state on view
 * creation, resume, player-ready, each toggle and each matching position change. The listener is
 * registered in onResume or onPlayerReady and removed in onPause or onDestroy.
 */
package app.playlist.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import app.R;

import com.a4.multiclip.BaseFragment;
import com.common.android.mediaplayer.MediaPlayerInterface;
import com.common.android.mediaplayer.PlaylistAccessor;
import com.common.android.mediaplayer.PlaylistPlayer;

public class PlaylistPlayerControllerFragment extends BaseFragment {
	private Button repeatModeButton, shuffleModeButton;
	private ImageButton previousButton, nextButton;
	private Button finishButton, fullscreenButton;

	/**
	 * One listener serves all buttons and dispatches by identity. Finish and fullscreen go
	 * straight to the delegate and need no player. The other buttons do nothing unless the player
	 * is currently on this fragment's playlist.
	 */
	private View.OnClickListener mButtonOnClickListener=new View.OnClickListener() {
		public void onClick(View view) {
			if (view==finishButton) {
				getNullableDelegate().onFinishing();
			} else if(view==fullscreenButton) {
                getNullableDelegate().enterFullscreen();
			} else {
				PlaylistPlayer player=getPlayerForThisPlaylist();
				if (player!=null) {
					if (view==repeatModeButton) {
						toggleRepeatMode();
					} else if (view==shuffleModeButton) {
						toggleShuffleMode();
					} else if (view==previousButton) {
						player.moveToPrevious();
					} else if (view==nextButton) {
						player.moveToNext();
					}
				}
			}
		}
		
	};
	
	public static PlaylistPlayerControllerFragment newInstance() {
		PlaylistPlayerControllerFragment fragment = new PlaylistPlayerControllerFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The contract the hosting activity fulfils. NULL returns a null player and playlist and
	 * ignores the callbacks, so it can be called without a null check on the delegate.
	 */
	public static interface Delegate {
		public PlaylistPlayer getPlayer();
		public PlaylistAccessorImpl getPlaylist();
		public void onFinishing();
        public void enterFullscreen();

		static final Delegate NULL=new Delegate() {
			public PlaylistPlayer getPlayer() {
				return null;
			}
			public PlaylistAccessorImpl getPlaylist() {
				return null;
			}
            public void onFinishing() { }
            public void enterFullscreen() { }
		};
	}
	
	public static interface DelegateProvider {
		public Delegate getDelegate(PlaylistPlayerControllerFragment owner);
	}
	
	/**
	 * getActivity() is cast to DelegateProvider, so a host that does not implement it throws
	 * ClassCastException. Before attach or after detach the activity is null and NULL is returned.
	 */
	private Delegate getNullableDelegate() {
		DelegateProvider provider=(DelegateProvider)getActivity();
		Delegate delegate;
		if (provider==null) {
			delegate=Delegate.NULL;
		} else {
			delegate=provider.getDelegate(this);
			if (delegate==null) delegate=Delegate.NULL;
		}
		return delegate;
	}
	
	private PlaylistPlayer getPlayer() {
		return getNullableDelegate().getPlayer();
	}
	
	private PlaylistAccessorImpl getManagingPlaylist() {
		return getNullableDelegate().getPlaylist();
	}
	
	/**
	 * Returns null when the player is on a different playlist, so these controls cannot step
	 * through a playlist this screen does not manage.
	 */
	private PlaylistPlayer getPlayerForThisPlaylist() {
		PlaylistPlayer player=getPlayer();
		if (player!=null && !equalsToThisPlaylist(player.getPlaylist())) {
			player=null;
		}
		return player;
	}
	
	/**
	 * Compares by row id, not by reference, and casts the incoming accessor to
	 * PlaylistAccessorImpl. Example: player playlist row 7 and managed playlist row 7 gives true;
	 * a null managed playlist gives false.
	 */
	private boolean equalsToThisPlaylist(PlaylistAccessor playlist) {
		boolean result=false;

		if (playlist!=null) {
			PlaylistAccessorImpl managedPlaylist=getManagingPlaylist();
			if (managedPlaylist!=null && 
				((PlaylistAccessorImpl)playlist).getRowId()==managedPlaylist.getRowId()) {
				result=true;
			}
		}
		
		return result;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.player__fragment_controller, container, false);
        
        // Previous and next must exist in the layout. Repeat, shuffle and fullscreen are looked up
        // and null-checked, so the layout may omit them.
        previousButton = (ImageButton)view.findViewById(R.id.button_previous);
        previousButton.setOnClickListener(mButtonOnClickListener);
        
        nextButton = (ImageButton)view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(mButtonOnClickListener);
        
        finishButton = null;
        if (finishButton!=null) {
        	finishButton.setVisibility(View.GONE);
        	finishButton.setOnClickListener(mButtonOnClickListener);
        }
        
        repeatModeButton = (Button)view.findViewById(R.id.button_repeat_mode);
        if (repeatModeButton!=null) {
        	repeatModeButton.setOnClickListener(mButtonOnClickListener);
        }
        shuffleModeButton = (Button)view.findViewById(R.id.button_shuffle_mode);
        if (shuffleModeButton!=null) {
        	shuffleModeButton.setOnClickListener(mButtonOnClickListener);
        }
        fullscreenButton=(Button)view.findViewById(R.id.button_fullscreen);
        if (fullscreenButton!=null) {
            fullscreenButton.setOnClickListener(mButtonOnClickListener);
        }

        // With no player yet, prev/next start disabled and both labels read Off.
        updateControlButtons();
        
        return view;
    }
    
	/**
	 * The player reports position changes for whatever playlist it is playing. Only changes for
	 * this playlist refresh the buttons, since hasPrevious/hasNext depend on the position.
	 */
	private PlaylistPlayer.OnPlaylistPositionChangeListener onPlaylistPositionChangeListener=new PlaylistPlayer.OnPlaylistPositionChangeListener() {
		public void onPlaylistPositionChanged(PlaylistAccessor playlist,
				int position, MediaPlayerInterface.MediaInfo media) {
			if (equalsToThisPlaylist(playlist)) {
				updateControlButtons();
			}
		}
	};
	
    private void registerObserver() {
    	PlaylistPlayer player=getPlayer();
    	if (player!=null) {
    		player.registerOnPlaylistPositionChangeListener(onPlaylistPositionChangeListener);
    	}
    }
    
    private void unregisterObserver() {
    	PlaylistPlayer player=getPlayer();
    	if (player!=null) {
    		player.unregisterOnPlaylistPositionChangeListener(onPlaylistPositionChangeListener);
    	}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unregisterObserver();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// The listener is active only between resume and pause.
    	unregisterObserver();    	
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Refreshing before registering makes the buttons reflect changes made while the fragment
    	// was paused.
    	updateControlButtons();
    	registerObserver();
    }
    
    private void updatePrevNextButtons() {
    	// Both buttons stay disabled when there is no player or it is on another playlist.
    	boolean prevEnabled=false, nextEnabled=false;
    	
    	PlaylistPlayer player=getPlayerForThisPlaylist();
    	if (player!=null) {
    		prevEnabled=player.hasPrevious();
    		nextEnabled=player.hasNext();
    	}
    	if (previousButton!=null) {
            previousButton.setEnabled(prevEnabled);
    	}
    	if (nextButton!=null) {
    		nextButton.setEnabled(nextEnabled);
    	}
    }
    
    private PlaylistPlayer.RepeatMode getRepeatMode() {
    	PlaylistPlayer player=getPlayer();
    	// With no player this reports Off, so the label shows Off.
    	return (player==null)?PlaylistPlayer.RepeatMode.Off:player.getRepeatMode();
    }
    
    private void updateRepeatModeButton(Button button) {
    	if (button!=null) {
    		PlaylistPlayer.RepeatMode repeatMode=getRepeatMode();
    		int resId=R.string.player__repeat_mode_button_off;
    		switch (repeatMode) {
    		case Off:
    			resId=R.string.player__repeat_mode_button_off;
    			break;
    		case All:
    			resId=R.string.player__repeat_mode_button_all;
    			break;
    		case One:
    			resId=R.string.player__repeat_mode_button_one;
    			break;
    		}
        	button.setText(resId);    		
    	}
    }
    
    private void toggleRepeatMode() {
    	// The initial value is needed because a switch over an enum does not count as assigning in
    	// every case. The cycle is Off → All → One → Off.
    	PlaylistPlayer.RepeatMode nextMode=PlaylistPlayer.RepeatMode.Off;
    	
    	PlaylistPlayer.RepeatMode currentMode=getRepeatMode();
		switch (currentMode) {
		case Off:
			nextMode=PlaylistPlayer.RepeatMode.All;
			break;
		case All:
			nextMode=PlaylistPlayer.RepeatMode.One;
			break;
		case One:
			nextMode=PlaylistPlayer.RepeatMode.Off;
			break;
		}
		
		// The new mode is applied only if a player exists, but the labels are refreshed either
		// way.
		if (getPlayer()!=null) {
			getPlayer().setRepeatMode(nextMode);
		}
		
		updateControlButtons();
    }
    
    private boolean isShufflePlayOn() {
    	PlaylistPlayer player=getPlayer();
    	return (player==null)?false:player.isShufflePlayOn();
    }
    
    private void updateShuffleModeButton(Button button) {
    	if (button!=null) {
    		boolean isOn=isShufflePlayOn();
    		button.setText(isOn?R.string.player__shuffle_button_on:R.string.player__shuffle_button_off);
    	}
    }
    
    private void toggleShuffleMode() {
    	// With no player, isShufflePlayOn is false, so shuffleOn becomes true but is never
    	// applied.
    	boolean shuffleOn=!isShufflePlayOn();
    	
		if (getPlayer()!=null) {
			getPlayer().setShufflePlayOn(shuffleOn);
		}
		
		updateControlButtons();
    }
    
    private void updateControlButtons() {
    	updatePrevNextButtons();
    	updateRepeatModeButton(repeatModeButton);
    	updateShuffleModeButton(shuffleModeButton);
    }
	
    /**
     * Lets the host report a player that became available later. onResume may have run while
     * getPlayer() returned null and registered nothing.
     */
    public void onPlayerReady() {
    	updateControlButtons();
    	registerObserver();
    }
    
}
