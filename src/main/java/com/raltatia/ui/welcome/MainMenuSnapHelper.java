/*
 * Aligns the start of an item with the list's padded start edge and reports each newly settled
 * start position. findSnapView picks the target through findStartView unless the last item already
 * fits and snapping the last item is off. calculateDistanceToFinalSnap then measures the scroll to
 * that target's start along whichever axis scrolls. A scroll listener added in
 * attachToRecyclerView repeats the search whenever scrolling stops.
 */
package com.raltatia.ui.welcome;

import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Snaps the main menu so that an item starts at the list's start edge. It works with any layout
 * manager that lays out in one direction, including the menu's StaggeredGridLayoutManager.
 * When snapLastItem is false and the last item is fully visible, the list is left where it is, so
 * the end of the menu is not pulled away from the end edge. The listener hears each new snap
 * position once the list has come to rest.
 */
public class MainMenuSnapHelper extends LinearSnapHelper {

    private static final String TAG = MainMenuSnapHelper.class.getName();

    public interface SnapListener {
        void onSnap(int snapPosition);
    }

    private final boolean mSnapLastItem;
    private final SnapListener mSnapListener;
    private RecyclerView mRecyclerView;
    /**
     * The last position sent to the listener; it is reset on attach, so the first rest of a new
     * list is always reported.
     */
    private int mLastSnapPosition = RecyclerView.NO_POSITION;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only a settled list is examined, and with no listener there is nothing to report.
            if (newState != RecyclerView.SCROLL_STATE_IDLE || mSnapListener == null) {
                return;
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            // Calls findStartView directly, so a rest with the last item fully visible is still
            // reported even when findSnapView declines to snap.
            View snapView = findStartView(layoutManager, getHelper(layoutManager));
            if (snapView == null) {
                return;
            }
            int position = layoutManager.getPosition(snapView);
            if (position != RecyclerView.NO_POSITION && position != mLastSnapPosition) {
                mLastSnapPosition = position;
                mSnapListener.onSnap(position);
            }
        }
    };

    public MainMenuSnapHelper(boolean snapLastItem, SnapListener snapListener) {
        super();

        mSnapLastItem = snapLastItem;
        mSnapListener = snapListener;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        // Attaching the same list again would add the scroll listener twice, so the call returns
        // at once.
        if (mRecyclerView == recyclerView) {
            return;
        }
        // The old list stops notifying before the base class moves to the new one; a null argument
        // only detaches.
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        // The base class refuses a list that already has an OnFlingListener, so it is attached
        // before this listener is added.
        super.attachToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mLastSnapPosition = RecyclerView.NO_POSITION;
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(mScrollListener);
        }
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        OrientationHelper helper = getHelper(layoutManager);
        // Positive when the item starts after the edge: with 48 px of padding and an item starting
        // at 300, the list scrolls 252 px forward.
        int distance = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        // Only the scrolling axis gets the distance; the other stays 0.
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distance;
        } else {
            out[1] = distance;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        OrientationHelper helper = getHelper(layoutManager);

        // A null view tells the base class there is nothing to snap to, so the list stays where it
        // is.
        if (!mSnapLastItem && isLastItemCompletelyVisible(layoutManager, helper)) {
            return null;
        }

        return findStartView(layoutManager, helper);
    }

    /**
     * The first child that starts at or after the list's start edge, so that snapping never pushes
     * an item that is fully shown (such as the one the D-pad just focused) off the end edge. When
     * no child starts there, the child whose start is nearest to the edge.
     */
    private View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        int start = helper.getStartAfterPadding();
        View firstChild = null;
        int firstStart = Integer.MAX_VALUE;
        View closestChild = null;
        int closestDistance = Integer.MAX_VALUE;

        // Every child is checked, so the result does not depend on the order in which the layout
        // manager keeps them.
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);
            // With the edge at 0 and children starting at -120, 180 and 480, firstChild becomes
            // 180; the closest child, -120, is used only if none starts at or after 0.
            if (childStart >= start && childStart < firstStart) {
                firstStart = childStart;
                firstChild = child;
            }
            int distance = Math.abs(childStart - start);
            if (distance < closestDistance) {
                closestDistance = distance;
                closestChild = child;
            }
        }

        return firstChild != null ? firstChild : closestChild;
    }

    private boolean isLastItemCompletelyVisible(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return false;
        }
        // Null when the last item is not laid out, which counts as not visible, so snapping then
        // goes ahead.
        View lastChild = layoutManager.findViewByPosition(itemCount - 1);
        return lastChild != null && helper.getDecoratedEnd(lastChild) <= helper.getEndAfterPadding();
    }

    /**
     * Builds a new helper on every call, chosen by the scrolling axis; vertical is used whenever
     * the list does not scroll horizontally.
     */
    private OrientationHelper getHelper(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager.canScrollHorizontally()) {
            return OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return OrientationHelper.createVerticalHelper(layoutManager);
    }
}
