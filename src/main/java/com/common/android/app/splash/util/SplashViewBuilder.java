/*
 * Builds the splash screen's view from either a given content view or a new full-size vertical
 * LinearLayout, with the splash image set as its background. Each setter returns the builder, so
 * calls chain before build.
 */
package com.common.android.app.splash.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SplashViewBuilder {

    private Context context;
    private View contentView;
    private Drawable drawable;
    private int drawableResId;

    public SplashViewBuilder contentView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public SplashViewBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SplashViewBuilder drawable(@DrawableRes int id) {
        this.drawableResId = id;
        return this;
    }

    public SplashViewBuilder drawable(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    public View build() {
        View theView = this.contentView;
        if (theView == null)
            theView = createContentView();
        attachSplashImage(theView);
        return theView;
    }

    private View createContentView() {
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f);
        contentView.setLayoutParams(params);
        return contentView;
    }

    private void attachSplashImage(View view) {
        Drawable drawable = getSplashImageDrawable();
        if (drawable != null)
            view.setBackgroundDrawable(drawable);
    }

    private Drawable getSplashImageDrawable() {
        // A Drawable object takes precedence over a resource id. An id of 0 or a missing context
        // gives no image, and build then leaves the background as it was.
        return (this.drawable != null) ? this.drawable : ((drawableResId == 0) || (context==null)) ? null : context.getResources().getDrawable(this.drawableResId);
    }

}
