/*
 * Turns a ViewPager into an auto-advancing slideshow of fragments built from a cursor. setup()
 * must run once before pauseSlideShow, resumeSlideShow or resumeSlideShowAfter; it installs the
 * adapter, a fast HackedSpeedScroller, the initial page and the page-change and touch listeners. A
 * one-shot CountDownTimer advances one page when it fires, and every page selection starts a fresh
 * timer, so pages keep turning. A user drag cancels the timer; when scrolling goes idle, the timer
 * restarts and the default scroller returns. Taps and long presses go to the optional
 * UserInteractionListener.
 */
package com.common.android.simpleslideshow;

import android.database.Cursor;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SlideShowManager {

    public static interface UserInteractionListener {
        public void onTouch();
        public void onLongPress();
    }

    public static interface FragmentFactory {
        public Fragment newFragment(Cursor cursor);
    }

    /**
     * Read once by the constructor, so changing an Options object later does not affect a manager.
     */
    public static class Options {
        public long  interval = 3000L;
        public int   initialItem = 0;
    }

    private static class PagerAdapter extends SlideShowPagerAdapter {

        private FragmentFactory fragmentFactory;

        PagerAdapter(FragmentManager fm, Cursor cursor, FragmentFactory fragmentFactory) {
            super(fm, cursor, true);
            this.fragmentFactory = fragmentFactory;
        }

        /**
         * The position is not passed on; the factory builds the fragment from the cursor alone.
         */
        protected Fragment getFragment(int position, Cursor cursor) {
            return fragmentFactory.newFragment(cursor);
        }

    }

    private ViewPager                 viewPager;
    private SlideShowPagerAdapter     pagerAdapter;
    private HackedSpeedScroller       scroller;
    private long                      interval = 3000L;
    private int                       initialItem = 0;
    private boolean                   didSetup;
    private CountDownTimer            timer;
    /**
     * Any scroll state other than idle, from a drag or a settle, cancels the timer and marks the
     * pause as a drag. On idle, only a drag pause restarts the timer and restores the pager's
     * default scroller, so user swipes are not forced to the slideshow's duration.
     */
    private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (isPausedByDragging()) {
                    startTimer();
                    scroller.detach();
                }
            }
            else {
                invalidateTimer(true);
            }
        }

        @Override
        public void onPageSelected(int position) {
            startTimer();
        }
    };
    private UserInteractionListener    userInteractionListener;
    /**
     * Three states: null means no pause is recorded, true means paused by a drag or settle, and
     * false means paused by pauseSlideShow. Only invalidateTimer and startTimer write it.
     */
    private Boolean                    pausedByDragging;

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        private long  downAt;
        private float pointX;
        private float pointY;
        // The tolerance is in the pixel units MotionEvent reports: with a down at x=100, an up at
        // x=149 counts as the same spot and one at x=150 does not.
        private final int tolerance = 50;
        private int longPressTimeout = ViewConfiguration.getLongPressTimeout();

        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:   pointX = event.getX(); pointY = event.getY();
                                                downAt = System.currentTimeMillis();
                                                break;
                // downAt > 0 requires a preceding down, and resetting it to 0 keeps a second up
                // from firing again.
                case MotionEvent.ACTION_UP:     if ((downAt > 0L) && (userInteractionListener != null)){
                                                    // A press counts as long if it was held for at least
                                                    // the system long-press timeout, measured on release
                                                    // rather than while the finger is down.
                                                    boolean isLongPress = (System.currentTimeMillis() - downAt >= longPressTimeout);
                                                    downAt = 0L;
                                                    boolean isSamePosX = (pointX + tolerance > event.getX()) && (pointX - tolerance < event.getX());
                                                    boolean isSamePosY = (pointY + tolerance > event.getY()) && (pointY - tolerance < event.getY());
                                                    if (isSamePosX && isSamePosY) {
                                                        if (isLongPress) {
                                                            userInteractionListener.onLongPress();
                                                        }
                                                        else {
                                                            userInteractionListener.onTouch();
                                                        }
                                                        // Only taps and long presses are consumed; moves
                                                        // beyond the tolerance, and every event when no
                                                        // listener is set, reach the pager, so swipes still
                                                        // work.
                                                        return true;
                                                    }
                                                }
                                                break;
                case MotionEvent.ACTION_MOVE:
                                                break;
            }
            return false;
        }

    };

    public SlideShowManager(
            ViewPager viewPager,
            FragmentFactory fragmentFactory,
            FragmentManager fm,
            Cursor cursor,
            Options options
            ) {
        this.viewPager      = viewPager;
        this.pagerAdapter   = new PagerAdapter(fm, cursor, fragmentFactory);
        // A null options keeps the field defaults of 3000 ms and item 0.
        if (options != null) {
            this.interval   = options.interval;
            this.initialItem = options.initialItem;
        }
    }

    public SlideShowManager(
                ViewPager viewPager,
                FragmentFactory fragmentFactory,
                FragmentManager fm,
                Cursor cursor
                ) {
        this(viewPager, fragmentFactory, fm, cursor, null);
    }

    public UserInteractionListener getUserInteractionListener() {
        return userInteractionListener;
    }

    public void setUserInteractionListener(UserInteractionListener userInteractionListener) {
        this.userInteractionListener = userInteractionListener;
    }

    /**
     * Getters
     */

    public ViewPager getViewPager() {
        return viewPager;
    }

    private SlideShowPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    private long getInterval() {
        return interval;
    }

    /**
     * Setup
     */

    public void setup() {
        // setup installs the scroller and listeners once; the other public controls check the same
        // flag through ensureSetup.
        if (didSetup)
            throw new IllegalStateException("setup() has been invoked more than once");
        ViewPager             viewPager             = getViewPager();
        SlideShowPagerAdapter slideShowPagerAdapter = getPagerAdapter();

        scroller = HackedSpeedScroller.newInstanceForViewPager(viewPager.getContext(), viewPager);
        // Each automatic page turn takes 850 ms, applied only while the timer has the scroller
        // attached.
        scroller.setDuration(850);
        // The adapter must be set before setCurrentItem, which positions within it.
        viewPager.setAdapter(slideShowPagerAdapter);

        // Offsets from the adapter's preferred start by initialItem modulo the real item count:
        // with 5 items and initialItem 7, the offset is 2. A count of 0 makes the modulo throw
        // ArithmeticException, and a negative initialItem gives a negative offset, e.g. -1.
        int itemIndex = slideShowPagerAdapter.getPreferredPagerViewInitialItemIndex() + (initialItem % slideShowPagerAdapter.getRealCount());
        viewPager.setCurrentItem(itemIndex, false);
        // Attached after the initial jump, so that jump neither starts the timer nor counts as a
        // drag; the slideshow begins with resumeSlideShow or a later page selection.
        viewPager.setOnPageChangeListener(onPageChangeListener);
        viewPager.setOnTouchListener(onTouchListener);
        didSetup = true;
    }

    private void ensureSetup() {
        if (!didSetup) throw new IllegalStateException("setup() has not been invoked");
    }

    public void pauseSlideShow() {
        ensureSetup();
        // Records the pause as explicit, replacing any drag pause, so a drag that later goes idle
        // does not restart the timer.
        invalidateTimer();
    }

    public void resumeSlideShow() {
        ensureSetup();
        startTimer();
    }

    public void resumeSlideShowAfter(long milliseconds) {
        ensureSetup();
        // The custom delay covers only this cycle; the next page selection starts a timer with the
        // normal interval.
        startTimer(milliseconds);
    }

    /**
     * Timer
     */

    private void startTimer() {
        startTimer(true, getInterval());
    }

    private void startTimer(long interval) {
        startTimer(true, interval);
    }

    private void startTimer(boolean invalidate, long interval) {
        // Reset the pause state; only a later invalidateTimer call marks it again.
        pausedByDragging = null;
        if (timer != null) {
            // Every caller here passes true, so an existing timer is always cancelled and
            // replaced.
            if (!invalidate) return;
            invalidateTimer();
            // invalidateTimer() has just recorded false, so the state is cleared again; without
            // this, a restart would look like an explicit pause.
            pausedByDragging = null;
        }
        // The countdown and tick interval are equal, so onTick has no work and onFinish fires once
        // after interval ms.
        timer = new CountDownTimer(interval, interval) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // The fast scroller is swapped in only for the automatic advance; a later drag
                // that ends in idle detaches it.
                scroller.attach();
                ViewPager viewPager = getViewPager();
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        }.start();
    }

    private void invalidateTimer() {
        invalidateTimer(false);
    }

    private void invalidateTimer(boolean dragging) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Merge rule: null takes the new reason, true (drag) is replaced by the new reason, and
        // false (explicit pause) is kept. Example: pauseSlideShow followed by a user drag that
        // returns to the same page leaves false, so the idle callback does not restart the timer.
        if (pausedByDragging == null) {
            pausedByDragging = dragging;
        }
        else
        if (pausedByDragging == true) {
            pausedByDragging = dragging;
        }
    }

    private boolean isPausedByDragging() {
        return ((pausedByDragging == null) ? false : pausedByDragging);
    }

}
