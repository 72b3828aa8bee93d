/*
 * Shows the playlist list in a fragment and provides the delegates its fragments ask for: the
 * playlist and playlist-video delegates open the video player, and one shared import delegate
 * serves import fragments. Callers build the launch intent with newIntentToShowPlaylists, which
 * records the caller's simple class name. onCreate copies that name into the fragment's arguments,
 * and navigateUpToCallerActivity later maps it back to an activity class for Up navigation,
 * falling back to the main activity.
 */
package app.playlist.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.Window;

import app.R;
import app.playlist.fragment.PlaylistFragment;
import app.playlist.fragment.PlaylistVideoFragment;

import com.a4.multiclip.BaseFragmentActivity;
import com.a4.multiclip.CCM;
import com.a4.multiclip.MainActivity;
import com.a4.multiclip.playlist.VideoImportFragment;
import com.a4.multiclip.playlist.VideoImportFragmentDelegate;
import com.common.android.app.ComponentClassMap;

/**
 * @description List playlists and navigate to the videos in a playlist
 */
public class PlaylistActivity extends BaseFragmentActivity
        implements PlaylistFragment.DelegateProvider,
        PlaylistVideoFragment.DelegateProvider, VideoImportFragment.DelegateProvider,
        BaseFragmentActivity.ActivityBaseBannerAd {

    /**
     * Optional intent extra (String) to specify from which Activity
     * the user navigates to this activity.
     * Its value should be the name of the caller Activity (simple name)
     */
    public static final String EXTRA_FROM_ACTIVITY = "EXTRA_FROM_ACTIVITY";

    /**
     * Starting a whole playlist from the list always begins at index 0.
     */
    private PlaylistFragment.Delegate playlistFragmentDelegate =
            new PlaylistFragment.Delegate() {
                @Override
                public void launchMoviePlayerWithPlaylist(long playlistId) {
                    VideoPlayActivity.startWithPlaylist(PlaylistActivity.this, playlistId, 0);
                }
            };

    /**
     * Unlike the list delegate, the start index chosen by the fragment is passed through
     * unchanged.
     */
    private PlaylistVideoFragment.Delegate playlistVideoFragmentDelegate =
            new PlaylistVideoFragment.Delegate() {
                @Override
                public void launchMoviePlayerWithPlaylist(long playlistId, int startIndex) {
                    VideoPlayActivity.startWithPlaylist(PlaylistActivity.this, playlistId, startIndex);
                }
            };

    private VideoImportFragment.Delegate videoImportFragmentDelegate =
            new VideoImportFragmentDelegate(this);


    public static Intent newIntentToShowPlaylists(Activity fromActivity) {
        Intent intent = new Intent();
        intent.setClass(fromActivity, CCM.activity(PlaylistActivity.class));

        // Pass from activity name
        String fromActivityName = fromActivity.getClass().getSimpleName();
        intent.putExtra(EXTRA_FROM_ACTIVITY, fromActivityName);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enable the Circular Progress Bar
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminateVisibility(false); // hide it

        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist__activity_playlist);
        setActionBar(R.id.toolbar_ab);

        // Show the Up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PlaylistFragment playlistFragment = new PlaylistFragment();
        Bundle args = new Bundle();
        // Forwards the caller name, which is null when the extra was never set, so the fragment
        // gets the same value the activity received.
        args.putString(EXTRA_FROM_ACTIVITY, getIntent().getStringExtra(EXTRA_FROM_ACTIVITY));
        playlistFragment.setArguments(args);
        // replace rather than add, so when the activity is recreated the restored fragment in the
        // container is swapped out instead of a second one being stacked on it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, playlistFragment)
                .commit();
    } // onCreate()

    /**
     * Up/back navigation
     *
     * @param fromActivity - The activity from which this activity is called
     */
    public static void navigateUpToCallerActivity(Activity fromActivity) {
        // Starts as null so that any failed step (no intent, no extra, no class found) falls
        // through to the main activity fallback below.
        Intent upIntent = null;

        // Try to use the "from Activity" extra if the user comes from a
        // known activity
        Intent intent = fromActivity.getIntent();
        if (intent != null) {
            String fromActivityName = intent.getStringExtra(EXTRA_FROM_ACTIVITY);
            if (fromActivityName != null) {
                ComponentClassMap componentClassMap = ComponentClassMap.getInstance();
                Class<? extends Activity> callerActivityClass = componentClassMap
                        .getActivityClass(fromActivityName);
                // A null lookup result leaves upIntent unset, so an unrecognised caller name also
                // ends at the main activity.
                if (callerActivityClass != null) {
                    upIntent = new Intent(fromActivity, CCM.activity(callerActivityClass));
                }
            }
        }

        if (upIntent == null) {
            upIntent = new Intent(fromActivity, CCM.activity(MainActivity.class));
        }

        // CLEAR_TOP brings an existing instance of the target already in the task to the top,
        // finishing the activities above it, instead of stacking a new copy.
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo(fromActivity, upIntent);
    } // navigateUpToCallerActivity()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The action bar's Up button arrives as android.R.id.home.
            case android.R.id.home:
                navigateUpToCallerActivity(this);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    } // onOptionsItemSelected()

    @Override
    public PlaylistFragment.Delegate getPlaylistFragmentDelegate() {
        return playlistFragmentDelegate;
    }

    @Override
    public PlaylistVideoFragment.Delegate getPlaylistVideoFragmentDelegate() {
        return playlistVideoFragmentDelegate;
    }

    /**
     * The same delegate instance is returned whichever fragment asks; the argument is not used.
     */
    @Override
    public VideoImportFragment.Delegate getDelegate(VideoImportFragment fragment) {
        return videoImportFragmentDelegate;
    }
}
