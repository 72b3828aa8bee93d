/*
 * Lists the delegate's playlist in a ListView, marks and scrolls to the track the player is on,
 * and shows that track's title. Tapping a row moves playback there when the player is on this
 * playlist. Delegate lookup follows the same pattern as the controller: the host activity is cast
 * to DelegateProvider, and a no-op Delegate stands in when none is available. Position events
 * arrive through onPlaylistPositionChangeListener, which is registered on resume or onPlayerReady
 * and removed on pause or destroy. An event is applied only when its playlist's row id matches the
 * managed playlist. reloadPlaylist pushes fresh playlist data into the existing adapter.
 */
package app.playlist.player;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.R;
import app.playlist.Constants;
import app.playlist.volley.VolleyUtil;

import com.a4.multiclip.BaseFragment;
import com.android.volley.toolbox.ImageLoader;
import com.common.android.mediaplayer.MediaPlayerInterface;
import com.common.android.mediaplayer.PlaylistAccessor;
import com.common.android.mediaplayer.PlaylistPlayer;

public class PlaylistPlayerPlaylistFragment extends BaseFragment {
    private ListView mListView;
    private TextView mPlayingTitleText;
    /**
     * Reassigned from the delegate on each setPlayingPosition call and read only there.
     */
    private PlaylistAccessorImpl playlist;
    private PlaylistAdapter mAdapter;
	private ImageLoader mImageLoader;
    
    public static PlaylistPlayerPlaylistFragment newInstance() {
    	PlaylistPlayerPlaylistFragment fragment = new PlaylistPlayerPlaylistFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
	public static interface Delegate {
		public PlaylistPlayer getPlayer();
		public PlaylistAccessorImpl getPlaylist();

		static final Delegate NULL=new Delegate() {
			public PlaylistPlayer getPlayer() {
				return null;
			}
			public PlaylistAccessorImpl getPlaylist() {
				return null;
			}
		};
	}

	public static interface DelegateProvider {
		public Delegate getDelegate(PlaylistPlayerPlaylistFragment owner);
	}
	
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
	
	private PlaylistPlayer getPlayerForThisPlaylist() {
		PlaylistPlayer player=getPlayer();
		if (player!=null && !equalsToThisPlaylist(player.getPlaylist())) {
			player=null;
		}
		return player;
	}
	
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
		// A new image loader is built on each view creation and passed to the adapter.
		mImageLoader = VolleyUtil.createImageLoader(getActivity(), Constants.IMAGE_CACHE_SIZE);
		mAdapter = new PlaylistAdapter(getActivity(), null, mImageLoader);
		
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.player__fragment_playlist, container, false);
        
        mPlayingTitleText = (TextView)view.findViewById(R.id.text_title);
        
		mListView = (ListView)view.findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
        // Single-choice mode makes setItemChecked mark exactly one row as the playing one.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // The delegate's playlist may still be null here if the host is not ready; reloadPlaylist
        // can swap it in later.
        mAdapter = new PlaylistAdapter(getActivity(), getManagingPlaylist(), mImageLoader);
		mListView.setAdapter(mAdapter);

        return view;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	PlaylistPlayer player=getPlayer();
    	if (player!=null) {
    		player.unregisterOnPlaylistPositionChangeListener(onPlaylistPositionChangeListener);
    	}
    }
    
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
    public void onResume() {
    	super.onResume();
    	
    	// Re-reads the current position after registering, to catch moves made while paused.
    	registerObserver();
    	
    	PlaylistPlayer player=getPlayer();
    	if (player!=null && equalsToThisPlaylist(player.getPlaylist())) {
    		setPlayingPosition(player.getCurrentPosition());
    	}
    }
    
    /**
     * Checks, selects and smooth-scrolls to the row, then shows the title of the media at that
     * index, taken as PlayerMediaInfo. Example: position 3 marks and scrolls to the fourth row and
     * shows its title.
     */
    private void setPlayingPosition(int position) {
    	// mListView is null until onCreateView has run, so early events are dropped.
    	if (mListView!=null) {
			mListView.setItemChecked(position, true);
    		mListView.setSelection(position);
    		mListView.smoothScrollToPosition(position);
    		
    		String title=null;
    		playlist=getManagingPlaylist();
    		if (playlist!=null) {
    			PlayerMediaInfo media=(PlayerMediaInfo)playlist.getMediaInfo(position);
    			if (media!=null) {
    				title=media.getTitle();
    			}
    		}
    		if (TextUtils.isEmpty(title)) {
    			title=null;
    		}
    		// mPlayingTitleText is used without a null check, so the layout must contain
    		// text_title.
    		mPlayingTitleText.setText(title);
    	}    	
    }
    
    /**
     * Lets the host hand over a player that became available after onResume, then syncs the
     * highlighted row.
     */
    public void onPlayerReady() {
    	registerObserver();
    	PlaylistPlayer player=getPlayer();
    	if (player!=null && equalsToThisPlaylist(player.getPlaylist())) {
    		setPlayingPosition(player.getCurrentPosition());
    	}
    }
    
    /**
     * The list position is passed straight to the player as a playlist index. Taps are ignored
     * unless the player is on this playlist.
     */
    private android.widget.AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			PlaylistPlayer player=getPlayerForThisPlaylist();
			if (player!=null) {
				player.moveToPosition(position);
			}
		}
	};
	
	private PlaylistPlayer.OnPlaylistPositionChangeListener onPlaylistPositionChangeListener=new PlaylistPlayer.OnPlaylistPositionChangeListener() {
		public void onPlaylistPositionChanged(PlaylistAccessor playlist,
				int position, MediaPlayerInterface.MediaInfo media) {
			
			// Position changes for other playlists are ignored.
			if (equalsToThisPlaylist(playlist)) {
				setPlayingPosition(position);
			}
		}
	};
	
    /**
     * Does nothing before onCreateView, since the adapter does not exist yet.
     */
    public void reloadPlaylist() {
    	if (mAdapter!=null) {
    		mAdapter.swapPlaylist(getManagingPlaylist());
    	}
    }
	
}
