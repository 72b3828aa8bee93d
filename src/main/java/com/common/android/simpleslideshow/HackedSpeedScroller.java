/*
 * Replaces a ViewPager's private scroller through reflection so that paged scrolls run at a fixed
 * duration. The static block looks up the pager's mScroller and sInterpolator fields once.
 * newInstanceForViewPager builds a scroller with the pager's interpolator; attach swaps it into
 * the pager while remembering the previous scroller, and detach puts that one back. When the
 * fields cannot be found, the reflection helpers do nothing and the pager keeps its own scroller.
 */
package com.common.android.simpleslideshow;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class HackedSpeedScroller extends Scroller {

    /**
     * Every scroll uses this value, so until setDuration is called, scrolls run with a duration of
     * 0.
     */
    private int mDuration = 0;

    /**
     * The constructors are private, so newInstanceForViewPager is the only way to create a
     * scroller, and viewPager is set only there.
     */
    private HackedSpeedScroller(Context context) {
        super(context);
    }

    private HackedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    private HackedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The requested duration is discarded in favour of mDuration, which makes the pager's
        // animated page changes take the configured time.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Holds the pager's scroller from before the first attach so detach can restore it; null means
     * there is nothing to restore.
     */
    private Scroller baseScroller;

    private void setBaseScroller(Scroller scroller) {
        baseScroller = scroller;
    }

    private static Field mScrollerField = null;
    private static Field sInterpolatorField = null;
    private ViewPager viewPager;

    static {
        // Both lookups share one try, so if mScroller is missing, sInterpolator is never looked up
        // and both fields stay null.
        try {
            mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);

            sInterpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            sInterpolatorField.setAccessible(true);
        }
        catch (NoSuchFieldException expected) {
        }
    }

    /**
     * Reusing ViewPager's own interpolator means only the speed changes. If sInterpolator is
     * unavailable or reading it fails, the fallback gets the default interpolator and no
     * viewPager, so attach and detach then do nothing.
     */
    public static HackedSpeedScroller newInstanceForViewPager(Context context, ViewPager viewPager) {
        HackedSpeedScroller scroller = null;
        if (sInterpolatorField != null) {
            try {
                Interpolator interpolator = (Interpolator) sInterpolatorField.get(null);
                scroller = new HackedSpeedScroller(context, interpolator);
                scroller.viewPager = viewPager;
            }
            catch (IllegalAccessException | IllegalArgumentException | ClassCastException ign) {
                scroller = new HackedSpeedScroller(context);
            }
        } else {
            scroller = new HackedSpeedScroller(context);
        }
        return scroller;
    }

    private Scroller getScrollerOfViewPager(ViewPager viewPager) {
        if (mScrollerField == null) return null;
        try {
            return (Scroller) mScrollerField.get(viewPager);
        }
        catch (IllegalAccessException | IllegalArgumentException | ClassCastException ign) {
            return null;
        }
    }

    private void setScrollerToViewPager(ViewPager viewPager, Scroller scroller) {
        if (mScrollerField == null) return;
        try {
            mScrollerField.set(viewPager, scroller);
        }
        catch (IllegalAccessException | IllegalArgumentException ign) {
        }
    }

    private void attachToViewPager(ViewPager viewPager) {
        Scroller currentScroller = getScrollerOfViewPager(viewPager);
        // Returning here also keeps a repeated attach from overwriting baseScroller with this
        // scroller.
        if (currentScroller == this) return;    // already assigned to that view pager
        // Only the first attach after a detach records the original. If reflection returned null,
        // baseScroller stays null and a later detach does nothing.
        if (baseScroller == null) {
            setBaseScroller(currentScroller);
        }
        setScrollerToViewPager(viewPager, this);
    }

    private void detachFromViewPager(ViewPager viewPager) {
        if (baseScroller == null) return;
        Scroller currentScroller = getScrollerOfViewPager(viewPager);
        // If another scroller has replaced this one since attach, it is left in place and
        // baseScroller is kept.
        if (currentScroller != this) return;   // was not active.
        setScrollerToViewPager(viewPager, baseScroller);
        baseScroller = null;
    }

    public void attach() {
        if (viewPager == null) return;
        attachToViewPager(viewPager);
    }

    public void detach() {
        if (viewPager == null) return;
        detachFromViewPager(viewPager);
    }

}
