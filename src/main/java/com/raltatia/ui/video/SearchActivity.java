/*
 * Search tab of the video library. mQuery holds the trimmed query. search resets the shared result
 * lists and, for a non-empty query, loads the first page and then shows a fresh SearchFragment;
 * later pages use the same query through loadMoreVideos. SearchFragment reads the query back from
 * the activity to fill its field and to decide whether the result views show, and it sends each
 * submitted text to search.
 */
package com.raltatia.ui.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.model.Video;

import java.util.List;

/**
 * Search tab: a query field above the grid of the matching videos. An empty query lists nothing
 * and sends no request. The tab itself is shown only when the settings allow search.
 */
public class SearchActivity extends VideoGridActivity {

    // Simple logging tag
    private static final String TAG = SearchActivity.class.getName();

    /**
     * Never null: it starts empty, and search trims the input and turns null into empty, so
     * callers can call isEmpty() directly.
     */
    private String mQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTabSearch.setSelected(true);
        setBreadcrumbsTitle(getString(R.string.tab_search));
        // The query is still empty here, so only the field shows and no request is made.
        showGrid(new SearchFragment());
    }

    public String getQuery() {
        return mQuery;
    }

    /**
     * Replaces the results with those of the new query.
     */
    public void search(String query) {
        // Example: "  news " becomes "news". Whitespace alone becomes empty and takes the
        // no-request branch.
        mQuery = query == null ? "" : query.trim();
        // Old results are dropped before anything else, so pages of the earlier query never mix
        // with the new ones.
        mCategories.clear();
        mVideos.clear();
        mTotalVideos = 0;

        if (mQuery.isEmpty()) {
            // Cancels a search still running, so its late answer cannot fill the grid after the
            // query was cleared.
            mApi.cancelAll("Api:searchVideos");
            showGrid(new SearchFragment());
            return;
        }

        showLoadingFragment(R.string.loading_search_results);
        loadMoreVideos(0, new OnLoadedVideosListener() {
            @Override
            public void onLoaded(List<Video> videos) {
                mVideos.addAll(videos);
                // A new fragment is made each time, so its field and result views are built for
                // the current query.
                showGrid(new SearchFragment());
            }
        });
    }

    @Override
    public String getGridTitle() {
        return getString(R.string.search_results_title, mQuery);
    }

    @Override
    public void onVideoClicked(Video video) {
        Intent intent = new Intent();
        intent.putExtra(VideoDetailsActivity.EXTRA_SEARCH_QUERY, mQuery);
        openVideoDetails(video, intent);
    }

    @Override
    public void loadMoreVideos(int offset, OnLoadedVideosListener listener) {
        // Uses mQuery at call time, so later pages follow the query of the last search.
        mApi.cancelAll("Api:searchVideos");
        mApi.searchVideos(mQuery, offset, 20, getVideosListener(offset, listener), getErrorListener());
    }

    /**
     * The grid with the query field above it. Before a query, only the field shows.
     */
    public static class SearchFragment extends VideoLibraryGridFragment {

        private SearchActivity mSearchActivity;

        @Override
        protected int getLayoutId() {
            return R.layout.fragment_video_library_search;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            // The fragment only works inside SearchActivity; any other host fails this cast.
            mSearchActivity = (SearchActivity) getActivity();

            final EditText queryView = (EditText) rootView.findViewById(R.id.search_query);
            queryView.setText(mSearchActivity.getQuery());
            queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts the Search and Done IME actions or a hardware Enter press. event is
                    // null for plain IME actions, hence the check, and only key-down counts, so
                    // one press searches once.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                        mSearchActivity.search(queryView.getText().toString());
                        return true;
                    }
                    return false;
                }
            });
            rootView.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchActivity.search(queryView.getText().toString());
                }
            });

            // With no query, the header, the empty-results text and the list are hidden and the
            // field takes the focus, so the user can type at once.
            if (mSearchActivity.getQuery().isEmpty()) {
                rootView.findViewById(R.id.video_library_header).setVisibility(View.GONE);
                rootView.findViewById(R.id.video_library_empty).setVisibility(View.GONE);
                rootView.findViewById(R.id.recyclerview_video_library).setVisibility(View.GONE);
                queryView.requestFocus();
            } else {
                ((TextView) rootView.findViewById(R.id.video_library_empty)).setText(getString(R.string.search_no_results, mSearchActivity.getQuery()));
            }
            return rootView;
        }

        @Override
        protected boolean onFocusFirstItem() {
            // False while the query is empty, which is when the list is hidden and the field holds
            // the focus.
            return !mSearchActivity.getQuery().isEmpty();
        }
    }
}
