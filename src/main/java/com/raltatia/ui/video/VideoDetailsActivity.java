/*
 * Video details screen of the library. onCreate reads the video id and the context extras,
 * redirects to the library when the id is missing, picks the tab and breadcrumb, then starts
 * loadVideoDetails; its answer fills mVideo and swaps in VideoDetailsFragment, which reads the
 * video back through getVideo. onResume turns the same extras into a History entry, and onStop
 * cancels the pending request that onRestart restarts if the loading screen is still up. The Play
 * button calls back into the activity to start playback.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Video;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one video, opened from a library grid or by History. The extras besides the video id
 * tell where the video was chosen: they select the tab, and decide which History entry brings the
 * user back here. Play opens the video in VideoPlaybackActivity.
 */
public class VideoDetailsActivity extends VideoLibraryTabsActivity {

    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_CATEGORY_ID = "category_id";
    public static final String EXTRA_NETWORK_ID = "network_id";
    public static final String EXTRA_POPULAR_TAB = "popular_tab";
    public static final String EXTRA_POPULAR_EPISODES = "popular_episodes";
    public static final String EXTRA_LATEST_EPISODES = "latest_episodes";
    public static final String EXTRA_SEARCH_QUERY = "search_query";

    // Simple logging tag
    private static final String TAG = VideoDetailsActivity.class.getName();

    private Api mApi;
    /**
     * Ids default to 0 when their extra is absent; only values above 0 count as set.
     */
    private int mVideoId;
    private int mCategoryId;
    private int mNetworkId;
    private boolean mPopularTab;
    private boolean mPopularEpisodes;
    private boolean mLatestEpisodes;
    /**
     * Null unless the screen was opened from search; a non-null query outranks every other context
     * flag.
     */
    private String mSearchQuery;
    private String mTabTitle;
    /**
     * Null until loadVideoDetails parses a 200 answer; the fragment shows an empty layout while it
     * is null.
     */
    private Video mVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = Api.getInstance(getApplicationContext());

