/*
 * Plays a video playlist with a media controller, a single-page playlist pager and a controller
 * fragment. A "play" intent loads a playlist from the content provider by row id. A "view" intent
 * reattaches to whatever playlist the running player already holds. PlaylistPlayerManager connects
 * to the player service asynchronously, so play requests made before onConnected are parked in
 * mPendingArgs and replayed there. setupView and setupFullscreenVideoView re-parent the video and
 * pager views into freshly inflated layouts. Fragments reach the player and playlist through the
 * delegates returned by getDelegate.
 */
package app.playlist.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

import app.MediaPlayerService;
import app.R;
import app.playlist.player.CoverArtManager;
import app.playlist.player.PlaylistAccessorImpl;
import app.playlist.player.PlaylistPlayerControllerFragment;
import app.playlist.player.PlaylistPlayerPlaylistFragment;
import app.playlist.provider.VideoCacheContentProvider;
import app.widget.VideoView;

import com.a4.multiclip.BaseFragmentActivity;
import com.a4.multiclip.CCM;
import com.a4.multiclip.player.MediaPlayerNotificationManager;
import com.common.android.mediaplayer.AbsMediaPlayerService;
import com.common.android.mediaplayer.CoverArtPresenter;
import com.common.android.mediaplayer.MediaPlayerInterface;
import com.common.android.mediaplayer.PlaylistAccessor;
import com.common.android.mediaplayer.PlaylistPlayer;
import com.common.android.mediaplayer.util.PlaylistPlayerManager;

public class VideoPlayActivity extends BaseFragmentActivity implements PlaylistPlayerControllerFragment.DelegateProvider, PlaylistPlayerPlaylistFragment.DelegateProvider, BaseFragmentActivity.ActivityBaseBannerAd {
    private static final String TAG = VideoPlayActivity.class.getSimpleName();

    /**
     * handleIntent finishes the activity for any action other than these two, including a null
     * action.
     */
    private static final String ACTION_PLAY = "play";
    private static final String ACTION_VIEW = "view";


    /**
     * A missing playlist id reads as 0, which handlePlayAction treats as invalid and finishes.
     */
    private static final String EXTRA_PLAYLIST_ID = "playlistId";
    private static final String EXTRA_PLAYLIST_POSITION = "playlistPosition";


    /**
     * Created on the thread that constructs the activity; it delays the system UI hide task and
     * defers attaching the media controller after connection.
     */
    private Handler mHandler = new Handler();
    private Bundle mArgs = new Bundle();

    private VideoView mVideoView;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; onConnected checks it so the
     * display is attached whichever of surface creation and connection happens first.
     */
    private SurfaceHolder mSurfaceHolder;
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clears the holder and detaches the display so the player is not left pointing at a
            // destroyed surface.
            VideoPlayActivity.this.mSurfaceHolder = null;

            if (player != null) {
                playerManager.setDisplay(null);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // If the player is already connected the display is attached now; otherwise
            // onConnected attaches it later using the stored holder.
            VideoPlayActivity.this.mSurfaceHolder = holder;

            if (player != null) {
                playerManager.setDisplay(mSurfaceHolder, shouldReset());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }
    };


    private MediaController mMediaController;

    private ViewPager mViewPager;
    private PagerAdapter mPlaylistPagerAdapter;
    private PlaylistPlayerPlaylistFragment playlistFragment;


    private ImageView coverArtView;

    /**
     * True only after setupFullscreenVideoView and false after setupView; it switches the touch
     * behaviour and the visibility of the close-fullscreen menu item.
     */
    private boolean mFullscreenVideoView;

    /**
     * Kept because onConnected can arrive after handleIntent and must know whether to replay
     * pending args or reattach to the running playlist.
     */
    private String mCurrentAction;

    private PlaylistPlayerManager playerManager = new PlaylistPlayerManager(this, getMediaPlayerServiceClass(), new PlaylistPlayerManagerCallback());
    /**
     * Start index handed to player.play when the play action code is 3.
     */
    private int mPlaylistPosition;

