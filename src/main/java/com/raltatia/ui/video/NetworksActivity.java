/*
 * Drives the Networks tab. On creation it asks the server for the network root category, then
 * fetches that category's subcategories, then a first page of its videos, and finally shows
 * NetworkFragment. Each step is a Volley request whose success listener starts the next step; any
 * failure replaces the screen with an error fragment. Loaded networks, loaded videos and the
 * server's video total live in activity fields. The fragment reads them through the getters when
 * its view is built, then appends later pages of videos into the same list while the grid is
 * scrolled.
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
 * Networks tab activity
 *
 */
public class NetworksActivity extends VideoLibraryTabsActivity {

    // Simple logging tag
    private static final String TAG = "com.raltatia.ui.video.NetworksActivity";
    // The API Object, mechanism for communicating with the server.
    private Api mApi;
    /**
     * Total video count from the server's pager. Only a response to a request with offset 0 sets
     * it, so later pages never change it.
     */
    private int mTotalVideos = 0;
    /**
     * Subcategories of the network root, filled by loadSpecificNetworkItems. Entries are only
     * appended here, never cleared.
     */
    private List<VideoCategory> mNetworks = new ArrayList<VideoCategory>();
    /**
     * Videos loaded so far. getVideos hands out this same list, so the fragment's additions while
     * scrolling land here too.
     */
    private List<Video> mVideos = new ArrayList<Video>();

    /**
     * Creates a new instance of the activity.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object must be set before loadNetworksRoot runs, because every load method sends
        // its request through it.
        mApi = Api.getInstance(getApplicationContext());
        mTabNetworks.setVisibility(View.VISIBLE);
        mTabNetworks.setSelected(true);
        setBreadcrumbsTitle(getString(R.string.tab_networks));
        // Starts the chain root, then items, then videos. The loading screen stays until the chain
        // ends in NetworkFragment or an error fragment.
        loadNetworksRoot();
    }

    /**
     * Resumes the activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        // set current 'address'
        History.getInstance(this).setHistoryVideoLibraryNetworks();
        // Passing 0 for both animations shows the activity again with no enter or exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns the live list, not a copy, so callers that add to it change what this activity
     * holds.
     */
    public List<VideoCategory> getNetworks() {
        return mNetworks;
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    public int getTotalVideos() {
        return mTotalVideos;
    }

    /**
     * Loads the network root category
     */
    public void loadNetworksRoot() {
        // The loading screen stays until one of the listeners below replaces the container.
        showLoadingFragment(R.string.loading_networks);
        // Clears any request still pending under this tag before a new one is queued, so that only
        // the newest root request is expected to answer.
        mApi.cancelAll("Api:getVideoNetworksRoot");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The body carries its own status. Any value other than 200 becomes an error
                    // screen built from status, title and reason; for example, status 404 with
                    // title Not Found gives the title "404. Not Found".
                    if (response.getInt("status") == 200) {
                        JSONObject category = response.getJSONObject("category");
                        // A category without an id means there is no root. The chain then ends
                        // with a dedicated message and no further request.
                        if (category.has("id")) {
                            int id = category.getInt("id");
                            // proceed with getting network categories and videos
                            loadSpecificNetworkItems(id);
                        } else {
                            String title = getString(R.string.no_network_root_title);
                            String message = getString(R.string.no_network_root_message);
                            showErrorFragment(title, message);
                        }
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
                    // Logs the exception message, falling back to toString when the message is
                    // null or empty. A missing or mistyped field anywhere in the response,
                    // including status itself, ends here.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley transport failures, such as no connection, a timeout or an HTTP error,
                // all end in the same generic communication error screen.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        };

        mApi.getVideoNetworksRoot(listener, errorListener);
    }

    /**
     * Loads all or some network videos based on category netId
     *
     * @param netId    Category Id
     * @param offset   Offset of the first video to fetch
     * @param perPage  Number of videos to be fetched
     * @param callback Callback to be executed based on result
     */
    public void loadSpecificCategoryVideos(int netId, int offset, int perPage, final VideoLibraryTabsActivity.OnLoadedVideosListener callback) {
        // Cancelling by this tag means a newer call, including one from scrolling, supersedes a
        // page request still in flight.
        mApi.cancelAll("Api:getVideosPerCategory");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {

                        List<Video> data = new ArrayList<Video>();
                        JSONArray videos = response.getJSONArray("videos");
                        // Loop through the video data.
                        for (int i = 0; i < videos.length(); i++) {
                            try {
                                // A malformed entry is logged and skipped rather than failing the
                                // whole page, so data may hold fewer videos than perPage asked
                                // for.
                                Video video = ApiHelper.getVideoFromJson(videos.getJSONObject(i));
                                data.add(video);
                            } catch (JSONException e) {
                                Log.e(TAG, "Skipped loading video: " + e.toString());
                            }
                        }

                        // Only the first page reads the pager. At offset 0 a missing pager throws
                        // and shows the JSON error; later pages ignore it.
                        if (offset == 0)
                            mTotalVideos = response.getJSONObject("pager").getInt("total");

                        // The callback receives only this page. Appending it to a list is left to
                        // the caller.
                        callback.onLoaded(data);
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        // An error here replaces whatever the container holds, including a grid
                        // that is being scrolled.
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        };

        mApi.getVideosPerCategory(netId, offset, perPage, listener, errorListener);
    }

    /**
     * Loads all network items (categories and videos)
     */
    private void loadSpecificNetworkItems(final int categoryId) {
        showLoadingFragment(R.string.loading_subcategories);
        mApi.cancelAll("Api:getItemsPerCategory");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        // Parse network category data.
                        JSONArray categories = response.getJSONArray("categories");
                        for (int i = 0; i < categories.length(); i++) {
                            JSONObject categoryJson = categories.getJSONObject(i);
                            int id = categoryJson.getInt("id");
                            String name = categoryJson.getString("name");
                            VideoCategory category = new VideoCategory(id, name);
                            // The image is optional, and only its medium-size URL is kept.
                            if (categoryJson.has("img")) {
                                category.setImageUrl(categoryJson.getJSONObject("img").getString("medium"));
                            }
                            // Appended to the activity list that the fragment reads when it builds
                            // its grid.
                            mNetworks.add(category);
                        }

                        // The loading text changes to the videos message while the video request
                        // below runs.
                        showLoadingFragment(R.string.loading_videos_list);

                        // Sizes the first video page so that networks plus videos fill a multiple
                        // of 20 grid cells. For example, 13 networks give 20 - 13 = 7 videos, 20
                        // networks give 20 - 0 = 20, and 27 networks give 20 - 7 = 13, making 40
                        // cells.
                        int videosToLoad = 20 - (mNetworks.size() % 20);
                        // Proceed with loading videos for the selected category
                        loadSpecificCategoryVideos(categoryId, 0, videosToLoad, new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> data) {
                                // Videos are appended before the fragment is created, because its
                                // onCreateView reads the lists only once.
                                for (Video v : data)
                                    mVideos.add(v);
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.replace(R.id.container, NetworkFragment.newInstance(categoryId));
                                // commitAllowingStateLoss lets the swap happen even when the
                                // response arrives after the activity has saved its state, where
                                // commit would throw.
                                ft.commitAllowingStateLoss();
                            }
                        });
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        };

