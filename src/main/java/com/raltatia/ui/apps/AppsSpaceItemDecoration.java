/*
 * Adds fixed gaps around each RecyclerView item: the given space on the left and right and twice
 * that space below, with no top offset.
 */
package com.raltatia.ui.apps;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class AppsSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public AppsSpaceItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.left = mSpace;
        outRect.right = mSpace;
        // With space 8 this gives offsets of 8, 8 and 16, so two items side by side end up 16
        // apart.
        outRect.bottom = mSpace * 2;
    }
}
