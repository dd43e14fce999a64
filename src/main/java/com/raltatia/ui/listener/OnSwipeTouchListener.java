/*
 * Set as a view's touch listener, it passes every event to a GestureDetector. The detector's
 * listener sorts flings by their main axis into one of four swipe calls, and sends confirmed
 * single taps to onSingleTapConfirmed. onTouch returns the detector's result, which is true on
 * every down event, so the view keeps delivering the rest of the gesture. Subclasses override only
 * the calls they need.
 */
package com.raltatia.ui.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns flings on a view into swipe calls. Each swipe method returns whether it used the swipe;
 * the defaults use none.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Distance is in pixels and velocity in pixels per second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;

    public OnSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }

    /**
     * Called only once the detector is sure that no double tap follows.
     */
    public void onSingleTapConfirmed() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // The fling only arrives when the gesture is taken from its start.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The tap is always reported as used, whatever the override does.
            OnSwipeTouchListener.this.onSingleTapConfirmed();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // The larger movement picks the axis. Equal movement goes to the vertical branch, so a
            // 120 px by 120 px fling can only become a top or bottom swipe.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    return diffX > 0 ? onSwipeRight() : onSwipeLeft();
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                // Screen y grows downward, so a positive diffY is a swipe toward the bottom.
                return diffY > 0 ? onSwipeBottom() : onSwipeTop();
            }
            return false;
        }
    }
}