        // Requests the category's items at offset 0 with per-page 1. Only the categories array of
        // the response is used; videos are fetched by a separate request afterwards.
        mApi.getItemsPerCategory(categoryId, 0, 1, listener, errorListener);
    }

    /**
     * The network fragment for networks tab
     */
    public static class NetworkFragment extends Fragment {

        /**
         * Argument key for the category id, so the id survives re-creation of the fragment through
         * its arguments.
         */
        private static final String ARG_SELECTED_CATEGORY_ID = "selected_category_id";
        /**
         * Used as the category for later pages and passed as the network id to the video details
         * screen.
         */
        private int mSelectedCategoryId;
        private List<VideoCategory> mCategories;
        private List<Video> mVideos;
        /**
         * Copied once in onCreateView, so header counts do not follow later changes to the
         * activity's total.
         */
        private int mTotalVideos = 0;
        private NetworksActivity mNetworksActivity;

        /**
         * Build fragments through this factory so the category id travels in the arguments bundle
         * rather than in a constructor.
         */
        public static NetworkFragment newInstance(int categoryId) {
            NetworkFragment fragment = new NetworkFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SELECTED_CATEGORY_ID, categoryId);
            fragment.setArguments(args);
            return fragment;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Both attach overloads cast the host, so whichever one the framework calls,
            // mNetworksActivity ends up set. A host of another type fails with a message naming
            // it.
            try {
                mNetworksActivity = (NetworksActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must be a subclass of NetworksActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mNetworksActivity = (NetworksActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a subclass of NetworksActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                // Without arguments the id stays 0.
                mSelectedCategoryId = getArguments().getInt(ARG_SELECTED_CATEGORY_ID);
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            // These are the activity's own lists rather than copies, so mVideos.add in onLoadMore
            // also grows the activity's list.
            mCategories = mNetworksActivity.getNetworks();
            mVideos = mNetworksActivity.getVideos();
            mTotalVideos = mNetworksActivity.getTotalVideos();

            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);
            final VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());

            boolean hasCategories = mCategories != null && mCategories.size() > 0;
            boolean hasVideos = mVideos != null && mVideos.size() > 0;

            final TextView titleView = (TextView) rootView.findViewById(R.id.header_title);
            final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);

            // The total uses the server's video count, not the number loaded. For example, 5
            // networks with a pager total of 30 give 35; with no networks the total is 30 alone.
            int total = hasCategories ? mTotalVideos + mCategories.size() : mTotalVideos;
            // Networks only picks the networks plural, no networks picks the video plural, and
            // both together pick the items plural. The quantity passed is always total.
            int pluralsResource = (hasCategories && !hasVideos)
                    ? R.plurals.grid_networks_count
                    : !hasCategories
                    ? R.plurals.grid_video_count
                    : R.plurals.grid_items_count;

            // Title and counter are set only when there is something to show; the empty case is
            // handled at the end.
            if (hasCategories || hasVideos) {
                titleView.setText(getString(R.string.all_networks_title));
                headerCounter.setText(Html.fromHtml(String.format(getResources().getQuantityString(pluralsResource, total), total)));
            }

            // Formatted once so that losing focus can restore the header without recomputing it.
            final String totalText = String.format(getResources().getQuantityString(pluralsResource, total), total);

            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(totalText));
                    } else {
                        // Adapter positions are 0-based and count networks before videos, since
                        // networks are added first. With 5 networks, focusing the first video
                        // shows 6.
                        int position = recyclerView.getChildAdapterPosition(view) + 1;
                        int pluralsResource = (hasCategories && !hasVideos)
                                ? R.plurals.current_grid_networks_count
                                : !hasCategories
                                ? R.plurals.current_grid_video_count
                                : R.plurals.current_grid_items_count;

                        // This format takes the 1-based position first and the total second, for
                        // example 6 of 35.
                        String counter = String.format(getResources().getQuantityString(pluralsResource, total), position, total);
                        headerCounter.setText(Html.fromHtml(counter));
                    }
                }
            };

            if (hasCategories) {
                for (final VideoCategory category : mCategories) {
                    // A network click opens NetworkListingActivity for that category, with no
                    // transition animation.
                    adapter.addNetwork(category, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), NetworkListingActivity.class);
                            intent.putExtra("category_id", category.getId());
                            startActivity(intent);
                            mNetworksActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            if (hasVideos) {
                for (final Video video : mVideos) {
                    // A video click opens its details and also passes the selected network id.
                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mNetworksActivity, VideoDetailsActivity.class);
                            intent.putExtra("video_id", video.getId());
                            intent.putExtra("network_id", mSelectedCategoryId);
                            mNetworksActivity.startActivity(intent);
                            mNetworksActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            // Four columns, so one 20-item page fills five rows.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            // Tells RecyclerView that adapter changes do not alter its own size, so appending
            // pages does not trigger a full re-measure.
            recyclerView.setHasFixedSize(true);

            recyclerView.setAdapter(adapter);

            // Check to request focus on the first small image on layout change
            // This is called only once on layout creation
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Specify to focus on the first item (small image)
                    RecyclerView.ViewHolder viewHolderItem = recyclerView.findViewHolderForAdapterPosition(0);
                    if (viewHolderItem != null) {
                        viewHolderItem.itemView.requestFocus();
                    }

                    // Removing the listener after the first pass keeps later layouts, such as
                    // those caused by appended pages, from pulling focus back to item 0.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                @Override
                public void onLoadMore() {
                    // The offset argument makes the next request start right after the
                    // videos already held. For example, after a first load of 13 videos, it asks
                    // for 20 starting at 13.
                    mNetworksActivity.loadSpecificCategoryVideos(mSelectedCategoryId, mVideos.size(), 20, new VideoLibraryTabsActivity.OnLoadedVideosListener() {
                        @Override
                        public void onLoaded(List<Video> data) {

                            // The check runs after the response arrives, so once mVideos.size()
                            // reaches mTotalVideos (for example 30 of 30), the fetched page is
                            // dropped and nothing is added.
                            if (!(mVideos.size() < mTotalVideos)) {
                                Log.e(TAG, "onLoadMore was called, but stopped because all data was loaded");
                                return;
                            }

                            Log.e(TAG, "onLoadMore was called, loading 20 more items");
                            // Each appended video is added both to the shared list and to the
                            // adapter, with the same focus listener and click behaviour as the
                            // initial videos.
                            for (final Video video : data) {
                                mVideos.add(video);
                                adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(mNetworksActivity, VideoDetailsActivity.class);
                                        intent.putExtra("video_id", video.getId());
                                        intent.putExtra("network_id", mSelectedCategoryId);
                                        mNetworksActivity.startActivity(intent);
                                        mNetworksActivity.overridePendingTransition(0, 0);
                                    }
                                });
                            }
                        }
                    });
                }
            });

            // With neither networks nor videos, the header and grid are hidden and the empty view
            // is shown instead.
            if (!(hasCategories || hasVideos)) {
                rootView.findViewById(R.id.video_library_header).setVisibility(View.GONE);
                rootView.findViewById(R.id.video_library_empty).setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            return rootView;
        }
    }
}
