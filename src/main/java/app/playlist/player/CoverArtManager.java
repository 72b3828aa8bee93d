/*
 * Keeps the cover art for the current media item in one shared instance and decides whether an
 * ImageView shows it. The player gets the inner CoverArtPresenter through getCoverArtPresenter.
 * Its showCoverArt and hideCoverArt calls update the audio flag and the embedded picture, then
 * forward the same call to each presenter added with addExtraTaskPerformer. setupCoverArtView
 * later reads that state, using the default bitmap when no embedded picture was decoded.
 */
package app.playlist.player;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.common.android.mediaplayer.CoverArtPresenter;
import com.common.android.mediaplayer.MediaPlayerInterface;

import java.util.HashSet;
import java.util.Set;

public class CoverArtManager {

    /**
     * The single instance is created when the class loads, and getSharedManager always returns it.
     */
    private static CoverArtManager sharedManager = new CoverArtManager();

    public static CoverArtManager getSharedManager() {
        return sharedManager;
    }

    private Bitmap coverArtBitmap;
    private Bitmap defaultCoverArtBitmap;
    private boolean isAudio;

    public Bitmap getDefaultCoverArtBitmap() {
        return defaultCoverArtBitmap;
    }

    public void setDefaultCoverArtBitmap(Bitmap defaultCoverArtBitmap) {
        this.defaultCoverArtBitmap = defaultCoverArtBitmap;
    }

    /**
     * Because this is a HashSet, adding the same presenter twice keeps one entry, and the
     * forwarding order is not defined.
     */
    private Set<CoverArtPresenter> wrappedCoverArtPresenters = new HashSet<CoverArtPresenter>();

    public void addExtraTaskPerformer(CoverArtPresenter presenter) {
        wrappedCoverArtPresenters.add(presenter);
    }

    public void removeExtraTaskPerformer(CoverArtPresenter presenter) {
        wrappedCoverArtPresenters.remove(presenter);
    }

    private CoverArtPresenter coverArtPresenter = new CoverArtPresenter() {
        @Override
        public void showCoverArt(MediaPlayerInterface.MediaInfo media) {
            // Showing cover art marks the current media as audio and loads its embedded picture
            // before the extra presenters are called.
            setMediaUri(true, media.getUri());
            for (CoverArtPresenter p : wrappedCoverArtPresenters) {
                p.showCoverArt(media);
            }
        }

        @Override
        public void hideCoverArt() {
            // Hiding clears the audio flag and the picture, so setupCoverArtView will blank the
            // view.
            setMediaUri(false, null);
            for (CoverArtPresenter p : wrappedCoverArtPresenters) {
                p.hideCoverArt();
            }
        }
    };

    public CoverArtPresenter getCoverArtPresenter() {
        return coverArtPresenter;
    }

    @TargetApi(14)
    private void setMediaUri(boolean isAudio, Uri mediaUri) {
        this.isAudio = isAudio;

        // Clears the previous picture first, so a non-file URI or a failed read leaves the default
        // bitmap in use instead of the last item's art.
        setCoverArt(null);

        // Only file-scheme URIs are read, by their path, and only on API 10 and above, where
        // MediaMetadataRetriever is available. Content or http URIs keep the default.
        if (mediaUri != null && "file".equals(mediaUri.getScheme())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            MediaMetadataRetriever mr = new MediaMetadataRetriever();
            try {
                mr.setDataSource(mediaUri.getPath());
                // getEmbeddedPicture returns null when the file has no picture, which setCoverArt
                // turns into a null bitmap.
                setCoverArt(mr.getEmbeddedPicture());
            } catch (RuntimeException e) {
                // The file can't be read, so the default bitmap stays showing.
            } finally {
                // release runs in finally, so the retriever is freed after both success and
                // failure.
                try {
                    mr.release();
                } catch (Exception e) {
                    // Nothing more to free.
                }
            }
        }
    }

    /**
     * Clears only the decoded bitmap and leaves isAudio unchanged.
     */
    public void resetCoverArt() {
        coverArtBitmap = null;
    }

    public void setupCoverArtView(ImageView view) {
        if (view != null) {
            // For audio the view shows the art or the default. For video the view is emptied and
            // made INVISIBLE, which keeps its layout space.
            if (isAudio) {
                view.setImageBitmap(getCoverArtBitmap());
                view.setVisibility(View.VISIBLE);

            } else {
                view.setImageBitmap(null);
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    private Bitmap getCoverArtBitmap() {
        return coverArtBitmap != null ? coverArtBitmap : defaultCoverArtBitmap;
    }

    private void setCoverArt(byte[] bitmapData) {
        if (bitmapData == null) {
            setCoverArtBitmap(null);

        } else {
            // decodeByteArray returns null for undecodable data, in which case getCoverArtBitmap
            // falls back to the default.
            setCoverArtBitmap(BitmapFactory.decodeByteArray(bitmapData,  0, bitmapData.length));
        }
    }

    private void setCoverArtBitmap(Bitmap bitmap) {
        coverArtBitmap = bitmap;
    }
}
