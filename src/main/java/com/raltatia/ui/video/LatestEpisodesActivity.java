/*
 * Latest-episodes tab of the video library. onCreate marks the tab, shows the loading fragment and
 * asks for the first page at offset 0. The listener appends that page to mVideos and shows the
 * grid, and later pages come through the same loadMoreVideos.
 */
package com.raltatia.ui.video;

import android.content.Intent;
import android.os.Bundle;

import com.raltatia.ui.R;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Video;

import java.util.List;

/**
 * Latest episodes tab: the most recently published videos, newest first.
 */
public class LatestEpisodesActivity extends VideoGridActivity {

    // Simple logging tag
    private static final String TAG = LatestEpisodesActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTabLatestEpisodes.setSelected(true);
        setBreadcrumbsTitle(getString(R.string.tab_latest_episodes));
        showLoadingFragment(R.string.loading_latest_episodes);
        loadMoreVideos(0, new OnLoadedVideosListener() {
            @Override
            public void onLoaded(List<Video> videos) {
                // The first page is appended to the shared mVideos before the grid is built from
                // it.
                mVideos.addAll(videos);
                showGrid();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set current 'address'
        History.getInstance(this).setHistoryVideoLibraryLatestEpisodes();
    }

    @Override
    public String getGridTitle() {
        return getString(R.string.latest_episodes_title);
    }

    @Override
    public void onVideoClicked(Video video) {
        Intent intent = new Intent();
        intent.putExtra(VideoDetailsActivity.EXTRA_LATEST_EPISODES, true);
        openVideoDetails(video, intent);
    }

    /**
     * Pages of 20 videos, which fill five rows of the grid.
     */
    @Override
    public void loadMoreVideos(int offset, OnLoadedVideosListener listener) {
        // Cancelling first keeps a single page request in flight, so a late answer for an older
        // offset cannot be appended after a newer one.
        mApi.cancelAll("Api:getLatestEpisodes");
        mApi.getLatestEpisodes(offset, 20, getVideosListener(offset, listener), getErrorListener());
    }
}