        Intent intent = getIntent();
        // A missing video id reads as 0, which sends the user to the top-level categories below.
        mVideoId = intent.getIntExtra(EXTRA_VIDEO_ID, 0);
        mCategoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, 0);
        mNetworkId = intent.getIntExtra(EXTRA_NETWORK_ID, 0);
        mPopularTab = intent.getBooleanExtra(EXTRA_POPULAR_TAB, false);
        mPopularEpisodes = intent.getBooleanExtra(EXTRA_POPULAR_EPISODES, false);
        mLatestEpisodes = intent.getBooleanExtra(EXTRA_LATEST_EPISODES, false);
        mSearchQuery = intent.getStringExtra(EXTRA_SEARCH_QUERY);

        // Without a video this screen hands over to the library and closes.
        if (mVideoId <= 0) {
            startActivity(new Intent(this, TopLevelCategoriesActivity.class));
            finish();
            return;
        }

        // First match wins: search, latest episodes, popular (tab or episodes), networks, then
        // categories. For example, popular_tab with network_id 5 selects Popular, not Networks.
        if (mSearchQuery != null) {
            mTabSearch.setSelected(true);
            mTabTitle = getString(R.string.tab_search);
        } else if (mLatestEpisodes) {
            mTabLatestEpisodes.setSelected(true);
            mTabTitle = getString(R.string.tab_latest_episodes);
        } else if (mPopularTab || mPopularEpisodes) {
            mTabPopular.setSelected(true);
            mTabTitle = getString(R.string.tab_popular);
        } else if (mNetworkId > 0) {
            // A network id means the video was chosen under Networks, so that tab is made visible
            // before it is selected.
            mTabNetworks.setVisibility(View.VISIBLE);
            mTabNetworks.setSelected(true);
            mTabTitle = getString(R.string.tab_networks);
        } else {
            mTabCategories.setSelected(true);
            mTabTitle = getString(R.string.tab_categories);
        }
        // The breadcrumb starts as the tab name; loadVideoDetails appends the video name once it
        // arrives.
        setBreadcrumbsTitle(mTabTitle);

        loadVideoDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set current 'address', with the context the video was opened in
        History history = History.getInstance(this);
        // The order differs from onCreate: popular_tab is split by network id, so popular_tab with
        // network_id 5 records PopularTabEpisodes(video, 5), while popular_tab alone records
        // PopularTabVideos with the category id, which may be 0.
        if (mSearchQuery != null) {
            history.setHistoryVideoLibraryVideoDetailsSearchResults(mVideoId, mSearchQuery);
        } else if (mLatestEpisodes) {
            history.setHistoryVideoLibraryVideoDetailsLatestEpisodes(mVideoId);
        } else if (mPopularEpisodes) {
            history.setHistoryVideoLibraryVideoDetailsPopularEpisodes(mVideoId);
        } else if (mPopularTab && mNetworkId > 0) {
            history.setHistoryVideoLibraryVideoDetailsPopularTabEpisodes(mVideoId, mNetworkId);
        } else if (mPopularTab) {
            history.setHistoryVideoLibraryVideoDetailsPopularTabVideos(mVideoId, mCategoryId);
        } else if (mNetworkId > 0) {
            history.setHistoryVideoLibraryVideoDetailsAllEpisodes(mVideoId, mNetworkId);
        } else {
            history.setHistoryVideoLibraryVideoDetailsAllVideos(mVideoId, mCategoryId);
        }
        // No transition animation, matching the other library tabs.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A load that onStop cancelled would leave the loading screen up.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadingFragment) {
            loadVideoDetails();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping the pending answer here keeps it from swapping fragments while the screen is
        // hidden.
        mApi.cancelAll("Api:getVideo");
    }

    public Video getVideo() {
        return mVideo;
    }

    /**
     * Opens the player, which loads the video again and checks the ticket itself.
     */
    public void playVideo() {
        Intent intent = new Intent(this, VideoPlaybackActivity.class);
        intent.putExtra(VideoPlaybackActivity.ARG_VIDEO_ID, mVideoId);
        startActivity(intent);
    }

    /**
     * Loads the video, then shows its details.
     */
    public void loadVideoDetails() {
        showLoadingFragment(R.string.loading_video_details);
        // Cancelling first means a repeated call, such as from onRestart, replaces the pending
        // request instead of adding a second.
        mApi.cancelAll("Api:getVideo");
        mApi.getVideo(mVideoId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        JSONObject jsonVideo = response.getJSONObject("video");
                        Video video = ApiHelper.getVideoFromJson(jsonVideo);
                        // ppv defaults to false; ticket and price are read only for pay-per-view
                        // videos, so for other videos they are not set here.
                        video.setPpv(jsonVideo.optBoolean("ppv", false));
                        if (video.isPpv()) {
                            video.setTicket(jsonVideo.optBoolean("has_ticket", false));
                            video.setPrice(jsonVideo.optString("price", ""));
                        }
                        // Missing rating and duration become 0; the rating is narrowed to float
                        // for the RatingBar.
                        video.setRating((float) jsonVideo.optDouble("rating", 0));
                        video.setDuration(jsonVideo.optLong("duration", 0));
                        // mVideo must be set before the fragment is created, because its
                        // onCreateView reads it through getVideo.
                        mVideo = video;

                        setBreadcrumbsTitle(mTabTitle + " / " + video.getName());

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.container, new VideoDetailsFragment());
                        // The response can arrive after the activity has saved its state.
                        ft.commitAllowingStateLoss();
                    } else {
                        // A non-200 answer must carry title and reason; a missing one throws
                        // JSONException and shows the JSON error instead.
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
                    // Falls back to toString when the exception has no message, so the log line is
                    // never empty.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    showErrorFragment(getString(R.string.json_error_title), getString(R.string.json_error_message));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley failures show the communication error rather than the JSON one.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                showErrorFragment(getString(R.string.communication_error_title), getString(R.string.communication_error_details));
            }
        });
    }

    /**
     * The video's image, name, rating, duration and description, and the Play button. A
     * pay-per-view video without a ticket shows its price instead of the button.
     */
    public static class VideoDetailsFragment extends Fragment {

        /**
         * Set in onAttach; the fragment only works inside VideoDetailsActivity.
         */
        private VideoDetailsActivity mVideoDetailsActivity;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // A host of another type fails at attach time with a message naming it, instead of
            // later at the first call.
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_details, container, false);
            Video video = mVideoDetailsActivity.getVideo();
            // A fragment restored before loadVideoDetails answers finds no video and shows the
            // bare layout until it is replaced.
            if (video == null) {
                return rootView;
            }

            ImageView imageView = (ImageView) rootView.findViewById(R.id.video_details_image);
            // The big image is preferred; an empty or null big URL falls back to the regular one.
            String imageUrl = !TextUtils.isEmpty(video.getBigImageUrl()) ? video.getBigImageUrl() : video.getImageUrl();
            // Images are not cached on disk, so each visit fetches them again; the placeholder
            // shows meanwhile.
            Glide.with((Activity) mVideoDetailsActivity)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.video_library_placeholder)
                    .centerCrop()
                    .into(imageView);

            ((TextView) rootView.findViewById(R.id.video_details_title)).setText(video.getName());
            ((RatingBar) rootView.findViewById(R.id.video_details_rating)).setRating(video.getRating());
            ((TextView) rootView.findViewById(R.id.video_details_duration)).setText(getString(R.string.video_details_duration, video.getDurationFormatted()));

            String description = video.getDescription();
            // Null and empty descriptions both show the fallback text.
            if (description == null || description.isEmpty()) {
                description = getString(R.string.no_video_description);
            }
            ((TextView) rootView.findViewById(R.id.video_details_description)).setText(description);

            TextView ppvView = (TextView) rootView.findViewById(R.id.video_details_ppv);
            Button playButton = (Button) rootView.findViewById(R.id.video_details_play);
            // Three cases: a video that is not pay-per-view keeps Play and no note; with a ticket
            // the note shows and Play stays; without one the price shows and Play is hidden.
            if (video.isPpv()) {
                ppvView.setVisibility(View.VISIBLE);
                if (video.hasTicket()) {
                    ppvView.setText(R.string.video_details_ppv_ticket);
                } else {
                    ppvView.setText(getString(R.string.video_details_ppv_no_ticket, video.getPrice()));
                    playButton.setVisibility(View.GONE);
                }
            }

            // The listener is set even when Play is hidden, where it cannot be clicked.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mVideoDetailsActivity.playVideo();
                }
            });

            return rootView;
        }

        /**
         * The view is in the window only from here on, so only here can Play take the focus.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            View playButton = view.findViewById(R.id.video_details_play);
            // A hidden Play button is not focused, leaving focus where the system puts it.
            if (playButton.getVisibility() == View.VISIBLE) {
                playButton.requestFocus();
            }
        }
    }
}
