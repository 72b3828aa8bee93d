/*
 * Provides a SurfaceView that can be declared in layout XML, so the player can draw video onto it.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The player's video surface; the player draws into its holder.
 */
public class VideoView extends SurfaceView {

    /**
     * This two-argument constructor is the one the layout inflater calls.
     */
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
