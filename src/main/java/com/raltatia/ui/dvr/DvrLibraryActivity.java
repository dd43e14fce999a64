/*
 * Shows the user's recordings grouped by status. loadDvrs fetches the whole list into mDvrs, and
 * selectTab filters it into mTabDvrs, which is the list the adapter draws from. mSelectedTab and
 * mSelectedItemId hold the screen's place: they start from the intent, change with each tab or row
 * choice, and are reported to History. The play button also passes the item id to
 * DvrPlaybackActivity. While loading or after an error, a LoadingFragment or ErrorFragment fills
 * dvr_container and the content view stays hidden. onStop cancels the pending request, and
 * onRestart loads again when that left the loading screen up.
 */
package com.raltatia.ui.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's recordings, in one tab per status. OK on a recording shows its details, and a ready
 * recording plays in DvrPlaybackActivity. A recording is named by the id of its event. The screen
 * opens on the tab in "selected_tab", or on the recording in "selected_dvr_item_id" with its
 * details; History sends these.
 */
public class DvrLibraryActivity extends BaseActivity {

    public static final String EXTRA_SELECTED_TAB = "selected_tab";
    public static final String EXTRA_SELECTED_DVR_ITEM_ID = "selected_dvr_item_id";

    // Simple logging tag
    private static final String TAG = DvrLibraryActivity.class.getName();

    private Api mApi;
    private LoadingFragment mLoadingFragment;

    /**
     * Every recording from the last successful load. findDvr and selectTab search it, and it is
     * refilled only when an answer succeeds.
     */
    private final List<Dvr> mDvrs = new ArrayList<Dvr>();
    /**
     * The current tab's recordings. The adapter holds this same list object, so it must be changed
     * in place and followed by notifyDataSetChanged, never reassigned.
     */
    private final List<Dvr> mTabDvrs = new ArrayList<Dvr>();
    /**
     * Stays READY unless the intent names another tab. Its name is what History stores for the
     * tab.
     */
    private DvrStatus mSelectedTab = DvrStatus.READY;
    /**
     * Event id of the recording whose details are shown, or 0 for none. selectTab resets it and
     * showDetails sets it.
     */
    private int mSelectedItemId = 0;

