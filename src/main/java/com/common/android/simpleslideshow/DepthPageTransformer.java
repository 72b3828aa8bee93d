/*
 * Animates pager pages by their position, fading and shrinking the incoming page in place while
 * the outgoing page slides normally.
 */
package com.common.android.simpleslideshow;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The page leaving to the left slides out as usual; the page coming from the right stays in
 * place, fading in and growing from MIN_SCALE as it is uncovered.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        // The position is relative to the current page: 0 is centred, -1 is one page to the left
        // and 1 is one page to the right.
        if (position <= -1 || position >= 1) {
            // Off screen.
            page.setAlpha(0);
        } else if (position <= 0) {
            // Pages are reused at different positions, so a page moving left is reset and does not
            // keep the scale or offset from when it sat on the right.
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            page.setAlpha(1 - position);
            // Counters the pager's own scroll so the page stays put.
            page.setTranslationX(page.getWidth() * -position);
            // For example, at position 0.5 the page has alpha 0.5, is shifted by half its width
            // and has scale 0.75 + 0.25 × 0.5 = 0.875.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
