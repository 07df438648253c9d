/*
 * Small stand-in for the AutoScrollViewPager library (com.github.demono:autoscrollviewpager),
 * which no registry here serves; only the members this app calls. A ViewPager that moves to the
 * next page by itself every few seconds (Handler), wrapping to the first page after the last.
 */
package com.github.demono;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class AutoScrollViewPager extends ViewPager {
    private static final int DEFAULT_SLIDE_INTERVAL_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            showNextPage();
            if (autoScrolling) {
                handler.postDelayed(this, DEFAULT_SLIDE_INTERVAL_MS);
            }
        }
    };
    private boolean autoScrolling = false;
    private boolean stopWhenTouch = false;

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts paging by itself, one page every few seconds. */
    public void startAutoScroll() {
        autoScrolling = true;
        handler.removeCallbacks(slideRunnable);
        handler.postDelayed(slideRunnable, DEFAULT_SLIDE_INTERVAL_MS);
    }

    public void stopAutoScroll() {
        autoScrolling = false;
        handler.removeCallbacks(slideRunnable);
    }

    /** With true, a touch on the pager stops the automatic paging for good. */
    public void setStopWhenTouch(boolean stopWhenTouch) {
        this.stopWhenTouch = stopWhenTouch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (stopWhenTouch && autoScrolling && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            stopAutoScroll();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // no callbacks into a view that is gone; paging goes on when it is attached again
        handler.removeCallbacks(slideRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScrolling) {
            startAutoScroll();
        }
    }

    private void showNextPage() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next >= adapter.getCount()) {
            setCurrentItem(0, false);
        } else {
            setCurrentItem(next, true);
        }
    }
}
