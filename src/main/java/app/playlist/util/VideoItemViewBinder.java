/*
 * Collects the display values for one video row through chained setters and then copies them into
 * whichever child views the given row view contains. The setters turn negative or non-positive
 * numbers into null, so that bind shows a placeholder or hides the view instead of printing a bad
 * value. bind looks up each child by id and skips any the layout lacks, so one binder serves
 * several row layouts. State stays in the binder after bind, so values must be set before bind is
 * called and carry over to later binds.
 */
package app.playlist.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.R;
import app.playlist.text.DurationFormat;
import app.playlist.text.FileSizeFormat;
import app.widget.CustomNetworkImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import common.widget.ViewHolder;

public class VideoItemViewBinder {
    private String thumbnailUrl;
    private String title;
    private String authorName;
    /**
     * Boxed so that null can mean unknown, which bind turns into a placeholder or a hidden view.
     */
    private Long filesize;
    private Integer videoHeight;
    private Integer duration;
    private String extraInfo;

    /**
     * By default the play and menu buttons show and the reorder handle and checkbox are hidden.
     */
    private boolean playButtonHidden = false;
    private boolean menuButtonHidden = false;
    private boolean reorderControlHidden = true;
    private boolean checkboxHidden = true;

    public VideoItemViewBinder thumbnailUrl(String url) {

        thumbnailUrl = url;
        return this;
    }

    public VideoItemViewBinder title(String title) {

        this.title = title;
        return this;
    }

    public VideoItemViewBinder authorName(String authorName) {

        this.authorName = authorName;
        return this;
    }

    /**
     * A negative size is stored as null; zero is kept, but bind treats zero the same as unknown
     * and prints "?? MB".
     */
    public VideoItemViewBinder filesize(long filesize) {

        this.filesize = (filesize >= 0 ? filesize : null);
        return this;
    }

    /**
     * Stores only the height, and only when it is positive; otherwise null, so bind adds no "(…p)"
     * suffix.
     */
    public VideoItemViewBinder videoDimension(int width, int height) {

        this.videoHeight = (height > 0 ? height : null);
        return this;
    }

    public VideoItemViewBinder duration(int duration) {

        // A negative duration becomes null, which leaves the duration view empty and invisible;
        // zero is still formatted.
        this.duration = (duration >= 0 ? duration : null);
        return this;
    }

    public VideoItemViewBinder extraInfo(String extraInfo) {

        this.extraInfo = extraInfo;
        return this;
    }

    public VideoItemViewBinder playButtonHidden(boolean hidden) {

        this.playButtonHidden = hidden;
        return this;
    }

    public VideoItemViewBinder menuButtonHidden(boolean hidden) {

        this.menuButtonHidden = hidden;
        return this;
    }

    public VideoItemViewBinder reorderControlHidden(boolean hidden) {

        this.reorderControlHidden = hidden;
        return this;
    }

    public VideoItemViewBinder checkboxHidden(boolean hidden) {

        this.checkboxHidden = hidden;
        return this;
    }

    /**
     * Every lookup can return null when the layout has no view with that id, and each block then
     * does nothing.
     */
    public void bind(View view, ImageLoader loader) {

        NetworkImageView thumbnailView = ViewHolder.get(view, R.id.image_thumbnail);
        if (null != thumbnailView) {
            ThumbnailUtil.setThumbnailUrl(loader, thumbnailView, thumbnailUrl);
        }

        TextView titleBtn = ViewHolder.get(view, R.id.text_video_title);
        if (null != titleBtn) {
            titleBtn.setText(title);
        }

        TextView authorNameBtn = ViewHolder.get(view, R.id.text_author_name);
        if (null != authorNameBtn) {
            authorNameBtn.setText(authorName);
        }

        TextView cacheSizeBtn = ViewHolder.get(view, R.id.text_cache_size);
        if (null != cacheSizeBtn) {
            // Any non-null extraInfo, even an empty string, replaces the size and resolution text
            // completely.
            if (extraInfo != null) {
                cacheSizeBtn.setText(extraInfo);
            } else {
                String txt = "?? MB";
                // For example, a null or zero filesize with a height of 720 gives "?? MB (720p)";
                // with no height it is just "?? MB".
                if (null != filesize && 0 < filesize) {
                    txt = FileSizeFormat.format(filesize);
                }
                if (null != videoHeight) {
                    txt += " (" + videoHeight + "p)";
                }
                cacheSizeBtn.setText(txt);
            }
        }

        TextView durationBtn = ViewHolder.get(view, R.id.text_duration);
        if (null != durationBtn) {
            CharSequence txt = null;
            if (null != duration) {
                txt = DurationFormat.format(duration, null);
            }
            durationBtn.setText(txt);
            // INVISIBLE rather than GONE keeps the layout space when there is no duration text.
            durationBtn.setVisibility(TextUtils.isEmpty(txt) ? View.INVISIBLE : View.VISIBLE);

            // Only the custom thumbnail subclass receives the duration view.
            if (thumbnailView instanceof CustomNetworkImageView) {
                ((CustomNetworkImageView) thumbnailView).setTextView(durationBtn);
            }
        }

        View menuButton = ViewHolder.get(view, R.id.button_menu);
        if (null != menuButton) {
            // The menu, checkbox and drag handle are removed from the layout when hidden.
            menuButton.setVisibility(!menuButtonHidden ? View.VISIBLE : View.GONE);
        }

        View checkboxButton = ViewHolder.get(view, R.id.checkbox);
        if (null != checkboxButton) {
            checkboxButton.setVisibility(!checkboxHidden ? View.VISIBLE : View.GONE);
        }

        View draggingControl = ViewHolder.get(view, R.id.image_drag);
        if (null != draggingControl) {
            draggingControl.setVisibility(!reorderControlHidden ? View.VISIBLE : View.GONE);
        }

        View playButton = ViewHolder.get(view, R.id.play_on_thumb);
        if (null != playButton) {
            // The play button uses INVISIBLE, so its space is kept when it is hidden, unlike the
            // three controls above.
            playButton.setVisibility(!playButtonHidden ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
