/*
 * Hosts a single video import fragment in a generic container layout. The fragment's delegate is
 * created lazily on its first request and then reused, and a dialog ad is prepared each time the
 * activity starts.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.a4.multiclip.BaseFragmentActivity;
import com.a4.multiclip.playlist.VideoImportFragment;
import com.a4.multiclip.playlist.VideoImportFragmentDelegate;

public class VideoImportActivity extends BaseFragmentActivity implements VideoImportFragment.DelegateProvider {

    private VideoImportFragment.Delegate videoImportFragmentDelegate;

    public static Intent newIntent(Context ctx) {
        return new Intent(ctx, VideoImportActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_fragment_container);
        VideoImportFragment fragment = VideoImportFragment.newInstance();
        presentFragment(fragment, false);
    }

    @Override
    public VideoImportFragment.Delegate getDelegate(VideoImportFragment fragment) {
        // Because creation is lazy and cached, every request during this activity's life gets the
        // same delegate, and it is built only once.
        if (videoImportFragmentDelegate == null) {
            videoImportFragmentDelegate = new VideoImportFragmentDelegate(this);
        }
        return videoImportFragmentDelegate;
    }

    @Override
    protected void onStart() {
        super.onStart();
        prepareDialogAd();
    }
} // VideoImportActivity