    private PlaylistAccessorImpl playlist;
    private PlaylistPlayer player;
    private PlaylistPlayerControllerFragment controllerFragment;

    /**
     * Latest play request made while no player was connected; a newer request overwrites it, and
     * onConnected consumes it once.
     */
    private Bundle mPendingArgs;

    /**
     * Installed only after connection. In fullscreen each touch reveals the bars as an overlay,
     * shows the controller with no timeout, and restarts a 3000 ms countdown to hide them again.
     * Outside fullscreen it toggles the controller. It returns false, so the touch is not
     * consumed.
     */
    private View.OnTouchListener mVideoViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mFullscreenVideoView) {
                showSystemUi(true);

                if (mMediaController != null) {
                    if (!mMediaController.isShowing() && !mMediaController.isShown()) {
                        mMediaController.show(0);
                    }
                }
                mHandler.removeCallbacks(mSystemUiHideTask);
                mHandler.postDelayed(mSystemUiHideTask, 3000L);
            } else {
                if (mMediaController != null) {
                    if (mMediaController.isShowing()) {
                        mMediaController.hide();
                    } else {
                        mMediaController.show();
                    }
                }
            }

            return false;
        }
    };

    /**
     * Hides the controller if it is visible, then the system UI and action bar; scheduled only
     * from the fullscreen touch path.
     */
    private Runnable mSystemUiHideTask = new Runnable() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void run() {
            if (mMediaController != null) {
                if (mMediaController.isShowing() || mMediaController.isShown()) {
                    mMediaController.hide();
                }
            }

            hideSystemUi();
        }
    };


    /**
     * Reads the fields at call time, so the playlist fragment sees a null player until onConnected
     * and a null playlist until one is loaded.
     */
    private PlaylistPlayerPlaylistFragment.Delegate playlistDelegate = new PlaylistPlayerPlaylistFragment.Delegate() {

        @Override
        public PlaylistPlayer getPlayer() {
            return player;
        }

        @Override
        public PlaylistAccessorImpl getPlaylist() {
            return playlist;
        }
    };


    /**
     * True below API 11; passed to setDisplay each time the surface is attached.
     */
    protected boolean shouldReset() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }


    /**
     * Starts the activity with the play action; the id must be non-zero or handlePlayAction
     * finishes, and a negative id starts nothing.
     */
    public static void startWithPlaylist(Activity activity, long playlistId, int playlistPosition) {
        Intent intent = new Intent(activity, CCM.activity(VideoPlayActivity.class));
        intent.setAction(ACTION_PLAY);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        intent.putExtra(EXTRA_PLAYLIST_POSITION, playlistPosition);
        activity.startActivity(intent);
    }


    /**
     * Carries no extras; handleViewAction takes the playlist and position from the already running
     * player instead.
     */
    public static Intent createViewIntent(Context context) {
        Intent intent = new Intent(context, CCM.activity(VideoPlayActivity.class));
        intent.setAction(ACTION_VIEW);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, and setupView sets the
        // content view later in this method.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminateVisibility(false);

        super.onCreate(savedInstanceState);

        // Inflated without a parent so setupView and setupFullscreenVideoView can move it between
        // layouts; the surface callback is registered only once, here.
        mVideoView = (VideoView) getLayoutInflater().inflate(R.layout.playlist__element_video_play_video_view, null);
        mVideoView.getHolder().addCallback(mSurfaceHolderCallback);

        mMediaController = new MediaController(this);
        mMediaController.setAnchorView(mVideoView);

        mViewPager = (ViewPager) getLayoutInflater().inflate(R.layout.playlist__element_video_play_view_pager, null);

        // The pager shows a single page, so its title strip is hidden.
        final PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) mViewPager.findViewById(R.id.pager_title_strip);
        if (pagerTitleStrip != null) {
            pagerTitleStrip.setVisibility(View.GONE);
        }

        setupView();

        handleIntent(getIntent());
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A pending fullscreen hide is cancelled and the normal layout is rebuilt, so a
        // configuration change always leaves fullscreen.
        mHandler.removeCallbacks(mSystemUiHideTask);

        setupView();
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupView() {
        // A view can only have one parent, so both reused views are detached first; otherwise
        // addView would throw IllegalStateException. This also frees the pager still attached to
        // the layout discarded by fullscreen mode.
        if (mVideoView != null) {
            if (mVideoView.getParent() != null) {
                ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
            }
        }

        if (mViewPager != null) {
            if (mViewPager.getParent() != null) {
                ((ViewGroup) mViewPager.getParent()).removeView(mViewPager);
            }
        }

        FrameLayout.LayoutParams params;

        setContentView(R.layout.playlist__activity_video_play);
        setActionBar(R.id.toolbar_ab);
        setupActionBar();

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout) findViewById(R.id.frame_video_view)).addView(mVideoView, params);
        ((FrameLayout) findViewById(R.id.frame_view_pager)).addView(mViewPager, params);

        coverArtView = (ImageView) findViewById(R.id.cover_art);
        coverArtView.getParent().bringChildToFront(coverArtView);


        // Returns to non-fullscreen state, and the menu refresh hides the close-fullscreen item.
        showSystemUi();
        mFullscreenVideoView = false;
        supportInvalidateOptionsMenu();


        final long playlistId;
        if (playlist != null) {
            playlistId = playlist.getRowId();
        } else if (getIntent() != null) {
            playlistId = getIntent().getLongExtra(EXTRA_PLAYLIST_ID, 0);
        } else {
            playlistId = 0;
        }

        // A new controller fragment replaces the previous one on every layout rebuild; the field
        // is updated so onConnected notifies the current instance.
        controllerFragment = PlaylistPlayerControllerFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_controller, controllerFragment).commit();
    }


    private void setupActionBar() {
        ActionBar ab = getSupportActionBar();

        // The up arrow is handled in onOptionsItemSelected by finishing the activity.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP
        );

        ab.setHomeButtonEnabled(true);
    }


    /**
     * Only the video view moves into the fullscreen layout; the pager stays attached to the
     * discarded hierarchy until setupView detaches it.
     */
    private void setupFullscreenVideoView() {
        if (mVideoView != null) {
            if (mVideoView.getParent() != null) {
                ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
            }
        }

        setContentView(R.layout.player__fullscreen);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout) findViewById(R.id.frame_video_view)).addView(mVideoView, params);
        setActionBar(R.id.toolbar_ab);
        getSupportActionBar().setShowHideAnimationEnabled(true);

        // Fullscreen starts with the bars hidden, and the menu refresh shows the close-fullscreen
        // item.
        hideSystemUi();
        mFullscreenVideoView = true;
        supportInvalidateOptionsMenu();
    }


    /**
     * Called from onCreate and onNewIntent; the action is stored for a later onConnected, and the
     * extras replace mArgs.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        mCurrentAction = action;

        Bundle extras = intent.getExtras();
        mArgs = extras;

        if (ACTION_PLAY.equals(action)) {
            handlePlayAction(intent);
        } else if (ACTION_VIEW.equals(action)) {
            handleViewAction(intent);
        } else {
            finish();
        }
    }


    private void handlePlayAction(Intent intent) {
        // Both extras default to 0, so an intent without them reaches the finish branch below.
        long playlistId = intent.getLongExtra(EXTRA_PLAYLIST_ID, 0);
        int position = intent.getIntExtra(EXTRA_PLAYLIST_POSITION, 0);


        // ASSERT
        if (playlistId == 0) {
            finish();
            return;
        }


        // Code 3 asks play to start the playlist at mPlaylistPosition. A negative id leaves the
        // code at 0, which play matches to no case.
        int action = 0;
        if (playlistId > 0) {
            // 動画プレイリストをロードする

            updatePlaylist(fetchPlaylist(playlistId), position);
            action = 3;
        }

        supportInvalidateOptionsMenu();

        Bundle args = new Bundle();
        args.putInt("action", action);
        play(args);
    }


    /**
     * Does nothing until a player is connected; onConnected calls it again with a null intent,
     * which is safe because the intent is never read.
     */
    private void handleViewAction(Intent intent) {
        if (player != null) {
            PlaylistAccessor currentPlaylist = player.getPlaylist();
            int playlistPosition = player.getCurrentPosition();

            // プレイリスト再生中
            if (currentPlaylist != null) {
                updatePlaylist((PlaylistAccessorImpl) currentPlaylist, playlistPosition);
            } else {
                finish();
            }

            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Before connection the request is only stored. Afterwards the player service is started and
     * the action code selects the command: 3 plays from mPlaylistPosition, 4 moves by the sign of
     * "move" (0 does nothing), 5 jumps to "position", and any other code is ignored.
     */
    private void play(Bundle args) {
        if (player == null) {
            mPendingArgs = args;
            return;
        }

        Intent intent = new Intent(getApplicationContext(), CCM.service(MediaPlayerService.class));
        startService(intent);

        int action = args.getInt("action");
        switch (action) {
            case 3:
                player.play(playlist, mPlaylistPosition);
                break;
            case 4: {
                int offset = args.getInt("move");
                if (offset < 0) {
                    player.moveToPrevious();
                } else if (offset > 0) {
                    player.moveToNext();
                }
                break;
            }
            case 5: {
                int position = args.getInt("position");
                player.moveToPosition(position);
                break;
            }
        }
    }


    /**
     * Stores the playlist and start position before refreshing fragments, since the fragments read
     * them through the delegates.
     */
    private void updatePlaylist(PlaylistAccessorImpl playlist, int playlistPosition) {
        this.playlist = playlist;
        mPlaylistPosition = playlistPosition;

        updateFragments();
    }


    /**
     * The pager adapter is created and set only on the first call with a playlist, because the
     * local pagerAdapter is non-null only then. Later calls just reload the one shared playlist
     * fragment.
     */
    private void updateFragments() {
        supportInvalidateOptionsMenu();

        final PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
        if (pagerTitleStrip != null) {
            pagerTitleStrip.setVisibility(View.GONE);
        }

        PagerAdapter pagerAdapter = null;

        if (playlist != null) {
            playlist.getRowId();

            if (playlistFragment == null) {
                playlistFragment = PlaylistPlayerPlaylistFragment.newInstance();
            }

            if (mPlaylistPagerAdapter == null) {
                mPlaylistPagerAdapter = new PlaylistPagerAdapter(getSupportFragmentManager());
                pagerAdapter = mPlaylistPagerAdapter;
            }

            playlistFragment.reloadPlaylist();
        }

        if (pagerAdapter != null) {
            if (mViewPager != null) {
                mViewPager.setAdapter(pagerAdapter);
            }
        }
    }


    /**
     * From API 14 the bars are dimmed with low profile, and from API 16 layout fullscreen is
     * added; on every level the action bar is hidden and the window fullscreen flag is set.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }

            mVideoView.setSystemUiVisibility(flags);
        }

        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    private void showSystemUi() {
        showSystemUi(false);
    }


    /**
     * A flags value of 0 clears low profile. With overlay on API 16 and above, layout fullscreen
     * is kept so the video keeps its size while the bars reappear over it.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void showSystemUi(boolean overlay) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int flags = 0;
            if (overlay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }

            mVideoView.setSystemUiVisibility(flags);
        }

        getSupportActionBar().show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Init media player.
        playerManager.start();

        CoverArtManager.getSharedManager().addExtraTaskPerformer(coverArtPresenter);
    }


    @Override
    protected void onStop() {
        // Listeners are removed before the manager stops, pairing with the registrations in
        // onConnected.
        super.onStop();

        if (player != null) {
            player.unregisterOnMediaPreparedListener(mOnPreparedListener);
            player.unregisterOnPlaylistPositionChangeListener(mOnPlaylistPositionChangeListener);
        }

        if (playerManager != null) {
            playerManager.stop();
        }

        CoverArtManager.getSharedManager().removeExtraTaskPerformer(coverArtPresenter);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onPlayerUIDismiss in onPause, telling the notification manager whether this
        // player screen is in the foreground.
        MediaPlayerNotificationManager.getInstance().onPlayerUIPresent();
    }

    @Override
    protected void onPause() {
        super.onPause();

        MediaPlayerNotificationManager.getInstance().onPlayerUIDismiss();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist__activity_video_play, menu);

        // Each supportInvalidateOptionsMenu call after a mode change reruns this, keeping the item
        // in step with mFullscreenVideoView.
        MenuItem item = menu.findItem(R.id.menu_close_fullscreen_video);
        item.setVisible(mFullscreenVideoView);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        final boolean consumed;
        // The pending hide task is cancelled before rebuilding the normal layout; otherwise it
        // could hide the action bar after leaving fullscreen.
        if (id == R.id.menu_close_fullscreen_video) {
            mHandler.removeCallbacks(mSystemUiHideTask);
            setupView();
            consumed = true;
        } else if (id == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }


    /**
     * Refreshes the menu each time the player moves to another item.
     */
    private PlaylistPlayer.OnPlaylistPositionChangeListener mOnPlaylistPositionChangeListener = new PlaylistPlayer.OnPlaylistPositionChangeListener() {
        @Override
        public void onPlaylistPositionChanged(PlaylistAccessor playlist, int previousPosition, MediaPlayerInterface.MediaInfo newMediaInfo) {
            supportInvalidateOptionsMenu();
        }
    };


    private PlaylistPlayer.OnPreparedListener mOnPreparedListener = new PlaylistPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayerInterface.MediaInfo media) {
            if (player != null) {
                supportInvalidateOptionsMenu();
            }
        }
    };


    /**
     * onConnected stores the player, attaches the display, registers listeners and cover art,
     * notifies the playlist fragment, then resolves the pending play or view action. The
     * controller fragment is notified only after that, and media controller setup is posted to run
     * after the callback returns.
     */
    private class PlaylistPlayerManagerCallback implements PlaylistPlayerManager.Callback {
        @Override
        public void onConnected() {
            player = playerManager.getPlaylistPlayer();

            if (mSurfaceHolder != null) {
                playerManager.setDisplay(mSurfaceHolder, shouldReset());
            }

            player.registerOnPlaylistPositionChangeListener(mOnPlaylistPositionChangeListener);
            player.registerOnMediaPreparedListener(mOnPreparedListener);
            player.setCoverArtPresenter(CoverArtManager.getSharedManager().getCoverArtPresenter());

            if (playlistFragment != null) {
                playlistFragment.onPlayerReady();
            }


            // Pending args are cleared before play is called, so they are replayed at most once.
            if (ACTION_PLAY.equals(mCurrentAction)) {
                if (mPendingArgs != null) {
                    Bundle args = mPendingArgs;
                    mPendingArgs = null;
                    play(args);
                }
            } else if (ACTION_VIEW.equals(mCurrentAction)) {
                // A view intent reattaches to the connected player's current playlist, or finishes
                // if it has none.
                handleViewAction(null);
            }

            // After the playlist is set, so the controller's buttons see it.
            if (controllerFragment != null) {
                controllerFragment.onPlayerReady();
            }


            // Posted to the handler, so the controller is attached, shown and given touch handling
            // after the rest of onConnected has finished.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMediaController != null) {
                        playerManager.attachMediaController(mMediaController);

                        mMediaController.show();

                        mVideoView.setOnTouchListener(mVideoViewOnTouchListener);

                        mMediaController.setEnabled(true);
                    }
                }
            });
        }


        @Override
        public void onDisconnected() {
            // Listeners are removed and the player dropped, so play stores new requests in
            // mPendingArgs until the next connection.
            if (player != null) {
                player.unregisterOnMediaPreparedListener(mOnPreparedListener);
                player.unregisterOnPlaylistPositionChangeListener(mOnPlaylistPositionChangeListener);
            }

            player = null;
        }
    }


    /**
     * Always exactly one page, the shared playlistFragment, so getItem ignores the position.
     */
    private class PlaylistPagerAdapter extends FragmentStatePagerAdapter {
        public PlaylistPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return playlistFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(R.string.playlist__title_playlist);
        }
    }


    /**
     * Unchecked cast: whatever class CCM.service returns is used as the service class for the
     * manager.
     */
    private Class<? extends AbsMediaPlayerService> getMediaPlayerServiceClass() {
        return (Class<? extends AbsMediaPlayerService>) CCM.service(MediaPlayerService.class);
    }


    /**
     * Runs two queries. The member cursor, ordered by play_order, is passed open into
     * PlaylistAccessorImpl and is not closed here. The name query reads the "name" column of the
     * first row, or leaves the empty string if no row matches, and closes its cursor in finally.
     */
    private PlaylistAccessorImpl fetchPlaylist(long playlistId) {
        // プレイリストのメンバーを取得する

        Cursor members;
        {
            Uri uri = VideoCacheContentProvider.getContentUri(this, VideoCacheContentProvider.Contract.Playlists.Members.CONTENT_URI);
            String selection = "playlist_id = ?";
            String[] selectionArgs = new String[]{String.valueOf(playlistId)};
            String sortOrder = "play_order";
            members = getContentResolver().query(uri, null, selection, selectionArgs, sortOrder);
        }


        // プレイリストからタイトルを取得する

        String playlistName = "";
        {
            Uri uri = VideoCacheContentProvider.getContentUri(this, VideoCacheContentProvider.Contract.Playlists.CONTENT_URI);
            String selection = "_id = ?";
            String[] selectionArgs = new String[]{String.valueOf(playlistId)};
            String sortOrder = null;
            Cursor c = getContentResolver().query(uri, null, selection, selectionArgs, sortOrder);

            try {
                if (c.moveToFirst()) {
                    playlistName = c.getString(c.getColumnIndex("name"));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return new PlaylistAccessorImpl(playlistId, playlistName, members);
    }


// Fragment management


    @Override
    public PlaylistPlayerControllerFragment.Delegate getDelegate(PlaylistPlayerControllerFragment controllerFragment) {
        // The overload is chosen by fragment type; each fragment receives its own delegate.
        return controllerDelegate;
    }

    @Override
    public PlaylistPlayerPlaylistFragment.Delegate getDelegate(PlaylistPlayerPlaylistFragment playlistFragment) {
        return playlistDelegate;
    }


    /**
     * Lets the controller fragment finish the activity, switch to fullscreen, and read the current
     * player and playlist.
     */
    private PlaylistPlayerControllerFragment.Delegate controllerDelegate = new PlaylistPlayerControllerFragment.Delegate() {
        @Override
        public void onFinishing() {
            finish();
        }

        @Override
        public PlaylistPlayer getPlayer() {
            return player;
        }

        @Override
        public void enterFullscreen() {
            setupFullscreenVideoView();
        }

        @Override
        public PlaylistAccessorImpl getPlaylist() {
            return playlist;
        }
    };


    /**
     * Both show and hide make the same call regardless of the media info, leaving it to the shared
     * manager to decide what coverArtView displays.
     */
    private CoverArtPresenter coverArtPresenter = new CoverArtPresenter() {
        @Override
        public void showCoverArt(MediaPlayerInterface.MediaInfo mediaInfo) {
            if (coverArtView != null) {
                CoverArtManager.getSharedManager().setupCoverArtView(coverArtView);
            }
        }

        @Override
        public void hideCoverArt() {
            if (coverArtView != null) {
                CoverArtManager.getSharedManager().setupCoverArtView(coverArtView);
            }
        }
    };


}
