/*
 * Shows one network category of the video library: its breadcrumb title, its subcategories and a
 * paged grid of its videos. Three requests run in a fixed chain: parent categories fill the
 * breadcrumbs, then child categories fill the networks list, then the first page of videos fills
 * the videos list, and only then is the content fragment swapped in. The fragment gets the
 * activity's lists through the getters, which return the activity's own list objects, so videos it
 * appends while scrolling also land in the activity's list. Any failed step replaces the content
 * with an error fragment and stops the chain.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one category id; a missing or zero id sends the user to the top-level networks
 * screen instead.
 */
public class NetworkListingActivity extends VideoLibraryTabsActivity {

    /**
     * Intent extra key holding the category id; it is read in onCreate and set again when a
     * subcategory tile is clicked.
     */
    public static final String EXTRA_CATEGORY_ID = "category_id";

    private static final String TAG = NetworkListingActivity.class.getName();

    private Api mApi;
    /**
     * Category being shown; 0 is the default when the extra is missing and triggers the redirect
     * in onCreate.
     */
    int mCategoryId;

    /**
     * Total video count from the pager of the first video page; it is set only when a request uses
     * offset 0.
     */
    private int mTotalVideos = 0;

    /**
     * Subcategories of the current category, filled by loadSpecificNetworkItems and read by the
     * fragment.
     */
    private List<VideoCategory> mNetworks = new ArrayList<VideoCategory>();
    /**
     * Loaded videos; the first page is added here, and later pages are appended by the fragment
     * through the same list object.
     */
    private List<Video> mVideos = new ArrayList<Video>();
    /**
     * Parent chain from getVideoCategoryParents, in response order; the fragment header uses its
     * last entry, the title skips its first.
     */
    private List<VideoCategory> mBreadcrumbs = new ArrayList<VideoCategory>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = Api.getInstance(this.getApplicationContext());
        // getIntExtra gives 0 when the extra is absent, so a launch without an id takes the
        // redirect branch.
        mCategoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, 0);

        // With no category to show, start the networks list and finish this activity so Back does
        // not return to an empty screen.
        if(mCategoryId == 0) {
            Intent i = new Intent(this, NetworksActivity.class);
            startActivity(i);
            finish();
        } else {
            // Highlights the networks tab and sets a plain title until the breadcrumbs arrive and
            // refine it.
            mTabNetworks.setVisibility(View.VISIBLE);
            mTabNetworks.setSelected(true);

            setBreadcrumbsTitle(getString(R.string.tab_networks));

            loadSpecificNetwork(mCategoryId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stores this category in History each time the activity comes to the front, using
        // whatever id onCreate read.
        History.getInstance(this).setHistoryVideoLibrarySpecificNetwork(mCategoryId);

        // Zero animation resources turn off the transition animation for this switch.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns the live list itself, not a copy; the fragment reads it and any change shows up
     * here.
     */
    public List<VideoCategory> getNetworks() {
        return mNetworks;
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    public List<VideoCategory> getBreadcrumbs() {
        return mBreadcrumbs;
    }

    public int getTotalVideos() {
        return mTotalVideos;
    }

    /**
     * Step one of the chain: loads the parent categories into mBreadcrumbs, updates the title,
     * then starts loadSpecificNetworkItems; errors end the chain with an error fragment.
     */
    public void loadSpecificNetwork(final int categoryId) {
        showLoadingFragment(R.string.loading_network_details);
        // Passes this request's tag to cancelAll before issuing a new one, so repeated calls
        // target the same kind of request.
        mApi.cancelAll("Api:getVideoCategoryParents");
        mApi.getVideoCategoryParents(categoryId,
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only status 200 continues the chain; any other status shows the status,
                        // title and reason fields from the response body.
                        if(response.getInt("status") == 200) {
                            JSONArray categories = response.getJSONArray("categories");
                            for(int i = 0; i < categories.length(); i++) {
                                JSONObject categoryJson = categories.getJSONObject(i);
                                int id = categoryJson.getInt("id");
                                String name = categoryJson.getString("name");
                                VideoCategory category = new VideoCategory(id, name);
                                // Entries are appended without clearing the list first, so they
                                // add to whatever it already holds.
                                mBreadcrumbs.add(category);
                            }

                            // Rebuilds the title from the tab name plus the breadcrumb names, e.g.
                            // "Networks / Drama" when the list holds two entries.
                            setBreadcrumbsTitle(getBreadcrumbsTitle(getString(R.string.tab_networks)));

                            // The next request starts only after the breadcrumbs are stored, so
                            // the fragment built at the end of the chain can read them.
                            loadSpecificNetworkItems(categoryId);
                        } else {
                            // Builds a title such as "404. Not Found" from the body; a missing
                            // field throws JSONException and falls to the generic JSON error
                            // below.
                            String errorTitle = response.getString("status") + ". " + response.getString("title");
                            String errorMessage = response.getString("reason");
                            showErrorFragment(errorTitle, errorMessage);
                        }
                    } catch(JSONException e) {
                        // Some exceptions carry no message, so toString is used to make sure the
                        // log line is not empty.
                        String error = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString();
                        Log.e(TAG, error);

                        String errorTitle = getResources().getString(R.string.json_error_title);
                        String errorMessage = getResources().getString(R.string.json_error_message);
                        showErrorFragment(errorTitle, errorMessage);
                    }
                }
            },
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and server failures take this path and show the communication error
                    // strings rather than the JSON ones.
                    String errorString = !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString();
                    Log.e(TAG, errorString);

                    String errorTitle = getResources().getString(R.string.communication_error_title);
                    String errorMessage = getResources().getString(R.string.communication_error_details);
                    showErrorFragment(errorTitle, errorMessage);
                }
            }
        );
    }

    /**
     * Step two of the chain: loads the child categories into mNetworks, then requests enough
     * videos to round the grid up to a multiple of 20 and shows the fragment once they arrive.
     */
    private void loadSpecificNetworkItems(final int categoryId) {
        showLoadingFragment(R.string.loading_subcategories);
        mApi.cancelAll("Api:getItemsPerCategory");
        // Requests offset 0, limit 1; only the categories array of the response is read here.
        mApi.getItemsPerCategory(categoryId, 0, 1,
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if(response.getInt("status") == 200) {

                            JSONArray categories = response.getJSONArray("categories");
                            for(int i = 0; i < categories.length(); i++) {
                                JSONObject categoryJson = categories.getJSONObject(i);
                                int id = categoryJson.getInt("id");
                                String name = categoryJson.getString("name");
                                VideoCategory category = new VideoCategory(id, name);
                                // The image is optional; a category without an img object keeps no
                                // image URL, while an img object lacking "medium" throws and fails
                                // the whole step.
                                if(categoryJson.has("img")) {
                                    JSONObject image = categoryJson.getJSONObject("img");
                                    category.setImageUrl(image.getString("medium"));
                                }
                                mNetworks.add(category);
                            }

                            showLoadingFragment(R.string.loading_videos_list);
                            // The limit fills the first page of 20 tiles together with the
                            // categories: 7 categories give 20 - 7 = 13 videos, 20 or 0 categories
                            // give 20, 25 categories give 20 - 5 = 15.
                            loadSpecificNetworkVideos(categoryId, 0, 20 - mNetworks.size() % 20,
                                new OnLoadedVideosListener() {

                                    @Override
                                    public void onLoaded(List<Video> videos) {
                                        for(Video v : videos) {
                                            mVideos.add(v);
                                        }

                                        // Replaces whatever is in the container, usually the
                                        // loading fragment, with the finished listing.
                                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                        fragmentTransaction.replace(R.id.container,
                                                NetworkListingFragment.newInstance(categoryId));
                                        // commitAllowingStateLoss lets the commit go through even
                                        // if the response arrives after the activity saved its
                                        // state, where a plain commit would throw.
                                        fragmentTransaction.commitAllowingStateLoss();
                                    }

                                }
                            );
                       } else {
                            String errorTitle = response.getString("status") + ". " + response.getString("title");
                            String errorMessage = response.getString("reason");
                            showErrorFragment(errorTitle, errorMessage);
                        }
                    } catch(JSONException e) {
                        String error = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString();
                        Log.e(TAG, error);

                        String errorTitle = getResources().getString(R.string.json_error_title);
                        String errorMessage = getResources().getString(R.string.json_error_message);
                        showErrorFragment(errorTitle, errorMessage);
                    }
                }
            },
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorString = !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString();
                    Log.e(TAG, errorString);

                    String errorTitle = getResources().getString(R.string.communication_error_title);
                    String errorMessage = getResources().getString(R.string.communication_error_details);
                    showErrorFragment(errorTitle, errorMessage);
                }
            }
        );
    }

    /**
     * Fetches one page of videos for a category and hands the parsed list to the listener; used
     * both for the first page and for each further page the fragment requests.
     */
    public void loadSpecificNetworkVideos(int categoryId, final int videosOffset, int videosLimit,
                                          final OnLoadedVideosListener onLoadedVideosListener) {
        mApi.cancelAll("Api:getVideosPerCategory");
        mApi.getVideosPerCategory(categoryId, videosOffset, videosLimit,
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if(response.getInt("status") == 200) {
                            // A fresh list per response, so the listener receives only this page
                            // and decides where to add it.
                            List<Video> videos = new ArrayList<Video>();
                            JSONArray allVideos = response.getJSONArray("videos");
                            for(int i = 0; i < allVideos.length(); i++) {
                                // A single malformed video is logged and skipped, so one bad entry
                                // does not lose the rest of the page.
                                try {
                                    Video video = ApiHelper.getVideoFromJson(allVideos.getJSONObject(i));
                                    videos.add(video);
                                } catch(JSONException jsone) {
                                    // skip this video
                                    Log.e(TAG, "Skipped loading video: " + jsone.toString());
                                }
                            }
                            // Only the first page sets the total; later pages leave mTotalVideos
                            // as it was, so the fragment's copy stays valid.
                            if(videosOffset == 0) {
                                mTotalVideos = response.getJSONObject("pager").getInt("total");
                            }
                            // The listener runs only on success; error paths show an error
                            // fragment and never call it.
                            onLoadedVideosListener.onLoaded(videos);
                        } else {
                            String errorTitle = response.getString("status") + ". " + response.getString("title");
                            String errorMessage = response.getString("reason");
                            showErrorFragment(errorTitle, errorMessage);
                        }
                    } catch(JSONException e) {
                        String error = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString();
                        Log.e(TAG, error);

                        String errorTitle = getResources().getString(R.string.json_error_title);
                        String errorMessage = getResources().getString(R.string.json_error_message);
                        showErrorFragment(errorTitle, errorMessage);
                    }
                }
            },
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorString = !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString();
                    Log.e(TAG, errorString);

                    String errorTitle = getResources().getString(R.string.communication_error_title);
                    String errorMessage = getResources().getString(R.string.communication_error_details);
                    showErrorFragment(errorTitle, errorMessage);
                }
            }
        );
    }

    /**
     * Returns base followed by " / " and the name of each breadcrumb after the first; for entries
     * [A, B, C] and base "Networks" the result is "Networks / B / C", and with zero or one entry
     * it is just base.
     */
    public String getBreadcrumbsTitle(String base) {
        StringBuilder title = new StringBuilder();

        title.append(base);
        if(mBreadcrumbs.size() > 0) {
            // Starts at index 1, so the first breadcrumb never appears in the title.
            for(int i = 1; i < mBreadcrumbs.size(); i++) {
                VideoCategory category = mBreadcrumbs.get(i);
                title.append(" / ");
                title.append(category.getName());
            }
        }

        return title.toString();
    }

    /**
     * Grid of subcategory and video tiles for one category, with a header counter that follows
     * focus and a scroll listener that pulls further video pages.
     */
    public static class NetworkListingFragment extends Fragment {

        private static final String ARG_SELECTED_CATEGORY_ID = "selected_category_id";

        /**
         * Same list objects as the activity's networks and videos, taken in onCreateView.
         */
        private List<VideoCategory> mCategories;
        private List<Video> mVideos;

        private int mSelectedCategoryId;

        private NetworkListingActivity mNetworkListingActivity;

        /**
         * Snapshot of the activity's total taken in onCreateView; onLoadMore compares the loaded
         * count against it.
         */
        private int mTotalVideos = 0;

        public NetworkListingFragment() {

        }

        /**
         * The id goes into the arguments bundle so a fragment the framework recreates can read it
         * again in onCreate.
         */
        public static NetworkListingFragment newInstance(int selectedCategoryId) {
            NetworkListingFragment fragment = new NetworkListingFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SELECTED_CATEGORY_ID, selectedCategoryId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Both onAttach overloads cast to NetworkListingActivity, so the activity reference is set
         * whichever one the framework calls; a host of another type fails at once with a clear
         * message.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                mNetworkListingActivity = (NetworkListingActivity)activity;
            } catch(ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must be a subclass of " + NetworkListingActivity.class.getSimpleName());
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            try {
                mNetworkListingActivity = (NetworkListingActivity)context;
            } catch(ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must be a subclass of " + NetworkListingActivity.class.getSimpleName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments mSelectedCategoryId stays 0.
            if (getArguments() != null) {
                mSelectedCategoryId = getArguments().getInt(ARG_SELECTED_CATEGORY_ID);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            // Reads the lists the activity has already filled; this fragment is only created after
            // all three requests succeed.
            mCategories = mNetworkListingActivity.getNetworks();
            mVideos = mNetworkListingActivity.getVideos();

            mTotalVideos = mNetworkListingActivity.getTotalVideos();

            final RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerview_video_library);
            final VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity)getActivity());
            // These flags pick the counter wording and decide which tile groups are added.
            final boolean hasCategories = mCategories != null && mCategories.size() > 0;
            final boolean hasVideos = mVideos != null && mVideos.size() > 0;

            final TextView headerTitle = (TextView)view.findViewById(R.id.header_title);
            final TextView headerCounter = (TextView)view.findViewById(R.id.header_counter);

            // Categories count as items too: 5 subcategories and 40 videos give a counter of 45.
            final int totalCount = hasCategories ? mTotalVideos + mCategories.size() : mTotalVideos;

            // No categories gives the video wording, categories without videos the network
            // wording, and both together the mixed items wording.
            int pluralId = !hasCategories ? R.plurals.grid_video_count
                    : (hasCategories && !hasVideos ? R.plurals.grid_networks_count : R.plurals.grid_items_count);

            // The header is only filled when there is at least one tile; with no breadcrumbs the
            // title stays as the layout set it.
            if(hasCategories || hasVideos) {
                String header = "";
                List<VideoCategory> breadcrumbs = mNetworkListingActivity.getBreadcrumbs();
                // The last breadcrumb names the header, e.g. "All Drama".
                if(breadcrumbs.size() > 0) {
                    header = "All " + breadcrumbs.get(breadcrumbs.size() - 1).getName();
                    headerTitle.setText(header);
                }
                headerCounter.setText(Html.fromHtml(String.format(getResources().getQuantityString(pluralId, totalCount), totalCount)));
            }

            // Kept so the counter can return to the total when focus leaves a tile.
            final String headerNetworksCount = String.format(getResources().getQuantityString(pluralId, totalCount), totalCount);

            // Shared by every tile: focus shows "position of total", losing focus restores the
            // plain total.
            final View.OnFocusChangeListener itemOnFocusChange = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus) {
                        headerCounter.setText(Html.fromHtml(headerNetworksCount));
                    } else {
                        // Adapter positions are 0-based, so adding 1 gives the first tile position
                        // 1, as in "1 of 45".
                        int index = recyclerView.getChildAdapterPosition(v) + 1;

                        // The format takes the position and the total, using the same three-way
                        // choice of wording as the header.
                        int pluralId = (hasCategories && !hasVideos) ? R.plurals.current_grid_networks_count
                                : !hasCategories ? R.plurals.current_grid_video_count
                                : R.plurals.current_grid_items_count;

                        String counterStr = String.format(getResources().getQuantityString(pluralId, totalCount), index, totalCount);
                        headerCounter.setText(Html.fromHtml(counterStr));
                    }
                }
            };

            // Category tiles are added before video tiles, so they take the first grid positions.
            if(hasCategories) {
                for(final VideoCategory category : mCategories) {
                    adapter.addNetwork(category, itemOnFocusChange, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Opens another instance of this activity for the subcategory, so
                            // drilling down stacks one activity per level.
                            Intent i = new Intent(getActivity(), NetworkListingActivity.class);
                            i.putExtra(NetworkListingActivity.EXTRA_CATEGORY_ID, category.getId());
                            startActivity(i);
                            mNetworkListingActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            // Each video tile opens the details screen with the video id and the category it was
            // reached from.
            if(hasVideos) {
                for(final Video video : mVideos) {
                    adapter.addVideo(video, itemOnFocusChange, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mNetworkListingActivity, VideoDetailsActivity.class);
                            intent.putExtra("video_id", video.getId());
                            intent.putExtra("network_id", mSelectedCategoryId);
                            mNetworkListingActivity.startActivity(intent);
                            mNetworkListingActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            // A four-column grid.
            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int)getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // Runs once after the first layout to give the first tile focus; on an empty grid
            // there is no holder and nothing is focused.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(0);
                        if(vh != null) {
                            vh.itemView.requestFocus();
                        }

                        // Removing the listener stops later layouts, such as after more videos are
                        // added, from pulling focus back to the first tile.
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            );
            // When scrolling nears the end, asks for 20 more videos starting after those already
            // held.
            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {

                @Override
                public void onLoadMore() {
                    // mVideos.size() is the offset because it is the same list the first page and
                    // earlier pages went into; with 13 loaded the next request is offset 13, limit
                    // 20.
                    mNetworkListingActivity.loadSpecificNetworkVideos(mSelectedCategoryId, mVideos.size(), 20,
                        new OnLoadedVideosListener() {

                            @Override
                            public void onLoaded(List<Video> videos) {
                                // If the list already holds the total, the fetched page is dropped
                                // and nothing is added.
                                if(mVideos.size() >= mTotalVideos) {
                                    Log.e(TAG, "onLoadMore was called, but stopped because all data was loaded");
                                    return;
                                } else {
                                    Log.e(TAG, "onLoadMore was called, loading 20 more items");
                                }

                                // Each new video goes into the shared list and the adapter, so the
                                // next onLoadMore uses the larger size as its offset.
                                for (final Video video : videos) {
                                    mVideos.add(video);
                                    adapter.addVideo(video, itemOnFocusChange, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(mNetworkListingActivity, VideoDetailsActivity.class);
                                            intent.putExtra("video_id", video.getId());
                                            intent.putExtra("network_id", mSelectedCategoryId);
                                            mNetworkListingActivity.startActivity(intent);
                                            mNetworkListingActivity.overridePendingTransition(0, 0);
                                        }
                                    });
                                }
                            }

                        }
                    );
                }
            });

            return view;
        }

   }
}
