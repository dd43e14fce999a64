/*
 * Fixed spacing for the video library grid: RecyclerView calls getItemOffsets for each card during
 * layout, and every margin comes from the single value given to the constructor.
 */
package com.raltatia.ui.video;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing of the video library grid: each card gets mSpace on the left and right, so neighbours
 * sit 2 × mSpace apart, and 2 × mSpace below it.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public SpaceItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.left = mSpace;
        outRect.right = mSpace;
        // Top stays 0; with a space of 8, a card gets 8 on each side and 16 below.
        outRect.bottom = mSpace * 2;
    }
}
