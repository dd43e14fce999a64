/*
 * Popular tab of the video library. Its flow matches the other grid tabs: onCreate shows the
 * loading fragment and loads the page at offset 0. Its listener fills mVideos and then shows the
 * grid, and scrolling asks loadMoreVideos for further pages of 20.
 */
package com.raltatia.ui.video;

import android.content.Intent;
import android.os.Bundle;

import com.raltatia.ui.R;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Video;

import java.util.List;

/**
 * Popular tab: the most watched videos of the library, most watched first.
 */
public class PopularContentActivity extends VideoGridActivity {

    // Simple logging tag
    private static final String TAG = PopularContentActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTabPopular.setSelected(true);
        setBreadcrumbsTitle(getString(R.string.tab_popular));
        showLoadingFragment(R.string.loading_popular_videos);
        loadMoreVideos(0, new OnLoadedVideosListener() {
            @Override
            public void onLoaded(List<Video> videos) {
                // The grid is shown only after the first page is in mVideos, so it never opens
                // empty while loading.
                mVideos.addAll(videos);
                showGrid();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set current 'address'
        History.getInstance(this).setHistoryVideoLibraryPopularContent();
    }

    @Override
    public String getGridTitle() {
        return getString(R.string.popular_videos_title);
    }

    @Override
    public void onVideoClicked(Video video) {
        Intent intent = new Intent();
        intent.putExtra(VideoDetailsActivity.EXTRA_POPULAR_EPISODES, true);
        openVideoDetails(video, intent);
    }

    /**
     * Pages of 20 videos, which fill five rows of the grid.
     */
    @Override
    public void loadMoreVideos(int offset, OnLoadedVideosListener listener) {
        // Any popular-videos request still pending is cancelled, so only the newest page request
        // can answer.
        mApi.cancelAll("Api:getPopularVideos");
        mApi.getPopularVideos(offset, 20, getVideosListener(offset, listener), getErrorListener());
    }
}
