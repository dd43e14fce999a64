/*
 * Replaces the D-pad's up and down focus search with position arithmetic on the grid. Left, right
 * and focus outside any card are left to the base class. A position maps to its row by integer
 * division by the span count.
 */
package com.raltatia.ui.video;

import android.content.Context;
import android.view.View;

/**
 * Vertical grid of cards driven by the D-pad. Moving down or up goes to the card in the same
 * column of the next or previous row. From a row above a shorter last row, moving down goes to
 * the last card instead of leaving the grid, and moving down on the last row keeps the focus in
 * the grid. Moving up from the first row leaves the grid as usual, so the views above it can be
 * reached.
 */
public class GridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    private static final String TAG = GridLayoutManager.class.getSimpleName();

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        if (direction != View.FOCUS_DOWN && direction != View.FOCUS_UP) {
            return super.onInterceptFocusSearch(focused, direction);
        }

        View itemView = findContainingItemView(focused);
        if (itemView == null) {
            return super.onInterceptFocusSearch(focused, direction);
        }

        int itemCount = getItemCount();
        int spanCount = getSpanCount();
        int position = getPosition(itemView);
        // Example with 4 columns and 10 cards: lastRow is 9 / 4 = 2. Down from position 5 or 6
        // lands on 9, down from 9 stays put, and up from 9 goes to 5.
        int row = position / spanCount;
        int lastRow = (itemCount - 1) / spanCount;

        int target;
        if (direction == View.FOCUS_DOWN) {
            if (row >= lastRow) {
                // Nothing below the last row: the focus stays on the card.
                return focused;
            }
            target = Math.min(position + spanCount, itemCount - 1);
        } else {
            if (row == 0) {
                return super.onInterceptFocusSearch(focused, direction);
            }
            target = position - spanCount;
        }

        View targetView = findViewByPosition(target);
        if (targetView == null) {
            // The row is not laid out yet: the RecyclerView's own search lays it out and scrolls.
            return super.onInterceptFocusSearch(focused, direction);
        }
        return targetView;
    }
}
