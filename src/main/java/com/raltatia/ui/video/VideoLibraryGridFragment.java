/*
 * Builds a four-column grid of the host activity's categories followed by its videos, with a
 * header counter that shows the total until a card gains focus and then that card's place in it.
 * onAttach binds the Host, and onCreateView reads the host's lists and total and adds one adapter
 * entry per item, all sharing one focus listener. It also wires the first-item focus and the
 * load-more scroll listener. Clicks go back to the host. Pages fetched on scroll are appended both
 * to the host's video list and to the adapter, so the held count is always the next offset.
 */
package com.raltatia.ui.video;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.List;

/**
 * The grid of the categories, popular, latest episodes and search screens, laid out like the
 * networks grid: a header with a title and a counter that follows the focus, the host's
 * categories first and then its videos in four columns, and the next page of videos requested at
 * the end of the grid. The host activity holds the lists; videos added by load-more go into the
 * host's own list.
 */
public class VideoLibraryGridFragment extends Fragment {

    // Simple logging tag
    private static final String TAG = VideoLibraryGridFragment.class.getName();

    /**
     * The activity that shows this fragment.
     */
    public interface Host {
        List<VideoCategory> getCategories();

        List<Video> getVideos();

        int getTotalVideos();

        String getGridTitle();

        void onCategoryClicked(VideoCategory category);

        void onVideoClicked(Video video);

        /**
         * Loads videos from the offset on and passes them to the listener, or shows the error.
         */
        void loadMoreVideos(int offset, VideoLibraryTabsActivity.OnLoadedVideosListener listener);
    }

    /**
     * Set in onAttach; every read of the lists and every click goes through it, so onCreateView
     * needs the fragment attached.
     */
    private Host mHost;
    private List<VideoCategory> mCategories;
    /**
     * The host's own list object; load-more appends to it, so its size counts the videos already
     * fetched and shown.
     */
    private List<Video> mVideos;
    /**
     * The server's count of all videos, which may exceed those held; load-more stops once the held
     * count reaches it.
     */
    private int mTotalVideos = 0;

    public static VideoLibraryGridFragment newInstance() {
        return new VideoLibraryGridFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The hosting activity must implement Host; any other activity throws at attach,
            // before a view is built, and the message names it.
            mHost = (Host) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement VideoLibraryGridFragment.Host");
        }
    }

    /**
     * The layout holding the views of fragment_video_library_content.
     */
    protected int getLayoutId() {
        // Subclasses may return another layout, which must still hold every id that onCreateView
        // looks up.
        return R.layout.fragment_video_library_content;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);

        mCategories = mHost.getCategories();
        mVideos = mHost.getVideos();
        mTotalVideos = mHost.getTotalVideos();

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);
        final VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());

        // A null list counts as empty, so both flags are false for a host that has nothing yet.
        boolean hasCategories = mCategories != null && mCategories.size() > 0;
        boolean hasVideos = mVideos != null && mVideos.size() > 0;

        final TextView titleView = (TextView) rootView.findViewById(R.id.header_title);
        final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);

        // Every grid cell counts: all categories plus the server's video total.
        final int total = hasCategories ? mTotalVideos + mCategories.size() : mTotalVideos;
        // Picks the wording by what the grid holds: categories only, videos only, or both; the
        // second test runs only when the first fails. For example, two categories and no videos
        // use grid_categories_count.
        final int pluralsResource = (hasCategories && !hasVideos)
                ? R.plurals.grid_categories_count
                : !hasCategories
                ? R.plurals.grid_video_count
                : R.plurals.grid_items_count;
        // The same choice for the focused form, which takes the position and the total as two
        // format arguments.
        final int currentPluralsResource = (hasCategories && !hasVideos)
                ? R.plurals.current_grid_categories_count
                : !hasCategories
                ? R.plurals.current_grid_video_count
                : R.plurals.current_grid_items_count;

        // The quantity follows total, so a grid of 1 gets the singular form; the string holds
        // markup, which is why it passes through Html.fromHtml.
        final String totalText = String.format(getResources().getQuantityString(pluralsResource, total), total);
        // With nothing to show, the header is left unset and is hidden further down.
        if (hasCategories || hasVideos) {
            titleView.setText(mHost.getGridTitle());
            headerCounter.setText(Html.fromHtml(totalText));
        }

        final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus restores the total, so the header shows it whenever no card is
                // focused.
                if (!hasFocus) {
                    headerCounter.setText(Html.fromHtml(totalText));
                } else {
                    // Shifted so the counter reads "1 of N"; categories come before videos.
                    int position = recyclerView.getChildAdapterPosition(view) + 1;
                    // With 3 categories and 20 videos in total, the first video sits at adapter
                    // position 3, so the counter reads position 4 of 23.
                    String counter = String.format(getResources().getQuantityString(currentPluralsResource, total), position, total);
                    headerCounter.setText(Html.fromHtml(counter));
                }
            }
        };

        // Categories are added before any video, which keeps adapter positions in the order the
        // counter assumes.
        if (hasCategories) {
            for (final VideoCategory category : mCategories) {
                adapter.addNetwork(category, focusChangeListener, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHost.onCategoryClicked(category);
                    }
                });
            }
        }

        if (hasVideos) {
            for (final Video video : mVideos) {
                addVideo(adapter, video, focusChangeListener);
            }
        }

        // The scroll listener watches this same manager to detect the end of the grid.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
        // Tells the list that adapter changes do not alter its own size, so appended pages do not
        // relayout its parent.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // The first card takes the focus after the first layout only.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RecyclerView.ViewHolder viewHolderItem = recyclerView.findViewHolderForAdapterPosition(0);
                // Position 0 is the first category when there are any, otherwise the first video;
                // subclasses can turn the focus off through onFocusFirstItem.
                if (viewHolderItem != null && onFocusFirstItem()) {
                    viewHolderItem.itemView.requestFocus();
                }
                // Removed on the first call even when no card was laid out yet, so later layouts,
                // such as appended pages, never pull the focus back.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                // Nothing is requested once every video of the total is held.
                if (!(mVideos.size() < mTotalVideos)) {
                    return;
                }
                // The offset is the count already held: with 40 of 100 held, the next page starts
                // at 40.
                mHost.loadMoreVideos(mVideos.size(), new VideoLibraryTabsActivity.OnLoadedVideosListener() {
                    @Override
                    public void onLoaded(List<Video> data) {
                        Log.d(TAG, "onLoadMore added " + data.size() + " videos");
                        for (Video video : data) {
                            // Appending to the host's list keeps the next offset and the stop test
                            // in step with what the adapter shows.
                            mVideos.add(video);
                            addVideo(adapter, video, focusChangeListener);
                        }
                    }
                });
            }
        });

        // Without categories or videos, only the empty view is shown; the header and grid are
        // hidden but keep their listeners.
        if (!(hasCategories || hasVideos)) {
            rootView.findViewById(R.id.video_library_header).setVisibility(View.GONE);
            rootView.findViewById(R.id.video_library_empty).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Whether the first card takes the focus when the grid is first laid out.
     */
    protected boolean onFocusFirstItem() {
        // Subclasses return false to leave the focus where it is on the first layout.
        return true;
    }

    /**
     * Wraps the click so the host receives the Video itself rather than a position; used for the
     * first page and for later pages alike.
     */
    private void addVideo(VideoLibraryAdapter adapter, final Video video, View.OnFocusChangeListener focusChangeListener) {
        adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHost.onVideoClicked(video);
            }
        });
    }
}
