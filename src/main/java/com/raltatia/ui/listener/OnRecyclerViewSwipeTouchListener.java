/*
 * Lets a RecyclerView report horizontal swipes to subclasses. Every touch goes through a
 * GestureDetector, and a fling that passes the checks calls onSwipeRight or onSwipeLeft, whose
 * defaults do nothing. Vertical flings are ignored.
 */
package com.raltatia.ui.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches a RecyclerView's touches for horizontal flings without taking them, so taps and
 * vertical scrolls still reach the list.
 */
public class OnRecyclerViewSwipeTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * Distance is in pixels and velocity in pixels per second, so their physical size depends on
     * screen density.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;

    public OnRecyclerViewSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector can report a fling without a start event, and such flings are
                // dropped.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // A 150 px move to the right with 40 px of drift at 800 px/s passes all three
                // checks and calls onSwipeRight; a 90 px move does not.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    return diffX > 0 ? onSwipeRight() : onSwipeLeft();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // Intercept never returns true, so RecyclerView never calls onTouchEvent below, and that
        // method can stay empty.
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Override to act on the swipe; the returned value goes back to the detector, and the
     * intercept step discards it.
     */
    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }
}
