/*
 * Shows one video category, whose id comes from the intent, inside the shared video grid. With no
 * id, onCreate hands over to the top-level categories. Otherwise it starts loadSpecificCategory,
 * which fetches the category's parents into mBreadcrumbs, sets the breadcrumb title from them and
 * then calls loadCategoryItems. mBreadcrumbs then supplies the grid title, and later pages come
 * through loadMoreVideos in steps of 20.
 */
package com.raltatia.ui.video;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.raltatia.ui.R;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One category: its sub-categories first, then its videos. Loading runs as a chain like the
 * network listing: breadcrumbs, then sub-categories, then the first page of videos, and only then
 * the grid.
 */
public class CategoryListingActivity extends VideoGridActivity {

    public static final String EXTRA_CATEGORY_ID = "category_id";

    // Simple logging tag
    private static final String TAG = CategoryListingActivity.class.getName();

    /**
     * Zero means no category was passed. onCreate redirects in that case.
     */
    private int mCategoryId;

    /**
     * Empty until the parents response arrives; getGridTitle and getBreadcrumbsTitle both handle
     * that case.
     */
    private List<VideoCategory> mBreadcrumbs = new ArrayList<VideoCategory>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCategoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, 0);

        // Without a category this screen hands over to the top-level categories and closes.
        if (mCategoryId == 0) {
            Intent i = new Intent(this, TopLevelCategoriesActivity.class);
            startActivity(i);
            finish();
        } else {
            // The tab name stands as the breadcrumb title until the parents arrive and replace it.
            mTabCategories.setSelected(true);
            setBreadcrumbsTitle(getString(R.string.tab_categories));
            loadSpecificCategory(mCategoryId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set current 'address'
        History.getInstance(this).setHistoryVideoLibrarySpecificCategory(mCategoryId);
    }

    /**
     * The last breadcrumb is this category.
     */
    @Override
    public String getGridTitle() {
        // Before the breadcrumbs load, the generic all-categories title is used.
        if (mBreadcrumbs.size() > 0) {
            return mBreadcrumbs.get(mBreadcrumbs.size() - 1).getName();
        }
        return getString(R.string.all_categories_title);
    }

    @Override
    public void onVideoClicked(Video video) {
        Intent intent = new Intent();
        // The category id rides on the intent handed to openVideoDetails, in the way the other
        // grids pass their own extras.
        intent.putExtra(VideoDetailsActivity.EXTRA_CATEGORY_ID, mCategoryId);
        openVideoDetails(video, intent);
    }

    @Override
    public void loadMoreVideos(int offset, OnLoadedVideosListener listener) {
        // Page size is 20, counted from the given offset.
        loadCategoryVideos(mCategoryId, offset, 20, listener);
    }

    /**
     * Loads the breadcrumbs (the category's parents, root first), then its items.
     */
    public void loadSpecificCategory(final int categoryId) {
        showLoadingFragment(R.string.loading_category_details);
        // Cancels an earlier parents request so that only one answer adds breadcrumbs.
        mApi.cancelAll("Api:getVideoCategoryParents");
        mApi.getVideoCategoryParents(categoryId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // loadCategoryItems is called only after the breadcrumbs are in. A non-200
                    // status, bad JSON or a network error each stop the chain on an error screen.
                    if (response.getInt("status") == 200) {
                        JSONArray categories = response.getJSONArray("categories");
                        for (int i = 0; i < categories.length(); i++) {
                            JSONObject categoryJson = categories.getJSONObject(i);
                            // Each parent needs both id and name, or else the JSON error screen is
                            // shown.
                            mBreadcrumbs.add(new VideoCategory(categoryJson.getInt("id"), categoryJson.getString("name")));
                        }
                        setBreadcrumbsTitle(getBreadcrumbsTitle(getString(R.string.tab_categories)));
                        loadCategoryItems(categoryId);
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
     * The first breadcrumb, the root, is replaced by base: [A, B, C] gives "base / B / C".
     */
    public String getBreadcrumbsTitle(String base) {
        // With one breadcrumb or none the loop never runs, and base alone is returned.
        StringBuilder title = new StringBuilder();
        title.append(base);
        for (int i = 1; i < mBreadcrumbs.size(); i++) {
            title.append(" / ");
            title.append(mBreadcrumbs.get(i).getName());
        }
        return title.toString();
    }
}
