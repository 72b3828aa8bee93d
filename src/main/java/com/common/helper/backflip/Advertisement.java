/*
 * Describes one loaded ad as its image drawable and its link URL.
 */
package com.common.helper.backflip;

import android.graphics.drawable.Drawable;

public interface Advertisement {
    public Drawable getImageDrawable();

    public String getLinkUrl();
}