    private TextView[] mTabs;
    /**
     * Runs parallel to mTabs: index i of one belongs to index i of the other, so both must keep
     * the order of the tab views built in onCreate.
     */
    private final DvrStatus[] mTabStatuses = {DvrStatus.READY, DvrStatus.RECORDING, DvrStatus.PENDING, DvrStatus.FAILED};
    private View mContent;
    private ListView mList;
    private View mListEmpty;
    private ArrayAdapter<Dvr> mAdapter;
    private View mDetailsHint;
    private View mDetails;
    private ImageView mDetailsImage;
    private TextView mDetailsTitle;
    private TextView mDetailsChannel;
    private TextView mDetailsStatus;
    private TextView mDetailsDescription;
    private Button mDetailsPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr_library);
        mApi = Api.getInstance(getApplicationContext());

        // A missing extra gives null here, which keeps the READY default.
        DvrStatus selectedTab = (DvrStatus) getIntent().getSerializableExtra(EXTRA_SELECTED_TAB);
        if (selectedTab != null) {
            mSelectedTab = selectedTab;
        }
        // Defaults to 0 when the extra is absent, and findDvr never matches 0.
        mSelectedItemId = getIntent().getIntExtra(EXTRA_SELECTED_DVR_ITEM_ID, 0);

        mTabs = new TextView[]{
                (TextView) findViewById(R.id.dvr_tab_ready),
                (TextView) findViewById(R.id.dvr_tab_recording),
                (TextView) findViewById(R.id.dvr_tab_pending),
                (TextView) findViewById(R.id.dvr_tab_failed)};
        for (int i = 0; i < mTabs.length; i++) {
            // Copied into a final local so each listener keeps its own tab's status.
            final DvrStatus status = mTabStatuses[i];
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(status);
                    History.getInstance(DvrLibraryActivity.this).setHistoryDvrLibrary(status.name());
                }
            });
        }

        mContent = findViewById(R.id.dvr_content);
        mList = (ListView) findViewById(R.id.dvr_list);
        mListEmpty = findViewById(R.id.dvr_list_empty);
        mDetailsHint = findViewById(R.id.dvr_details_hint);
        mDetails = findViewById(R.id.dvr_details);
        mDetailsImage = (ImageView) findViewById(R.id.dvr_details_image);
        mDetailsTitle = (TextView) findViewById(R.id.dvr_details_title);
        mDetailsChannel = (TextView) findViewById(R.id.dvr_details_channel);
        mDetailsStatus = (TextView) findViewById(R.id.dvr_details_status);
        mDetailsDescription = (TextView) findViewById(R.id.dvr_details_description);
        mDetailsPlay = (Button) findViewById(R.id.dvr_details_play);

        // Backed by mTabDvrs itself, so the list always shows whatever selectTab last filled in.
        mAdapter = new ArrayAdapter<Dvr>(this, R.layout.dvr_list_item, mTabDvrs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one and inflates only otherwise.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.dvr_list_item, parent, false);
                Dvr dvr = getItem(position);
                ((TextView) view.findViewById(R.id.dvr_item_title)).setText(dvr.getEvent().getName());
                ((TextView) view.findViewById(R.id.dvr_item_subtitle)).setText(getString(R.string.dvr_time,
                        dvr.getChannel().getName(), formatTime(dvr)));
                return view;
            }
        };
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mTabDvrs, the adapter's list. showDetails runs first so that
                // History receives the new item id rather than the previous one.
                showDetails(mTabDvrs.get(position));
                History.getInstance(DvrLibraryActivity.this).setHistoryDvrLibraryItemDetails(mSelectedItemId);
            }
        });
        mDetailsPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DvrLibraryActivity.this, DvrPlaybackActivity.class);
                // Passes the event id of the recording whose details were last shown.
                intent.putExtra(DvrPlaybackActivity.EXTRA_DVR_ITEM_ID, mSelectedItemId);
                startActivity(intent);
            }
        });

        loadDvrs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set current 'address': the shown recording, or else the tab
        if (mSelectedItemId > 0) {
            History.getInstance(this).setHistoryDvrLibraryItemDetails(mSelectedItemId);
        } else {
            History.getInstance(this).setHistoryDvrLibrary(mSelectedTab.name());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A load that onStop cancelled would leave the loading screen up.
        if (mLoadingFragment != null && mLoadingFragment.isAdded()) {
            loadDvrs();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels requests tagged Api:getDvrs so no answer reaches a stopped screen. The loading
        // fragment stays added, which is what onRestart checks.
        mApi.cancelAll("Api:getDvrs");
    }

    /**
     * Loads all recordings, then opens the selected tab, or the selected recording's tab and
     * details when that recording exists.
     */
    public void loadDvrs() {
        // Hides the content and puts the loading screen in place before the request is made.
        showLoadingFragment(getString(R.string.loading_dvr_library));
        // Drops any earlier list request so only one answer can fill mDvrs.
        mApi.cancelAll("Api:getDvrs");
        mApi.getDvrs(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Success is read from the body's status field. Any other value comes with
                    // status, title and reason for the error screen.
                    if (response.getInt("status") == 200) {
                        // Cleared only on success, so a failed reload leaves the earlier
                        // recordings in memory.
                        mDvrs.clear();
                        JSONArray dvrs = response.getJSONArray("dvrs");
                        for (int i = 0; i < dvrs.length(); i++) {
                            // A recording that fails to parse is logged and skipped, so one bad
                            // entry doesn't lose the rest.
                            try {
                                mDvrs.add(ApiHelper.getDvrFromJson(dvrs.getJSONObject(i), true));
                            } catch (JSONException e) {
                                Log.e(TAG, "Skipped loading recording: " + e.toString());
                            }
                        }

                        hideLoadingFragment();
                        mContent.setVisibility(View.VISIBLE);

                        // A loaded recording named by the intent or an earlier selection takes
                        // priority over the tab: its status tab opens, then its details. selectTab
                        // resets mSelectedItemId to 0, so showDetails must come after it to set
                        // the id again.
                        Dvr selected = findDvr(mSelectedItemId);
                        if (selected != null) {
                            selectTab(selected.getStatus());
                            showDetails(selected);
                        } else {
                            selectTab(mSelectedTab);
                        }
                    } else {
                        // For example, status 404 with title Not Found gives the title "404. Not
                        // Found", and the reason becomes the message.
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
                    // Logs the exception's message, or its string form when the message is empty.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    showErrorFragment(getString(R.string.json_error_title), getString(R.string.json_error_message));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                showErrorFragment(getString(R.string.communication_error_title), getString(R.string.communication_error_details));
            }
        });
    }

    private Dvr findDvr(int itemId) {
        for (Dvr dvr : mDvrs) {
            // Ids of 0 or less match nothing, so the default 0 always yields null.
            if (itemId > 0 && dvr.getEvent().getId() == itemId) {
                return dvr;
            }
        }
        return null;
    }

    /**
     * Lists the recordings of the status, and clears the details.
     */
    private void selectTab(DvrStatus status) {
        mSelectedTab = status;
        // Changing tabs drops the shown recording. Callers that want details call showDetails
        // afterwards, as loadDvrs does.
        mSelectedItemId = 0;
        for (int i = 0; i < mTabs.length; i++) {
            // Only the tab whose status matches is marked selected.
            mTabs[i].setSelected(mTabStatuses[i] == status);
        }

        // Refills the adapter's own list in place, keeping the order of mDvrs.
        mTabDvrs.clear();
        for (Dvr dvr : mDvrs) {
            if (dvr.getStatus() == status) {
                mTabDvrs.add(dvr);
            }
        }
        mAdapter.notifyDataSetChanged();
        // The empty view shows exactly when the tab has no recordings.
        mListEmpty.setVisibility(mTabDvrs.isEmpty() ? View.VISIBLE : View.GONE);

        mDetails.setVisibility(View.GONE);
        mDetailsHint.setVisibility(View.VISIBLE);
        // With nothing listed, focus goes to the tab for this status; otherwise it goes to the
        // list.
        if (mTabDvrs.isEmpty()) {
            mTabs[indexOf(status)].requestFocus();
        } else {
            mList.requestFocus();
        }
    }

    /**
     * Position of the status in mTabStatuses. A status not listed there falls back to 0, the READY
     * tab.
     */
    private int indexOf(DvrStatus status) {
        for (int i = 0; i < mTabStatuses.length; i++) {
            if (mTabStatuses[i] == status) {
                return i;
            }
        }
        return 0;
    }

    private void showDetails(Dvr dvr) {
        // Set first, so the play button and History use this recording's id.
        mSelectedItemId = dvr.getEvent().getId();
        mDetailsHint.setVisibility(View.GONE);
        mDetails.setVisibility(View.VISIBLE);

        // Uses the video's big image when the recording has a video with a non-empty one, and
        // otherwise the event's image.
        String imageUrl = dvr.getVideo() != null && !TextUtils.isEmpty(dvr.getVideo().getBigImageUrl())
                ? dvr.getVideo().getBigImageUrl() : dvr.getEvent().getImageUrl();
        // Nothing is cached on disk for these images, and the placeholder fills the view until
        // loading finishes.
        Glide.with(this)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.video_library_placeholder)
                .centerCrop()
                .into(mDetailsImage);

        mDetailsTitle.setText(dvr.getEvent().getName());
        mDetailsChannel.setText(getString(R.string.dvr_time, dvr.getChannel().getName(), formatTime(dvr)));
        mDetailsStatus.setText(getStatusText(dvr.getStatus()));
        String description = dvr.getEvent().getDescription();
        // An empty or missing description shows the no_video_description text instead.
        mDetailsDescription.setText(TextUtils.isEmpty(description) ? getString(R.string.no_video_description) : description);

        // Only a ready recording with a video can be played.
        boolean playable = dvr.getStatus() == DvrStatus.READY && dvr.getVideo() != null;
        mDetailsPlay.setVisibility(playable ? View.VISIBLE : View.GONE);
        if (playable) {
            // Focus moves only to a visible button; otherwise it stays where it was.
            mDetailsPlay.requestFocus();
        }
    }

    private String getStatusText(DvrStatus status) {
        // FAILED shares the default branch, so any status not listed here also reads as failed.
        switch (status) {
            case PENDING:
                return getString(R.string.dvr_status_pending);
            case RECORDING:
                return getString(R.string.dvr_status_recording);
            case READY:
                return getString(R.string.dvr_status_ready);
            case FAILED:
            default:
                return getString(R.string.dvr_status_failed);
        }
    }

    /**
     * The event's start, in Unix seconds, as a date and time.
     */
    private String formatTime(Dvr dvr) {
        // Multiplying by 1000L widens the seconds to long before scaling. For example, a start of
        // 1,700,000,000 s becomes 1,700,000,000,000 ms, which is beyond int range.
        return DateUtils.formatDateTime(this, dvr.getEvent().getStart() * 1000L,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * One LoadingFragment is reused for the activity's life. Its message is updated each time, and
     * it is added only when not already shown.
     */
    private void showLoadingFragment(String message) {
        if (mLoadingFragment == null) {
            mLoadingFragment = LoadingFragment.newInstance(message);
        }
        mLoadingFragment.setMessage(message);
        mLoadingFragment.setLogoHidden(true);
        mLoadingFragment.setTaglineHidden(true);
        mLoadingFragment.setAlternateMessage(true);
        mContent.setVisibility(View.INVISIBLE);
        if (!mLoadingFragment.isAdded()) {
            FragmentManager fm = getSupportFragmentManager();
            // commitAllowingStateLoss lets this run from a network callback after state was saved.
            // executePendingTransactions applies it at once, so isAdded is already true for
            // onRestart's check.
            fm.beginTransaction().replace(R.id.dvr_container, mLoadingFragment).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    private void hideLoadingFragment() {
        // Does nothing when the loading screen was never created or added.
        if (mLoadingFragment != null && mLoadingFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(mLoadingFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Replaces whatever fills dvr_container, the loading screen included. A new fragment is made
     * for each error and none is kept.
     */
    private void showErrorFragment(String title, CharSequence text) {
        mContent.setVisibility(View.INVISIBLE);
        ErrorFragment fragment = ErrorFragment.newInstance(title, text);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.dvr_container, fragment).commitAllowingStateLoss();
        fm.executePendingTransactions();
        // Called only after executePendingTransactions, once the fragment is attached.
        fragment.setButtonDefaultAction();
    }
}
