/*
 * Scroll listener that asks its subclass for the next page when the user scrolls near the end of
 * the list. Across scroll events it keeps the item count it last saw the adapter grow to and
 * whether a page is still awaited. Each onScrolled first checks whether the adapter has grown,
 * which ends the wait, and then whether the last visible item is close enough to the end to start
 * the next load.
 */
package com.raltatia.ui.video;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore() once the last row of the grid comes near the screen. After a call it waits
 * until the adapter has grown before it may call again, so one page is requested at a time. A page
 * that adds nothing, as at the end of the list, ends the loading for good.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    // Simple logging tag
    private static final String TAG = EndlessRecyclerOnScrollListener.class.getName();

    /**
     * How many items may still lie beyond the last visible one when the next page is requested:
     * one row of the four-column grid.
     */
    private static final int VISIBLE_THRESHOLD = 4;

    private final LinearLayoutManager mLayoutManager;
    /**
     * Starting at true with a count of 0 means nothing is requested until the first page has
     * arrived and grown the adapter past 0.
     */
    private int mPreviousTotal = 0;
    private boolean mLoading = true;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
        }

        // With 20 items, the check fires once the last visible position reaches 15, since 15 + 4
        // >= 19.
        if (!mLoading && totalItemCount > 0 && lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount - 1) {
            mLoading = true;
            onLoadMore();
        }
    }

    public abstract void onLoadMore();
}
