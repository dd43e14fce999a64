/*
 * Opening screen of the video library. onCreate marks the Categories tab and fires two independent
 * requests: a networks check that stores its answer and toggles the Networks tab, and the
 * categories root load, whose id is kept in mRootCategoryId and handed to loadCategoryItems in the
 * base class. Later pages of videos and video clicks both reuse that id, so they rely on the root
 * answer having arrived first.
 */
package com.raltatia.ui.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Video;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Categories tab, the video library's first screen: the top-level categories, then the videos of
 * the categories root. It also checks whether the library has networks, and keeps the answer for
 * the Networks tab.
 */
public class TopLevelCategoriesActivity extends VideoGridActivity {

    // Simple logging tag
    private static final String TAG = TopLevelCategoriesActivity.class.getName();

    /**
     * Stays 0 until the root answer carries an id; paging and video details read it afterwards.
     */
    private int mRootCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTabCategories.setSelected(true);
        setBreadcrumbsTitle(getString(R.string.tab_categories));
        // The networks check runs alongside the root load, and neither waits for the other.
        checkNetworks();
        loadCategoriesRoot();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set current 'address'
        History.getInstance(this).setHistoryVideoLibraryTopLevelCategories();
    }

    @Override
    public String getGridTitle() {
        return getString(R.string.all_categories_title);
    }

    @Override
    public void onVideoClicked(Video video) {
        Intent intent = new Intent();
        // Only the category id is set, so the details screen keeps the Categories tab and records
        // an all-videos History entry for this category.
        intent.putExtra(VideoDetailsActivity.EXTRA_CATEGORY_ID, mRootCategoryId);
        openVideoDetails(video, intent);
    }

    @Override
    public void loadMoreVideos(int offset, OnLoadedVideosListener listener) {
        // Every later page asks for 20 videos at the grid's offset, unlike the first page, whose
        // size loadCategoryItems works out from the number of categories.
        loadCategoryVideos(mRootCategoryId, offset, 20, listener);
    }

    /**
     * Loads the categories root, then its sub-categories and videos.
     */
    public void loadCategoriesRoot() {
        showLoadingFragment(R.string.loading_categories);
        mApi.cancelAll("Api:getVideoCategoriesRoot");
        mApi.getVideoCategoriesRoot(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A non-200 answer goes to showResponseError, which throws JSONException when
                    // title or reason is missing, so it lands in showJsonError below.
                    if (response.getInt("status") == 200) {
                        JSONObject category = response.getJSONObject("category");
                        if (category.has("id")) {
                            mRootCategoryId = category.getInt("id");
                            loadCategoryItems(mRootCategoryId);
                        } else {
                            showErrorFragment(getString(R.string.no_category_root_title), getString(R.string.no_category_root_message));
                        }
                    } else {
                        showResponseError(response);
                    }
                } catch (JSONException e) {
                    showJsonError(e);
                }
            }
        }, getErrorListener());
    }

    /**
     * Shows the Networks tab when the library has a networks root, and stores the answer, which
     * the other library screens read when they open. A failed check changes nothing.
     */
    private void checkNetworks() {
        mApi.getVideoNetworksRoot(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The opt calls never throw, so a malformed or non-200 answer counts as no
                // networks instead of an error.
                boolean hasNetworks = response.optInt("status") == 200
                        && response.optJSONObject("category") != null
                        && response.optJSONObject("category").has("id");
                getSharedPreferences(MyApplication.VIDEO_LIBRARY_NETWORKS_PREFERENCES_FILE, MODE_PRIVATE).edit()
                        .putBoolean("networks_previous_status", hasNetworks).apply();
                mTabNetworks.setVisibility(hasNetworks ? View.VISIBLE : View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
