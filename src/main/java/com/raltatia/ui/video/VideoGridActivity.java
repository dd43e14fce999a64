/*
 * Shared base for the grid screens of the library. A subclass starts a load; loadCategoryItems
 * fetches a category's sub-categories, then a first page of its videos through loadCategoryVideos,
 * appends both to the lists held here and swaps in the grid fragment, which reads them back
 * through the Host getters. Later pages go through loadCategoryVideos with the subclass's own
 * listener. Every failure, whether from Volley, a non-200 status or bad JSON, ends in the error
 * fragment through the helpers at the end.
 */
package com.raltatia.ui.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the library tabs that show a VideoLibraryGridFragment: the categories, popular, latest
 * episodes and search screens. It holds the lists the grid shows, loads a category's
 * sub-categories and videos the way the networks screens do, and turns failed answers into the
 * error fragment.
 */
public abstract class VideoGridActivity extends VideoLibraryTabsActivity implements VideoLibraryGridFragment.Host {

    // Simple logging tag
    private static final String TAG = VideoGridActivity.class.getName();

    protected Api mApi;
    /**
     * Set only by a page loaded at offset 0, from its pager total; the grid reads it through
     * getTotalVideos.
     */
    protected int mTotalVideos = 0;
    /**
     * Both lists are only appended to by the loads here and are handed to the grid as they are,
     * not copied.
     */
    protected List<VideoCategory> mCategories = new ArrayList<VideoCategory>();
    protected List<Video> mVideos = new ArrayList<Video>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = Api.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Switching tabs looks like one screen being updated.
        overridePendingTransition(0, 0);
    }

    @Override
    public List<VideoCategory> getCategories() {
        return mCategories;
    }

    @Override
    public List<Video> getVideos() {
        return mVideos;
    }

    @Override
    public int getTotalVideos() {
        return mTotalVideos;
    }

    @Override
    public void onCategoryClicked(VideoCategory category) {
        // A sub-category opens its own listing screen by id, without a transition animation.
        Intent intent = new Intent(this, CategoryListingActivity.class);
        intent.putExtra(CategoryListingActivity.EXTRA_CATEGORY_ID, category.getId());
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Opens the video's details with the extras that tell where it was chosen.
     */
    protected void openVideoDetails(Video video, Intent intent) {
        // setClass keeps the caller's extras and only sets the target, so subclasses can pass an
        // Intent already filled with context flags.
        intent.setClass(this, VideoDetailsActivity.class);
        intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Replaces the loading fragment with the grid of the lists held here.
     */
    protected void showGrid() {
        showGrid(VideoLibraryGridFragment.newInstance());
    }

    /**
     * Lets a subclass show a grid fragment it configured itself.
     */
    protected void showGrid(VideoLibraryGridFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        // The response can arrive after the activity has saved its state.
        ft.commitAllowingStateLoss();
    }

    /**
     * Loads the category's sub-categories, then as many of its videos as fill whole pages of 20
     * cells, then shows the grid.
     */
    protected void loadCategoryItems(final int categoryId) {
        showLoadingFragment(R.string.loading_subcategories);
        mApi.cancelAll("Api:getItemsPerCategory");
        // Only the "categories" array of this answer is read; the category's videos come from the
        // separate request below.
        mApi.getItemsPerCategory(categoryId, 0, 1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        JSONArray categories = response.getJSONArray("categories");
                        for (int i = 0; i < categories.length(); i++) {
                            JSONObject categoryJson = categories.getJSONObject(i);
                            // id and name are required: one bad category aborts the whole answer
                            // into the JSON error, keeping the categories added before it, unlike
                            // videos, which are skipped one by one.
                            VideoCategory category = new VideoCategory(categoryJson.getInt("id"), categoryJson.getString("name"));
                            // "img" is optional, but when present its "medium" is required.
                            if (categoryJson.has("img")) {
                                category.setImageUrl(categoryJson.getJSONObject("img").getString("medium"));
                            }
                            mCategories.add(category);
                        }

                        showLoadingFragment(R.string.loading_videos_list);
                        // The first video page fills the last page of categories up to 20 cells: 7
                        // categories ask for 13 videos, while 20 or 0 categories ask for 20.
                        loadCategoryVideos(categoryId, 0, 20 - mCategories.size() % 20, new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videos) {
                                // Videos are appended after the categories; the grid is shown only
                                // once both have loaded.
                                mVideos.addAll(videos);
                                showGrid();
                            }
                        });
                    } else {
                        showResponseError(response);
                    }
                } catch (JSONException e) {
                    showJsonError(e);
                }
            }
        }, getErrorListener());
    }

    protected void loadCategoryVideos(int categoryId, int offset, int limit, OnLoadedVideosListener listener) {
        mApi.cancelAll("Api:getVideosPerCategory");
        // The offset goes into the listener so it knows whether this is the first page.
        mApi.getVideosPerCategory(categoryId, offset, limit, getVideosListener(offset, listener), getErrorListener());
    }

    /**
     * Parses a page of "videos", skipping malformed entries. Only the page at offset 0 sets the
     * total from "pager.total".
     */
    protected Response.Listener<JSONObject> getVideosListener(final int offset, final OnLoadedVideosListener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        List<Video> videos = new ArrayList<Video>();
                        JSONArray allVideos = response.getJSONArray("videos");
                        for (int i = 0; i < allVideos.length(); i++) {
                            try {
                                // A malformed video is logged and skipped, so a page can hold
                                // fewer videos than requested.
                                videos.add(ApiHelper.getVideoFromJson(allVideos.getJSONObject(i)));
                            } catch (JSONException e) {
                                Log.e(TAG, "Skipped loading video: " + e.toString());
                            }
                        }
                        if (offset == 0) {
                            // The first page must carry pager.total; without it the whole page
                            // becomes a JSON error and the listener is never called.
                            mTotalVideos = response.getJSONObject("pager").getInt("total");
                        }
                        // Receives the parsed videos, possibly none, so the caller decides how to
                        // show them.
                        listener.onLoaded(videos);
                    } else {
                        showResponseError(response);
                    }
                } catch (JSONException e) {
                    showJsonError(e);
                }
            }
        };
    }

    /**
     * Each call builds a new listener; all of them replace the screen with the communication
     * error.
     */
    protected Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                showErrorFragment(getString(R.string.communication_error_title), getString(R.string.communication_error_details));
            }
        };
    }

    /**
     * A non-200 answer must carry "title" and "reason"; without them it is a JSON error.
     */
    protected void showResponseError(JSONObject response) throws JSONException {
        // For example status 404 with title "Not Found" gives the title "404. Not Found".
        String title = response.getString("status") + ". " + response.getString("title");
        String message = response.getString("reason");
        showErrorFragment(title, message);
    }

    protected void showJsonError(JSONException e) {
        // An empty exception message falls back to toString, so the log line still names the
        // exception.
        Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
        showErrorFragment(getString(R.string.json_error_title), getString(R.string.json_error_message));
    }
}
