/*
 * Adds fixed spacing around each grid item: the given pixel size on the left and right, twice that
 * below, and nothing on top. For example, a space of 8 gives gaps of 8, 8 and 16.
 */
package com.raltatia.ui.channel;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChannelSpaceItemDecoration extends RecyclerView.ItemDecoration
{
    private final int mSpace;

    public ChannelSpaceItemDecoration(int space)
    {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.left = mSpace;
        outRect.right = mSpace;
        outRect.bottom = mSpace * 2;
    }
}
