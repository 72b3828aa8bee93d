/*
 * Shows the videos of one playlist. The launch intent carries the playlist id and name; onCreate
 * titles the action bar with the name and loads a fragment for the id. Play requests from that
 * fragment go through a dialog ad before the player starts. prepareDialogAd runs on every onStart,
 * ahead of any showDialogAd call, and Up navigation reuses PlaylistActivity's caller lookup.
 */
package app.playlist.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import app.R;
import app.playlist.fragment.PlaylistVideoFragment;

import com.a4.multiclip.BaseFragmentActivity;
import com.a4.multiclip.CCM;

public class PlaylistVideoActivity extends BaseFragmentActivity
        implements PlaylistVideoFragment.DelegateProvider,
        BaseFragmentActivity.ActivityBaseBannerAd {
    private static final String TAG = PlaylistVideoActivity.class.getSimpleName();

    public static final String EXTRA_PLAYLIST_ID = "playlistId";
    public static final String EXTRA_PLAYLIST_NAME = "playlistName";

    private PlaylistVideoFragment.Delegate playlistVideoFragmentDelegate =
            new PlaylistVideoFragment.Delegate() {
                @Override
                public void launchMoviePlayerWithPlaylist(final long playlistId, final int startIndex) {
                    // Show the dialog ad first, then start the player
                    showDialogAd(new Runnable() {
                        @Override
                        public void run() {
                            VideoPlayActivity.startWithPlaylist(PlaylistVideoActivity
                                    .this, playlistId, startIndex);
                        }
                    });
                }
            };


    public static Intent newIntentToViewPlaylist(Activity activity, long playlistId,
                                                 String playlistName) {
        Intent intent = new Intent(activity, CCM.activity(PlaylistVideoActivity.class));
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        intent.putExtra(EXTRA_PLAYLIST_NAME, playlistName);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enable the Circular Progress Bar
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminateVisibility(false); // hide it

        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist__activity_playlist_video);
        setActionBar(R.id.toolbar_ab);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // A missing id reads as 0 and goes straight to the fragment unchecked; a missing name
        // gives a null title.
        long playlistId = intent.getLongExtra(EXTRA_PLAYLIST_ID, 0);
        String playlistName = intent.getStringExtra(EXTRA_PLAYLIST_NAME);

        getSupportActionBar().setTitle(playlistName);

        PlaylistVideoFragment playlistVideoFragment = PlaylistVideoFragment.newInstance(playlistId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_content, playlistVideoFragment)
                .commit();
    } // onCreate()

    @Override
    protected void onStart() {
        super.onStart();
        prepareDialogAd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This reads EXTRA_FROM_ACTIVITY from this activity's own intent, which
                // newIntentToViewPlaylist never sets, so unless a caller adds it, Up goes to the
                // main activity.
                PlaylistActivity.navigateUpToCallerActivity(this);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public PlaylistVideoFragment.Delegate getPlaylistVideoFragmentDelegate() {
        return playlistVideoFragmentDelegate;
    }
}
