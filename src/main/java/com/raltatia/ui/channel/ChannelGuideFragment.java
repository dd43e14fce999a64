/*
 * Shows a two-hour program grid for every channel known to ChannelProvider, next to the preview
 * player inherited from ChannelPlayerBaseFragment. onViewCreated starts a CursorLoader that
 * queries the guide content provider for events overlapping the window [mFrom, mTo].
 * onLoadFinished groups the rows by channel into a fresh ChannelGuideAdapter, whose row holders
 * lay out weighted event and gap cells. Focusing a cell reports back through channelGuideSelected,
 * which waits 25 ms and then fills the inline details panel and the popup. Swipes, D-pad presses
 * at row ends, guide-update and radio-song broadcasts, and a 15-second marker loop all move the
 * window or call reload(). reload() leaves scroll and focus requests that the next onLoadFinished
 * uses once.
 */
package com.raltatia.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.exoplayer2.ui.PlayerView;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fcm.RadioSongUpdaterService;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.guide.ChannelGuideUpdater;
import com.raltatia.ui.guide.ChannelGuideUpdaterService;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelGuideSelectedEventListener;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.listener.OnRecyclerViewSwipeTouchListener;
import com.raltatia.ui.listener.OnSwipeTouchListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.EventDvrStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own loader callback and also the cell-focus listener handed to every adapter
 * it builds, so row holders call back into it for the details panel.
 */
public class ChannelGuideFragment extends ChannelPlayerBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnChannelGuideSelectedEventListener {

    static final String TAG = ChannelGuideFragment.class.getName();

    /**
     * Host activity, cast in onAttach and cleared in onDetach; the title, the player, swipe-down
     * and every row's header and cells send channel choices through it, and each use checks for
     * null.
     */
    private OnChannelSelectedListener mListener;
    private Api mApi;
    /**
     * Seconds value of the half-hour slot seen on the previous marker tick; -1 means no tick has
     * run yet, so the first tick only records a baseline and never reloads.
     */
    private int previousMinStartDate = -1;
    private ChannelProvider mChannelProvider = ChannelProvider.getInstance();

    private FrameLayout mSubscrRequired;
    private TextView mSubscrRequiredTitle;
    private TextView mSubscrRequiredSubtitle;

    private LinearLayout mGrid;
    private LinearLayout mContainer;
    /**
     * Package-private because click handlers inside the row holders wire this popup's launch and
     * close buttons.
     */
    PopupEventDetailsViewHolder mPopupEventDetailsViewHolder;
    private SelectedEventDetailsViewHolder mSelectedEventDetailsViewHolder;
    private TextView mPreviewPlayerChannelTitle;
    private RecyclerView mRecyclerView;

    private ImageView mCurrentTimeMarker;
    /**
     * Pixel width of the first child of the grid's first row, added so the marker starts after it;
     * 0 means not yet measured, and it is measured once, on the first tick that needs it.
     */
    private int mCurrentTimeMarkerOffset;

    /**
     * Drives the marker loop on the main thread; the loop is started (or restarted) at the end of
     * each onLoadFinished and stopped in onStop.
     */
    private Handler mCurrentTimeMarkerHandler = new Handler();
    /**
     * Each run moves the marker, may roll the window over to a new half-hour slot, and reposts
     * itself 15 seconds later, so it runs until its callbacks are removed.
     */
    private Runnable mCurrentTimeMarkerUpdater = new Runnable() {
        @Override
        public void run() {
            updateCurrentTimeMarker();
            mCurrentTimeMarkerHandler.postDelayed(mCurrentTimeMarkerUpdater, 15000);
        }
    };

    /**
     * Adapter position of the row whose cell last took focus; -1 means none, and it is reset on
     * pause and after every load because the rows are rebuilt.
     */
    private int mCurrentPosition = -1;
    /**
     * Pending debounce timer for the details panel; each new focus cancels it before scheduling
     * another.
     */
    private Timer mSelectedEventDetailsTimer;

    /**
     * Start and end of the displayed window in epoch seconds; every assignment in this class keeps
     * mTo equal to mFrom + 7200.
     */
    private int mFrom;
    private int mTo;
    /**
     * Scroll target left by reload() for the next onLoadFinished, which resets it; -1 there means
     * scroll to the current channel instead.
     */
    private int mRequestedScrollPosition = -1;
    /**
     * Focus target from reload(), taken from mCurrentPosition at the time of the request and reset
     * after use.
     */
    private int mRequestedFocusPosition = -1;
    /**
     * Whether the focus target's first cell (true) or last cell (false) should take focus; loading
     * a previous window asks for the last cell so leftward navigation continues naturally.
     */
    private boolean mRequestedFocusFirst = true;

    /**
     * Chooses which tab is selected and what the breadcrumb says; read from the arguments in
     * onCreateView.
     */
    private boolean mSocialBroadcasts = false;

    /**
     * Set when a cell click opens the popup and cleared by its close button and by onResume;
     * closePopup consults it.
     */
    private boolean mIsPopupOpened = false;

    // IDs are unique in a given view hierarchy
    // when loading up and down through bunches of ChannelGuideFragment instances
    // we need to make sure we always have a unique range of ids, so that they don't mess with Android's focus management
    private int mInitialDynamicViewId = View.generateViewId();

    /**
     * Reloads only when the cache update overlaps the shown window. Example with the window at
     * 10:00–12:00: an update from 11:30 lasting an hour starts inside it and reloads; 09:00–10:00
     * ends exactly at mFrom, so none of the three tests passes; 09:00–12:00 starts before mFrom
     * and ends after it, so the third test reloads.
     */
    private BroadcastReceiver mChannelGuideUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int from = intent.getIntExtra(ChannelGuideUpdaterService.EXTRA_FROM, 0);
            int duration = intent.getIntExtra(ChannelGuideUpdaterService.EXTRA_DURATION, 0);
            // Both extras default to 0 when missing, which the test below treats as no update.
            int to = from + duration;

            if (from > 0 && duration > 0) {
                // The seconds values are widened with 1000L before becoming milliseconds so the
                // multiplication doesn't overflow an int.
                Log.d(TAG, "Channel guide cache updated: " + (new Date(from * 1000L)).toString() + " => " + (new Date(to * 1000L)).toString());

                if ((mFrom <= from && from < mTo) ||
                    (mFrom < to && to < mTo) ||
                    (from < mFrom && mFrom < to)) {
                    Log.d(TAG, " ==> refreshing displayed interval");
                    reload();
                } else {
                    Log.d(TAG, " ==> no need to refresh, the display interval is outside the updated interval");
                }
            }
        }
    };

    /**
     * Reloads the guide when the channel named in a radio song broadcast has a row on screen, and
     * refreshes the radio artwork when the current channel is a radio channel.
     */
    private BroadcastReceiver mRadioSongChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // refresh channel guide only if changed song channel is visible
            int channelId = intent.getIntExtra(RadioSongUpdaterService.EXTRA_CHANNEL_ID, -1);

            Log.d(TAG, "received Push Notification broadcast for channel " + channelId);

            // The extra defaults to -1, so a broadcast without a channel ID stops here along with
            // zero and negative IDs.
            if (channelId <= 0) {
                Log.e(TAG, "==> invalid channel ID");
                return;
            }

            Channel channel;

            // An ID the provider cannot resolve surfaces as IndexOutOfBoundsException and ends the
            // handling without touching the view.
            try {
                channel = mChannelProvider.getById(channelId);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "==> no such channel ID could be found in channel provider");
                return;
            }

            // getPositionForChannel returns 0 for a channel with no row. An unknown channel
            // therefore counts as visible whenever row 0 is on screen. Before the first load has
            // set the adapter there is no row to refresh.
            int position = mRecyclerView.getAdapter() == null ? RecyclerView.NO_POSITION : ((ChannelGuideAdapter) mRecyclerView.getAdapter()).getPositionForChannel(channel);

            // The visible range includes partly shown rows, so a row that is only half on screen
            // still counts.
            int firstVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            int lastVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();

            if (position != RecyclerView.NO_POSITION && firstVisiblePosition <= position && position <= lastVisiblePosition) {
                Log.d(TAG, " ==> refreshing channel guide ");
                reload();
            } else {
                Log.d(TAG, " ==> no need to refresh, the radio channel is not visible");
            }

            // Runs whether or not a reload happened; updateCurrentChannelImage does nothing unless
            // the current channel is a radio channel.
            updateCurrentChannelImage();
        }
    };

    /**
     * The flag is stored in the arguments under "social_broadcasts" so it survives re-creation;
     * onCreateView reads it back with the same key.
     */
    public static ChannelGuideFragment newInstance(boolean isSocial) {
        ChannelGuideFragment fragment = new ChannelGuideFragment();
        Bundle args = new Bundle();
        args.putBoolean("social_broadcasts", isSocial);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so configuration goes
     * through newInstance and the arguments bundle.
     */
    public ChannelGuideFragment() {}

    /**
     * The host must implement OnChannelSelectedListener; otherwise attaching fails with a
     * ClassCastException that names the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mListener = (OnChannelSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnChannelSelectedListener");
        }

        // Entering a channel number jumps the grid to that channel's row, then hides the
        // typed-number overlay half a second later on the UI thread; the timer cancels itself
        // after its one run so its thread ends.
        mChannelNumberRequestedListener = new OnChannelNumberRequestedListener() {
            @Override
            public void onChannelNumberRequested(int channelNumber) {
                moveToChannelNumber(channelNumber);

                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mChannelActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRequestedChannel.setVisibility(View.GONE);
                            }
                        });
                        timer.cancel();
                    }
                }, 500);
            }
        };

        // Fetched here because it needs the attached activity.
        mApi = Api.getInstance(mChannelActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first window starts at the current half-hour boundary and runs two hours; created at
        // 14:47, it shows 14:30 to 16:30.
        mFrom = (int) Math.floor(getMinFromDate().getTime() / 1000);
        mTo = mFrom + 7200;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts a guide sync only when the updater says one is due; the loader will show whatever
        // the content provider already holds.
        ChannelGuideUpdater updater = ChannelGuideUpdater.getInstance();

        if (updater.shouldSync()) {
            updater.sync(mChannelActivity);
        }

        if (getArguments() != null) {
            mSocialBroadcasts = getArguments().getBoolean("social_broadcasts", false);
        }

        // make the status and navigation bars opaque again
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = mChannelActivity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Clears the translucent bar bits and the no-limits layout flag so the guide lays out
            // below opaque system bars; these flags exist only from API 19, hence the version
            // check.
            params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(params);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        View view = inflater.inflate(R.layout.fragment_channel_guide, container, false);

        // One listener shared by the guide title and the player, so tapping either opens the
        // channel that is currently playing.
        View.OnClickListener onClickCurrentPlayer = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ChannelGuideFragment.this.mListener != null) {
                    ChannelGuideFragment.this.mListener.onChannelSelected(ChannelGuideFragment.this.mChannelProvider.getCurrent());
                }
            }
        };

        TextView channelGuideTitle = (TextView) view.findViewById(R.id.channel_guide_title);
        channelGuideTitle.setOnClickListener(onClickCurrentPlayer);

        PlayerView channelPlayer = (PlayerView) view.findViewById(R.id.channel_player);
        channelPlayer.setOnClickListener(onClickCurrentPlayer);

        RelativeLayout channelGuideContainer = (RelativeLayout) view.findViewById(R.id.channel_guide_container);
        // A downward swipe anywhere on the guide container also opens the current channel, and the
        // gesture is always reported as consumed.
        channelGuideContainer.setOnTouchListener(new OnSwipeTouchListener(mChannelActivity) {
            @Override
            public boolean onSwipeBottom() {
                if (ChannelGuideFragment.this.mListener != null) {
                    ChannelGuideFragment.this.mListener.onChannelSelected(ChannelGuideFragment.this.mChannelProvider.getCurrent());
                }

                return true;
            }
        });

        mContainer = (LinearLayout) view.findViewById(R.id.channel_guide_content_container);

        TextView breadcrumbs = (TextView) view.findViewById(R.id.breadcrumbs);
        TextView ottTab = (TextView) view.findViewById(R.id.tab_ott_channels);
        TextView socialTab = (TextView) view.findViewById(R.id.tab_social_broadcasts);

        // The active mode's tab is marked selected and has no click handler; the other tab
        // restarts ChannelActivity on the guide with the other channel type, with CLEAR_TOP so the
        // existing instance is reused instead of stacking a new one.
        if (mSocialBroadcasts) {
            breadcrumbs.setText(" / " + getString(R.string.social_broadcasts));

            socialTab.setSelected(true);

            ottTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mChannelActivity, ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_OTT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ChannelGuideFragment.this.startActivity(intent);
                }
            });
        } else {
            breadcrumbs.setText(" / " + getString(R.string.ott_channels));

            ottTab.setSelected(true);

            socialTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mChannelActivity, ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ChannelGuideFragment.this.startActivity(intent);
                }
            });
        }

        return view;
    }

    /**
     * After the base class switches channels, the radio artwork is refreshed for the new current
     * channel.
     */
    @Override
    public void changeChannel() {
        super.changeChannel();

        updateCurrentChannelImage();
    }

    /**
     * For a radio channel, shows the current program's image on the radio player, falling back to
     * the channel's own image when there is no current event or its image URL is empty. Disk
     * caching is off, so each refresh fetches the image again, and the drawable is applied in the
     * target callback once loaded.
     */
    private void updateCurrentChannelImage() {
        Channel channel = mChannelProvider.getCurrent();

        if (channel.isRadio()) {
            mRadioPlayer.setVisibility(View.VISIBLE);

            Event currentProgram = channel.getCurrentEvent();
            String imageUrl = (currentProgram != null) ? currentProgram.getImageUrl() : channel.getImageUrl();

            if (imageUrl.isEmpty()) {
                imageUrl = channel.getImageUrl();
            }

            Glide.with(mChannelActivity)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                            ChannelGuideFragment.this.mRadioPlayer.setImageDrawable(resource);
                        }
                    });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds views, sets up the list, and starts the first load; the window is moved forward
        // first so a fragment whose view is re-created long after onCreate does not show a past
        // window.
        super.onViewCreated(view, savedInstanceState);

        mSubscrRequired = (FrameLayout) view.findViewById(R.id.subscription_required);
        mSubscrRequiredTitle = (TextView) view.findViewById(R.id.subscription_required_title);
        mSubscrRequiredSubtitle = (TextView) view.findViewById(R.id.subscription_required_subtitle);
        mGrid = (LinearLayout) view.findViewById(R.id.grid);
        mPreviewPlayerChannelTitle = (TextView) view.findViewById(R.id.preview_player_channel_title);
        mCurrentTimeMarker = (ImageView) view.findViewById(R.id.current_time_marker);
        mSelectedEventDetailsViewHolder = new SelectedEventDetailsViewHolder(view);
        mPopupEventDetailsViewHolder = new PopupEventDetailsViewHolder(view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mChannelActivity);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.guide_container);
        // Rows have a fixed height, so the list size does not depend on adapter content, which
        // lets RecyclerView skip relayout of itself on data changes.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);

        // A right swipe pages back one window and a left swipe pages forward, matching time
        // running left to right.
        mRecyclerView.addOnItemTouchListener(new OnRecyclerViewSwipeTouchListener(mChannelActivity) {
            @Override
            public boolean onSwipeRight() {
                loadPreviousInterval();
                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                loadNextInterval();
                return true;
            }
        });

        fixInterval();
        // restartLoader rather than initLoader so a re-created view always queries with the
        // current window instead of reusing an older cursor.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Receivers are registered only while resumed and removed in onPause, so broadcasts never
     * reload a paused fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(mChannelActivity).registerReceiver(mChannelGuideUpdatedReceiver, new IntentFilter(ChannelGuideUpdaterService.ACTION_CHANNEL_GUIDE_UPDATED));
        LocalBroadcastManager.getInstance(mChannelActivity).registerReceiver(mRadioSongChanged, new IntentFilter(RadioSongUpdaterService.ACTION_RADIO_SONG_CHANGED));

        Channel channel = mChannelProvider.getCurrent();

        if (channel != null) {
            mPreviewPlayerChannelTitle.setText(channel.getName());
        }

        History.getInstance(mChannelActivity).setHistoryChannelGuide();

        // A popup left open when the fragment was paused is not tracked anymore, so closePopup
        // will not try to close it.
        mIsPopupOpened = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(mChannelActivity).unregisterReceiver(mChannelGuideUpdatedReceiver);
        LocalBroadcastManager.getInstance(mChannelActivity).unregisterReceiver(mRadioSongChanged);
        // Focus is not restored from this value after a pause; the next load scrolls to the
        // current channel unless reload() sets a target first.
        mCurrentPosition = -1;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the 15-second loop; the next onLoadFinished starts it again.
        mCurrentTimeMarkerHandler.removeCallbacks(mCurrentTimeMarkerUpdater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so click handlers, which check for null, stop calling an activity that is gone.
        mListener = null;
    }

    /**
     * Places the vertical marker at x = header width + available width × (now − mFrom) / (mTo −
     * mFrom). Example: grid 1200 px wide, header 200 px, 30 minutes into the window: 1000 × 1800 /
     * 7200 = 250, so translationX is 450. Outside the window the marker is hidden.
     */
    private void updateCurrentTimeMarker() {
        int now = (int) Math.floor((new Date()).getTime() / 1000);

        if (mFrom <= now && now <= mTo) {
            // Measured lazily because widths are only known after layout; this assumes the grid's
            // first row has at least one child by the time the marker is shown.
            if (mCurrentTimeMarkerOffset == 0) {
                LinearLayout firstRowContainer = (LinearLayout) mGrid.getChildAt(0);
                mCurrentTimeMarkerOffset = firstRowContainer.getChildAt(0).getWidth();
            }

            int availableWidth = mGrid.getWidth() - mCurrentTimeMarkerOffset;
            int position = (int) Math.floor(availableWidth * (now - mFrom) / (mTo - mFrom));

            mCurrentTimeMarker.setVisibility(View.VISIBLE);
            mCurrentTimeMarker.setTranslationX(position + mCurrentTimeMarkerOffset);
        } else {
            mCurrentTimeMarker.setVisibility(View.GONE);
        }

        // reload when the current half-hour slot changes
        int minStartDate = (int) Math.floor(getMinFromDate().getTime() / 1000);

        // The first tick only records the current slot, so loading the guide never triggers an
        // immediate second reload.
        if (previousMinStartDate == -1) {
            previousMinStartDate = minStartDate;
        }

        // On a slot change, a window that now starts in the past snaps forward to the new slot: at
        // 14:30 a 14:00–16:00 window becomes 14:30–16:30. A window that already starts at or after
        // the new slot reloads only once now has reached it, so a window paged well into the
        // future is left alone.
        if (minStartDate != previousMinStartDate) {
            if (mFrom < minStartDate) {
                mFrom = minStartDate;
                mTo = mFrom + 7200;
                reload();
            } else if (now >= mFrom) {
                reload();
            }
        }

        previousMinStartDate = minStartDate;
    }

    /**
     * Moves up five rows from the focused row and focuses the row it scrolls to; with no focused
     * row (-1) the target is clamped to the first row.
     */
    public void moveChannelPageUp() {
        if (mRecyclerView == null) return;

        int scrollToPosition = mCurrentPosition - 5;

        if (scrollToPosition < 0) {
            scrollToPosition = 0;
        }

        moveToPosition(scrollToPosition, scrollToPosition);
    }

    /**
     * Moves down five rows, clamped to the last row. With no focused row (-1) the target is row 4.
     * The adapter must already be set, which the first load does.
     */
    public void moveChannelPageDown() {
        if (mRecyclerView == null) return;

        int itemCount = mRecyclerView.getAdapter().getItemCount();
        int scrollToPosition = mCurrentPosition + 5;
        int focusPosition = (scrollToPosition <= (itemCount - 1)) ? scrollToPosition : (itemCount - 1);

        moveToPosition(focusPosition, focusPosition);
    }

    /**
     * There is no upper bound when paging forward; the reload asks the focused row's first cell to
     * take focus.
     */
    public void loadNextInterval() {
        mFrom += 7200;
        mTo = mFrom + 7200;
        reload();
    }

    /**
     * Pages back two hours but never starts before the current half-hour slot. With the slot at
     * 14:30 and the window at 15:30, the start is clamped to 14:30 and the guide reloads; already
     * at 14:30, nothing changes and false is returned so key handling can fall through. The reload
     * asks for the last cell so leftward navigation lands on the right edge.
     */
    public boolean loadPreviousInterval() {
        boolean needToReload = false;

        Date currentMinFrom = getMinFromDate();
        int minFrom = (int) Math.floor(currentMinFrom.getTime() / 1000);
        int startFrom = mFrom - 7200;

        // don't go before now
        startFrom = (startFrom < minFrom) ? minFrom : startFrom;

        if (mFrom != startFrom) {
            needToReload = true;
            mFrom = startFrom;
            mTo = mFrom + 7200;
            reload(false);
        }

        return needToReload;
    }

    /**
     * Records the first fully visible row as the scroll target and the focused row as the focus
     * target, then restarts loader 0 so any query still running for an older window is dropped.
     */
    public void reload(boolean focusFirst) {
        mRequestedScrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        mRequestedFocusPosition = mCurrentPosition;
        mRequestedFocusFirst = focusFirst;
        getLoaderManager().restartLoader(0, null, this);
    }

    public void reload() {
        reload(true);
    }

    /**
     * Without a current channel nothing moves, and the list keeps whatever position RecyclerView
     * gives it.
     */
    private void moveToCurrentChannel() {
        Channel currentChannel = mChannelProvider.getCurrent();

        if (currentChannel != null) {
            moveToChannelNumber(currentChannel.getNumber());
        }
    }

    /**
     * An unknown channel number makes the provider throw IndexOutOfBoundsException, which is
     * ignored. A channel with no row maps to position 0, so the grid jumps to the top.
     */
    private void moveToChannelNumber(int channelNumber) {
        try {
            Channel channel = mChannelProvider.getByNumber(channelNumber);
            int position = ((ChannelGuideAdapter) mRecyclerView.getAdapter()).getPositionForChannel(channel);
            moveToPosition(position, position);
        } catch (IndexOutOfBoundsException e) {
            // nothing to do
        }
    }

    /**
     * Scrolls so the row at scrollToPosition is at the top. If its holder is already laid out,
     * focus goes to its events list. Otherwise, when a focus row is given, a one-shot scroll
     * listener waits until that row is laid out, focuses its first or last cell, then removes
     * itself.
     */
    private void moveToPosition(final int scrollToPosition, final int focusPosition, final boolean focusFirst) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // The scroll is applied on the next layout pass, so the lookup below finds a holder only
        // if that row is already laid out.
        layoutManager.scrollToPositionWithOffset(scrollToPosition, 0);

        ChannelGuideAdapter.ChannelGuideRowViewHolder focusedViewHolder = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(scrollToPosition);

        if (focusedViewHolder != null) {
            // When the row is already laid out, focus is requested on the row's cell container and
            // RecyclerView is left to pick the cell; the first/last choice applies only to the
            // deferred path.
            focusedViewHolder.mEventsList.requestFocus();
        } else if (focusPosition != RecyclerView.NO_POSITION) {
            // The listener stays registered across scroll callbacks until the focus row appears,
            // and then removes itself so later scrolls do not move focus.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Looks up by layout position because the holder is found during a scroll
                    // pass, before adapter positions may be settled.
                    ChannelGuideAdapter.ChannelGuideRowViewHolder focusedViewHolder = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForLayoutPosition(focusPosition);

                    if (focusedViewHolder != null) {
                        if (focusFirst) {
                            focusedViewHolder.mEventsList.getChildAt(0).requestFocus();
                        } else {
                            int cellCount = focusedViewHolder.mEventsList.getChildCount();
                            // Focuses the rightmost cell, which after a backward page is the cell
                            // nearest the window just left.
                            focusedViewHolder.mEventsList.getChildAt(cellCount - 1).requestFocus();
                        }

                        mRecyclerView.removeOnScrollListener(this);
                    }

                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
    }

    /**
     * Defaults to focusing the first cell of the target row.
     */
    private void moveToPosition(int scrollToPosition, int focusPosition) {
        moveToPosition(scrollToPosition, focusPosition, true);
    }

    /**
     * Rounds the current local time down to :00 or :30 and zeroes the seconds; milliseconds are
     * not cleared, but callers divide by 1000 so they drop out. Example: 14:47:23.512 becomes
     * 14:30:00.512, which is 14:30:00 in whole seconds.
     */
    private Date getMinFromDate() {
        Calendar calendar = GregorianCalendar.getInstance();
        int minutes = (int) Math.floor(calendar.get(Calendar.MINUTE) / 30) * 30;

        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), minutes, 0);

        return calendar.getTime();
    }

    private void fixInterval() {
        // Steps the window forward two hours at a time until it reaches now. Example: made at
        // 10:00 with a 10:00–12:00 window, viewed again at 13:10, it moves once to 12:00–14:00; a
        // window already at or beyond now is unchanged.
        int now = (int) Math.floor((new Date()).getTime() / 1000);

        if (now > mTo) {
            while (now > mTo) {
                mFrom += 7200;
                mTo = mFrom + 7200;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Column order matters: cursorToEvent and onLoadFinished read these by index, with
        // channel_id at 1.
        String projection[] = {
                "id",
                "channel_id",
                "name",
                "description",
                "start",
                "end",
                "img",
                "ppv",
                "ticket",
                "status"
        };

        // Matches events that start inside the window, end strictly inside it, or start before it
        // and end after its start; an event exactly filling 10:00–12:00 is caught by the first
        // clause, and one from 09:00 to 12:00 by the third.
        String selection = "((? <= start AND start < ?) OR (? < end AND end < ?) OR (start < ? AND ? < end))";
        // Six arguments in placeholder order: the window bounds twice for the first two clauses,
        // then mFrom twice for the third.
        String selectionArgs[] = {
                String.valueOf(mFrom), String.valueOf(mTo),
                String.valueOf(mFrom), String.valueOf(mTo),
                String.valueOf(mFrom), String.valueOf(mFrom)
        };

        // Sorting by start gives each channel's list in time order, which the gap filling in
        // bindItem relies on.
        return new CursorLoader(mChannelActivity, ChannelGuideContentProvider.CONTENT_URI_EVENTS, projection, selection, selectionArgs, "start ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Seeded with every provider channel in provider order, so each channel gets a row even
        // with no events; LinkedHashMap keeps that order for the adapter.
        Map<Channel, ArrayList<Event>> channels = new LinkedHashMap<>();

        for (Channel channel: mChannelProvider.getChannels()) {
            channels.put(channel, new ArrayList<Event>());
        }

        // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped and
        // every row renders as a single no-information cell.
        data.moveToFirst();
        int now = (int) Math.floor((new Date()).getTime() / 1000);

        while (!data.isAfterLast()) {
            Channel channel;
            ArrayList<Event> events;
            int id = data.getInt(1);

            // Rows for channels the provider does not know are skipped.
            if (mChannelProvider.hasById(id)) {
                channel = mChannelProvider.getById(id);

                Event event = cursorToEvent(data);

                // A radio event is stretched to cover the whole window, so the row shows it as one
                // full-width cell.
                if (channel.isRadio()) {
                    event.setStart(mFrom);
                    event.setDuration(mTo - mFrom);
                }

                // The bounds are inclusive, so an event ending exactly now still counts as
                // current; the current event is set on the shared Channel object, which
                // updateCurrentChannelImage reads.
                if (event.getStart() <= now && now <= (event.getStart() + event.getDuration())) {
                    channel.setCurrentEvent(event);
                }

                events = channels.get(channel);

                // A null list only happens for a channel that was not in the seeded map; it is
                // appended at the end of the row order.
                if (events == null) {
                    events = new ArrayList<>();
                    events.add(event);
                    channels.put(channel, events);
                } else {
                    events.add(event);
                }
            }

            data.moveToNext();
        }

        Date from = new Date(mFrom * 1000L);

        TextView guideHeaderDate = (TextView) getView().findViewById(R.id.guide_header_date);
        // The header shows the window's start day as weekday, month number and day.
        guideHeaderDate.setText(new SimpleDateFormat("EEE L/d").format(from));

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(from);

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mChannelActivity);

        // Four header labels at 30-minute steps cover the two-hour window; their IDs are looked up
        // by name, guide_header_time1 to guide_header_time4.
        for (int i = 1; i <= 4; i++) {
            int guideHeaderTimeId = getResources().getIdentifier("guide_header_time" + i, "id", mChannelActivity.getPackageName());
            TextView guideHeaderTime = (TextView) getView().findViewById(guideHeaderTimeId);
            guideHeaderTime.setText(timeFormat.format(calendar.getTime()));
            calendar.add(Calendar.MINUTE, 30);
        }

        // A new adapter is built on each load; its row holders keep this load's window, so they
        // never see later changes to mFrom.
        ChannelGuideAdapter adapter = new ChannelGuideAdapter(channels, mFrom, mTo, mListener, ChannelGuideFragment.this);
        mRecyclerView.setAdapter(adapter);

        // The requests are copied and reset first, so a later load not started by reload() falls
        // back to scrolling to the current channel.
        int scrollToPosition = mRequestedScrollPosition;
        int focusPosition = mRequestedFocusPosition;
        boolean focusFirst = mRequestedFocusFirst;

        mRequestedScrollPosition = -1;
        mRequestedFocusPosition = -1;
        mRequestedFocusFirst = true;
        // Positions from before the load no longer refer to the same rows; the next focused cell
        // sets this again.
        mCurrentPosition = -1;

        if (scrollToPosition == -1) {
            moveToCurrentChannel();
        } else {
            moveToPosition(scrollToPosition, focusPosition, focusFirst);
        }

        mGrid.setVisibility(View.VISIBLE);

        // Removing before posting keeps a single marker loop running, and posting runs the first
        // tick as soon as the new rows are laid out.
        mCurrentTimeMarkerHandler.removeCallbacks(mCurrentTimeMarkerUpdater);
        mCurrentTimeMarkerHandler.post(mCurrentTimeMarkerUpdater);
    }

    /**
     * The cursor is not kept past onLoadFinished, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    /**
     * Builds an Event from one cursor row: duration is end minus start in seconds, ppv and ticket
     * are true for any nonzero value, and DVR status maps "finished" to READY and any unknown text
     * to NONE. A null status leaves the Event's own default.
     */
    private Event cursorToEvent(Cursor cursor) {
        Event event = new Event(cursor.getInt(0), cursor.getString(2));

        event.setDescription(cursor.getString(3));
        event.setStart(cursor.getInt(4));
        event.setDuration(cursor.getInt(5) - cursor.getInt(4));
        event.setImageUrl(cursor.getString(6));
        event.setPpv(cursor.getInt(7) != 0);
        event.setTicket(cursor.getInt(8) != 0);

        String status = cursor.getString(9);

        if (status != null) {
            switch (status) {
                case "pending":
                    event.setDvrStatus(EventDvrStatus.PENDING);
                    break;
                case "recording":
                    event.setDvrStatus(EventDvrStatus.RECORDING);
                    break;
                case "finished":
                    event.setDvrStatus(EventDvrStatus.READY);
                    break;
                case "failed":
                    event.setDvrStatus(EventDvrStatus.FAILED);
                    break;
                default:
                    event.setDvrStatus(EventDvrStatus.NONE);
            }
        }

        return event;
    }

    /**
     * Debounces focus reports: each call cancels the pending timer and schedules the details
     * update 25 ms later, so fast D-pad moves only render the last cell. mCurrentPosition changes
     * at once, so a reload started in between already uses the new row.
     */
    @Override
    public void channelGuideSelected(final Channel channel, final Event event, final int start, final int end, final int position, final RelativeLayout eventContainer) {
        if (mChannelActivity == null) return;

        if (mSelectedEventDetailsTimer != null) {
            mSelectedEventDetailsTimer.cancel();
            mSelectedEventDetailsTimer = null;
        }

        // Captured before the update so the delayed step can unmark the row that was selected at
        // the time of this call.
        final int previousPosition = mCurrentPosition;

        mCurrentPosition = position;
        mSelectedEventDetailsTimer = new Timer();

        mSelectedEventDetailsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, and views may only be touched on the
                // UI thread.
                mChannelActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doOnChannelGuideSelectedEvent(channel, event, start, end, previousPosition, eventContainer);
                    }
                });
            }
        }, 25);
    }

    private void doOnChannelGuideSelectedEvent(Channel channel, Event event, int start, int end, int previousPosition, RelativeLayout eventContainer) {
        // The delayed step may fire after the activity has started finishing, in which case
        // nothing is updated.
        if ((mChannelActivity == null) || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) return;

        TextView recordingIcon = (TextView) eventContainer.findViewById(R.id.recording_icon);
        recordingIcon.setVisibility(View.GONE);

        // Header highlighting moves only when the focused row changed; either holder is null when
        // that row is off screen and is then skipped.
        if (mCurrentPosition != previousPosition) {
            ChannelGuideAdapter.ChannelGuideRowViewHolder previousSelectedViewHolder = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(previousPosition);

            if (previousSelectedViewHolder != null) {
                ChannelGuideAdapter adapter = (ChannelGuideAdapter) mRecyclerView.getAdapter();
                Channel previousChannel = adapter.getChannelAtPosition(previousPosition);

                if (previousChannel != null) {
                    // Premium, TV Everywhere and isSling channels use the subscription variant of
                    // the header background, the same test bindItem uses.
                    previousSelectedViewHolder.markChannelSelected(false, previousChannel.isPremium() || previousChannel.isTvEverywhere() || previousChannel.isSling());
                }
            }
            
            ChannelGuideAdapter.ChannelGuideRowViewHolder currentSelectedViewHolder = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mCurrentPosition);

            if (currentSelectedViewHolder != null) {
                currentSelectedViewHolder.markChannelSelected(true, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());
            }
        }

        mSelectedEventDetailsViewHolder.mSelectedEventContainer.setVisibility(View.VISIBLE);

        // Gap cells and missing events show the radio genre for radio channels, or the generic
        // no-information text when the genre is empty or for any other channel.
        String noInfoText = "";

        if (channel.isRadio()) {
            noInfoText = channel.getGenre();

            if (noInfoText == null || noInfoText.isEmpty()) {
                noInfoText = mChannelActivity.getText(R.string.no_information_available).toString();
            }
        } else {
            noInfoText = mChannelActivity.getText(R.string.no_information_available).toString();
        }

        mSelectedEventDetailsViewHolder.mSelectedEventTitle.setText((event != null) ? event.getName() : noInfoText);
        mPopupEventDetailsViewHolder.mPopupEventTitle.setText((event != null) ? event.getName() : noInfoText);
        mSelectedEventDetailsViewHolder.mSelectedEventChannelTitle.setText(channel.getFormattedNumber() + " " + channel.getName());
        mPopupEventDetailsViewHolder.mPopupEventChannelTitle.setText(channel.getFormattedNumber() + " " + channel.getName());

        Glide.with(mChannelActivity)
                .load(channel.getImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(mPopupEventDetailsViewHolder.mPopupEventChannelThumb);

        // Exactly one type label is shown, checked in the order radio, TV Everywhere, isSling,
        // catch-up, live; a channel with several flags gets the first that matches.
        if (channel.isRadio()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);

            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);
        } else if (channel.isTvEverywhere()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);

            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);
        } else if (channel.isSling()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.VISIBLE);

            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.VISIBLE);
        } else if (channel.isCatchUpTv()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);

            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);
        } else {
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);

            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);
        }

        // Adult and HD labels are set independently here, so both can show, unlike the row header,
        // where adult hides HD.
        if (channel.isAdult()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelAdult.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelAdult.setVisibility(View.VISIBLE);
        } else {
            mSelectedEventDetailsViewHolder.mSelectedLabelAdult.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelAdult.setVisibility(View.GONE);
        }

        if (channel.isHd()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelHd.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelHd.setVisibility(View.VISIBLE);
        } else {
            mSelectedEventDetailsViewHolder.mSelectedLabelHd.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelHd.setVisibility(View.GONE);
        }

        // Radio channels have no timeline or progress; the panel shows the channel description
        // instead, with a fallback text when it is empty.
        if (channel.isRadio()) {
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineStart.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineEnd.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineDelimiter.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineMiddle.setVisibility(View.GONE);

            mSelectedEventDetailsViewHolder.mSelectedEventProgress.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventProgressDelimiter.setVisibility(View.GONE);

            String channelDescription = channel.getDescription();

            if (channelDescription == null || channelDescription.isEmpty()) {
                channelDescription = mChannelActivity.getString(R.string.no_channel_description);
            }

            mSelectedEventDetailsViewHolder.mSelectedEventDescription.setText(channelDescription);
            mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.GONE);
        } else {
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineStart.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineEnd.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineDelimiter.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineMiddle.setVisibility(View.VISIBLE);

            mPopupEventDetailsViewHolder.mPopupEventTimelineStart.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupEventTimelineEnd.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupEventTimelineDelimiter.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupEventTimelineMiddle.setVisibility(View.VISIBLE);

            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mChannelActivity);
            Date startDate = null;
            Date endDate = null;

            // Gap cells have no event, so their cell bounds supply the times.
            if (event != null) {
                startDate = new Date(event.getStart() * 1000L);
                endDate = new Date((event.getStart() + event.getDuration()) * 1000L);
            } else {
                startDate = new Date(start * 1000L);
                endDate = new Date(end * 1000L);
            }

            mSelectedEventDetailsViewHolder.mSelectedEventTimelineStart.setText(timeFormat.format(startDate.getTime()));
            mPopupEventDetailsViewHolder.mPopupEventTimelineStart.setText(timeFormat.format(startDate.getTime()));

            mSelectedEventDetailsViewHolder.mSelectedEventTimelineEnd.setText(timeFormat.format(endDate.getTime()));
            mPopupEventDetailsViewHolder.mPopupEventTimelineEnd.setText(timeFormat.format(endDate.getTime()));

            Date now = new Date();

            // Progress is the elapsed share as a whole percent, computed in milliseconds with long
            // arithmetic. Example: 15 minutes into a 60-minute show gives 900000 × 100 / 3600000 =
            // 25.
            if (now.getTime() >= startDate.getTime() && now.getTime() <= endDate.getTime()) {
                int progressPosition = (int) Math.floor((now.getTime() - startDate.getTime()) * 100 / (endDate.getTime() - startDate.getTime()));

                mSelectedEventDetailsViewHolder.mSelectedEventProgressDelimiter.setVisibility(View.VISIBLE);
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setVisibility(View.VISIBLE);
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setProgress(progressPosition);
            } else {
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setProgress(0);
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setVisibility(View.GONE);
                mSelectedEventDetailsViewHolder.mSelectedEventProgressDelimiter.setVisibility(View.GONE);
                mPopupEventDetailsViewHolder.mPopupEventProgress.setProgress(0);
                mPopupEventDetailsViewHolder.mPopupEventProgress.setVisibility(View.GONE);
                mPopupEventDetailsViewHolder.mPopupEventProgressDelimiter.setVisibility(View.GONE);
                mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.GONE);
            }

            // The fallback text covers gap cells and events with no description.
            String description = (event != null) ? event.getDescription() : "";

            if (description == null || description.isEmpty()) {
                description = mChannelActivity.getString(R.string.no_event_description);
            }

            mSelectedEventDetailsViewHolder.mSelectedEventDescription.setText(description);
            mPopupEventDetailsViewHolder.mPopupEventDescription.setText(description);
        }
    }

    /**
     * Closing goes through the close button's click handler, which the last cell click installed,
     * so grid visibility, focus and the flag are restored in one place. The return value tells the
     * caller whether a popup was closed.
     */
    public boolean closePopup() {
        if (mIsPopupOpened) {
            mPopupEventDetailsViewHolder.mPopupEventCloseButton.performClick();
            return true;
        }

        return false;
    }

    @Override
    protected void hideErrorLayoutElements() {
        // Besides the base class's error elements, this also hides the subscription overlay and
        // brings back the preview title.
        super.hideErrorLayoutElements();
        mSubscrRequired.setVisibility(View.GONE);
        mPreviewPlayerChannelTitle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showErrorScreen(String error) {
        super.showErrorScreen(error);
    }

    @Override
    protected void showSubscriptionErrorScreen(String title, int code, String previewUrl) {
        // Clears other error elements first, then shows the subscription overlay with its title,
        // an HTML subtitle built from the purchase-offer string resource and the store path, and
        // starts the preview stream behind it.
        hideErrorLayoutElements();

        mPreviewPlayerChannelTitle.setVisibility(View.GONE);
        mSubscrRequiredTitle.setText(title);

        String message = String.format(getString(R.string.visit_purchase_package), "https://www.store.example".replace("http://", "") + "/offers");
        mSubscrRequiredSubtitle.setText(Html.fromHtml(message));

        mSubscrRequired.setVisibility(View.VISIBLE);
        playPreviewStream(previewUrl);
    }

    @Override
    protected void showRequiredMembershipScreen(String title, String subtitle) {
        // Unlike the subscription screen, no preview stream starts here, but the player view is
        // made visible behind the overlay.
        mPreviewPlayerChannelTitle.setVisibility(View.GONE);
        mSubscrRequiredTitle.setText(title);
        mSubscrRequiredSubtitle.setText(subtitle);
        mSubscrRequired.setVisibility(View.VISIBLE);
        mChannelPlayerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void handlePlayerTimeout() {
        super.handlePlayerTimeout();
        // The preview title is hidden while the player is timed out or paused and shown again when
        // the matching reset runs.
        mPreviewPlayerChannelTitle.setVisibility(View.GONE);
    }

    @Override
    protected void resetPlayerTimeout() {
        super.resetPlayerTimeout();
        mPreviewPlayerChannelTitle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void handlePlayerPaused() {
        super.handlePlayerPaused();
        mPreviewPlayerChannelTitle.setVisibility(View.GONE);
    }

    @Override
    protected void resetPlayerPaused() {
        super.resetPlayerPaused();
        mPreviewPlayerChannelTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the inline details panel's views once from the fragment's root view so
     * doOnChannelGuideSelectedEvent can update them on every focus change.
     */
    private static class SelectedEventDetailsViewHolder {
        public LinearLayout mSelectedEventContainer;
        public TextView mSelectedEventTitle;
        public TextView mSelectedEventChannelTitle;
        public TextView mSelectedEventTimelineStart;
        public TextView mSelectedEventTimelineEnd;
        public TextView mSelectedEventTimelineMiddle;
        public TextView mSelectedEventTimelineDelimiter;
        public ProgressBar mSelectedEventProgress;
        public TextView mSelectedEventProgressDelimiter;
        public TextView mSelectedEventDescription;
        public TextView mSelectedLabelLive;
        public TextView mSelectedLabelRadio;
        public TextView mSelectedLabelTve;
        public TextView mSelectedLabelSling;
        public TextView mSelectedLabelCatchupTv;
        public TextView mSelectedLabelAdult;
        public TextView mSelectedLabelHd;

        public SelectedEventDetailsViewHolder(View view) {
            mSelectedEventContainer = (LinearLayout) view.findViewById(R.id.selected_event_container);
            mSelectedEventTitle = (TextView) view.findViewById(R.id.selected_event_title);
            mSelectedEventChannelTitle = (TextView) view.findViewById(R.id.selected_event_channel_title);
            mSelectedEventTimelineStart = (TextView) view.findViewById(R.id.selected_event_timeline_start);
            mSelectedEventTimelineEnd = (TextView) view.findViewById(R.id.selected_event_timeline_end);
            mSelectedEventTimelineMiddle = (TextView) view.findViewById(R.id.selected_event_timeline_middle);
            mSelectedEventTimelineDelimiter = (TextView) view.findViewById(R.id.selected_event_timeline_delimiter);
            mSelectedEventProgress = (ProgressBar) view.findViewById(R.id.selected_event_progress);
            mSelectedEventProgressDelimiter = (TextView) view.findViewById(R.id.selected_event_progress_delimiter);
            mSelectedEventDescription = (TextView) view.findViewById(R.id.selected_event_description);
            mSelectedLabelLive = (TextView) view.findViewById(R.id.selected_label_live);
            mSelectedLabelRadio = (TextView) view.findViewById(R.id.selected_label_radio);
            mSelectedLabelTve = (TextView) view.findViewById(R.id.selected_label_tve);
            mSelectedLabelSling = (TextView) view.findViewById(R.id.selected_label_sling);
            mSelectedLabelCatchupTv = (TextView) view.findViewById(R.id.selected_label_catchup_tv);
            mSelectedLabelAdult = (TextView) view.findViewById(R.id.selected_label_adult);
            mSelectedLabelHd = (TextView) view.findViewById(R.id.selected_label_hd);
        }
    }

    /**
     * Views of the full-screen event popup, looked up once; package-private because row holder
     * click handlers set its button listeners.
     */
    static class PopupEventDetailsViewHolder {
        LinearLayout mPopupEventContainer;
        ImageView mPopupEventChannelThumb;
        TextView mPopupEventTitle;
        TextView mPopupEventChannelTitle;
        TextView mPopupEventTimelineStart;
        TextView mPopupEventTimelineEnd;
        TextView mPopupEventTimelineMiddle;
        TextView mPopupEventTimelineDelimiter;
        ProgressBar mPopupEventProgress;
        TextView mPopupEventProgressDelimiter;
        TextView mPopupEventDescription;
        Button mPopupEventLaunchButton;
        Button mPopupEventActionButton;
        Button mPopupEventCloseButton;
        TextView mPopupLabelLive;
        TextView mPopupLabelRadio;
        TextView mPopupLabelTve;
        TextView mPopupLabelSling;
        TextView mPopupLabelCatchupTv;
        TextView mPopupLabelAdult;
        TextView mPopupLabelHd;

        PopupEventDetailsViewHolder(View view) {
            mPopupEventContainer = (LinearLayout) view.findViewById(R.id.popup_event_container);
            mPopupEventChannelThumb = (ImageView) view.findViewById(R.id.popup_event_channel_thumb);
            mPopupEventTitle = (TextView) view.findViewById(R.id.popup_event_title);
            mPopupEventChannelTitle = (TextView) view.findViewById(R.id.popup_event_channel_title);
            mPopupEventTimelineStart = (TextView) view.findViewById(R.id.popup_event_timeline_start);
            mPopupEventTimelineEnd = (TextView) view.findViewById(R.id.popup_event_timeline_end);
            mPopupEventTimelineMiddle = (TextView) view.findViewById(R.id.popup_event_timeline_middle);
            mPopupEventTimelineDelimiter = (TextView) view.findViewById(R.id.popup_event_timeline_delimiter);
            mPopupEventProgress = (ProgressBar) view.findViewById(R.id.popup_event_progress);
            mPopupEventProgressDelimiter = (TextView) view.findViewById(R.id.popup_event_progress_delimiter);
            mPopupEventDescription = (TextView) view.findViewById(R.id.popup_event_description);
            mPopupEventLaunchButton = (Button) view.findViewById(R.id.popup_event_launch_button);
            mPopupEventActionButton = (Button) view.findViewById(R.id.popup_event_action_button);
            mPopupEventCloseButton = (Button) view.findViewById(R.id.popup_event_close_button);
            mPopupLabelLive = (TextView) view.findViewById(R.id.popup_label_live);
            mPopupLabelRadio = (TextView) view.findViewById(R.id.popup_label_radio);
            mPopupLabelTve = (TextView) view.findViewById(R.id.popup_label_tve);
            mPopupLabelSling = (TextView) view.findViewById(R.id.popup_label_sling);
            mPopupLabelCatchupTv = (TextView) view.findViewById(R.id.popup_label_catchup_tv);
            mPopupLabelAdult = (TextView) view.findViewById(R.id.popup_label_adult);
            mPopupLabelHd = (TextView) view.findViewById(R.id.popup_label_hd);
        }
    }

    /**
     * Inner, non-static class so its row holders can reach the fragment's list, activity and
     * popup. It makes one DataRow per map entry in map order, so adapter positions follow provider
     * order.
     */
    class ChannelGuideAdapter extends RecyclerView.Adapter<ChannelGuideAdapter.ChannelGuideRowViewHolder> {

        private final ArrayList<DataRow> mDataRows = new ArrayList<>();
        private int mFrom;
        private int mTo;
        private OnChannelSelectedListener mChannelSelectedListener;
        /**
         * The fragment itself in practice; row holders call it whenever a cell gains focus.
         */
        OnChannelGuideSelectedEventListener mChannelGuideSelectedEventListener;

        public ChannelGuideAdapter(Map<Channel, ArrayList<Event>> channels, int from, int to, OnChannelSelectedListener channelSelectedListener, OnChannelGuideSelectedEventListener channelGuideSelectedEventListener) {
            for (Map.Entry<Channel, ArrayList<Event>> entry: channels.entrySet()) {
                Channel channel = entry.getKey();
                ArrayList<Event> events = entry.getValue();

                mDataRows.add(new DataRow(channel, events));
            }

            mFrom = from;
            mTo = to;
            mChannelSelectedListener = channelSelectedListener;
            mChannelGuideSelectedEventListener = channelGuideSelectedEventListener;
        }

        @Override
        public ChannelGuideRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_channel_row, parent, false);
            // Each holder gets this adapter's window and a reference back to the adapter for
            // neighbour checks and listeners.
            return new ChannelGuideAdapter.ChannelGuideRowViewHolder(view, mFrom, mTo, this);
        }

        @Override
        public void onBindViewHolder(ChannelGuideRowViewHolder holder, int position) {
            holder.bindItem(mDataRows.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mDataRows.size();
        }

        /**
         * Used to link focus only to rows that exist and to guard getChannelAtPosition.
         */
        public boolean hasItemAtPosition(int position) {
            return position >= 0 && position < mDataRows.size();
        }

        /**
         * Linear scan comparing by identity, so the argument must be the same Channel instance the
         * provider holds; with no match the result stays 0.
         */
        public int getPositionForChannel(Channel channel) {
            int position = 0;

            for (int i = 0; i < mDataRows.size(); i++) {
                if (mDataRows.get(i).channel == channel) {
                    position = i;
                    break;
                }
            }

            return position;
        }

        /**
         * Returns null for positions outside the rows, such as -1 when nothing was focused before.
         */
        public Channel getChannelAtPosition(int position) {
            if (hasItemAtPosition(position)) {
                return mDataRows.get(position).channel;
            }

            return null;
        }

        public OnChannelSelectedListener getOnChannelSelectedListener() {
            return mChannelSelectedListener;
        }

        public OnChannelGuideSelectedEventListener getOnChannelGuideSelectedEventListener() {
            return mChannelGuideSelectedEventListener;
        }

        /**
         * One channel row: a header with logo, number and labels, plus a horizontal list of cells
         * whose widths are proportional to their durations. mCount counts the cells rendered
         * during the current bind and serves both as their ID slot and as their index for key
         * handling.
         */
        class ChannelGuideRowViewHolder extends RecyclerView.ViewHolder {

            private int mCount = 0;
            private int mFrom;
            private int mTo;
            int mPosition;
            private LayoutInflater mInflater;
            private ChannelGuideAdapter mAdapter;
            private ChannelProvider mChannelProvider;

            private LinearLayout mChannelContainer;
            private TextView mChannelName;
            private TextView mChannelNumber;
            private ImageView mChannelImage;
            private LinearLayout mEventsList;
            private TextView mLabelLive;
            private TextView mLabelRadio;
            private TextView mLabelCatchupTv;
            private TextView mLabelTVE;
            private TextView mLabelSling;
            private TextView mLabelHD;
            private TextView mLabelAdult;

            ChannelGuideRowViewHolder(View view, int from, int to, ChannelGuideAdapter adapter) {
                super(view);

                mFrom = from;
                mTo = to;
                mAdapter = adapter;
                mChannelProvider = ChannelProvider.getInstance();
                // Inflating from the activity gives cells the activity's theme.
                mInflater = LayoutInflater.from(mChannelActivity);

                mChannelContainer = (LinearLayout) view.findViewById(R.id.channel_container);
                mChannelName = (TextView) view.findViewById(R.id.channel_name);
                mChannelNumber = (TextView) view.findViewById(R.id.channel_number);
                mChannelImage = (ImageView) view.findViewById(R.id.channel_image);
                mEventsList = (LinearLayout) view.findViewById(R.id.events);
                mLabelLive = (TextView) view.findViewById(R.id.label_live);
                mLabelRadio = (TextView) view.findViewById(R.id.label_radio);
                mLabelCatchupTv = (TextView) view.findViewById(R.id.label_catchup_tv);
                mLabelTVE = (TextView) view.findViewById(R.id.label_tve);
                mLabelSling = (TextView) view.findViewById(R.id.label_sling);
                mLabelHD = (TextView) view.findViewById(R.id.label_hd);
                mLabelAdult = (TextView) view.findViewById(R.id.label_adult);
            }

            /**
             * Picks one of four header backgrounds from whether the row is selected and whether
             * the channel uses the subscription styling.
             */
            public void markChannelSelected(boolean selected, boolean isSubscriptionChannel) {
                if (isSubscriptionChannel) {
                    if (selected) {
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_focused_premium);
                    } else {
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_normal_premium);
                    }
                } else {
                    if (selected) {
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_focused);
                    } else {
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_normal);
                    }
                }
            }

            /**
             * Rebinds a reused holder: resets the cell count, unmarks the header, loads the logo
             * and labels, then rebuilds the cells. Example for a 14:00–16:00 window with events
             * 13:30–14:30 and 14:45–16:30: cells are 14:00–14:30, a gap 14:30–14:45, and
             * 14:45–16:00, weighted 1800, 900 and 4500.
             */
            public void bindItem(DataRow item, int position) {
                mPosition = position;
                mCount = 0;
                final Channel channel = item.channel;
                final ArrayList<Event> events = item.events;

                markChannelSelected(false, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());

                mChannelName.setText(channel.getName());
                mChannelNumber.setText(channel.getFormattedNumber());

                Glide.with(mChannelActivity)
                        .load(channel.getImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mChannelImage);

                // Identity comparison, matching how the provider hands out its current channel.
                final boolean isCurrentChannel = channel == mChannelProvider.getCurrent();

                mChannelContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeChannel(channel);
                    }
                });

                if (channel.isRadio()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.VISIBLE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.GONE);
                } else if (channel.isTvEverywhere()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.VISIBLE);
                    mLabelSling.setVisibility(View.GONE);
                } else if (channel.isSling()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.VISIBLE);
                } else if (channel.isCatchUpTv()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.VISIBLE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.GONE);
                } else {
                    mLabelLive.setVisibility(View.VISIBLE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.GONE);
                }

                // Adult takes precedence, so an adult HD channel shows only the adult label in its
                // row.
                if (channel.isAdult()) {
                    mLabelAdult.setVisibility(View.VISIBLE);
                    mLabelHD.setVisibility(View.GONE);
                } else if (channel.isHd()) {
                    mLabelAdult.setVisibility(View.GONE);
                    mLabelHD.setVisibility(View.VISIBLE);
                } else {
                    mLabelAdult.setVisibility(View.GONE);
                    mLabelHD.setVisibility(View.GONE);
                }

                // Holders are reused across rows, so earlier cells must be removed before new ones
                // are added.
                mEventsList.removeAllViews();

                if (events != null && events.size() > 0) {
                    int from = mFrom;
                    // Same value as mTo, since the window is always two hours long.
                    int upperLimit = mFrom + 7200;
                    int nextFrom = mFrom;
                    boolean needsFocus = false;

                    for (final Event event : events) {
                        // Events are clipped to the window so cell weights only count the shown
                        // part.
                        int start = (event.getStart() < from) ? from : event.getStart();
                        int end = event.getStart() + event.getDuration();

                        end = (end > upperLimit) ? upperLimit : end;

                        // Gaps longer than 60 seconds get a no-information cell; shorter gaps get
                        // no cell at all. A gap cell asks for focus on the current channel's row
                        // only when the cell before it did not.
                        if (start - nextFrom > 60) {
                            renderEventCell(channel, null, nextFrom, start, (isCurrentChannel && !needsFocus));
                            needsFocus = true;
                        }

                        // mark current event
                        if (isCurrentChannel && !needsFocus && event.isCurrent()) {
                            needsFocus = true;
                        } else {
                            needsFocus = false;
                        }

                        renderEventCell(channel, event, start, end, needsFocus);

                        nextFrom = end;
                    }

                    // fill the remaining gap up to the end of the interval
                    if (upperLimit - nextFrom > 60) {
                        renderEventCell(channel, null, nextFrom, upperLimit, (isCurrentChannel && !needsFocus));
                    }
                } else {
                    // A channel with no events in the window gets one cell across the whole
                    // window, which takes focus when it is the current channel.
                    renderEventCell(channel, null, mFrom, mTo, isCurrentChannel);
                }
            }

            private void renderEventCell(final Channel channel, final Event event, final int start, final int end, boolean needsFocus) {
                // Inflated against the row so LinearLayout params are created, but not attached
                // yet; it is added after the listeners are set.
                final RelativeLayout eventContainer = (RelativeLayout) mInflater.inflate(R.layout.guide_event_details, mEventsList, false);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) eventContainer.getLayoutParams();
                // Weight in seconds makes widths proportional to duration: a 30-minute cell next
                // to a 15-minute cell is twice as wide.
                params.weight = end - start;

                final TextView eventDetails = (TextView) eventContainer.findViewById(R.id.guide_event_details);
                String noInfoText = "";

                if (channel.isRadio()) {
                    noInfoText = channel.getGenre();

                    if (noInfoText == null || noInfoText.isEmpty()) {
                        noInfoText = mChannelActivity.getText(R.string.no_information_available).toString();
                    }
                } else {
                    noInfoText = mChannelActivity.getText(R.string.no_information_available).toString();
                }

                eventDetails.setText((event != null) ? event.getName() : noInfoText);

                if (channel.isPremium() || channel.isTvEverywhere() || channel.isSling()) {
                    eventDetails.setBackgroundResource(R.drawable.guide_item_premium);
                } else {
                    eventDetails.setBackgroundResource(R.drawable.guide_item);
                }

                Date now = new Date();
                Date startDate = new Date(start * 1000L);
                Date endDate = new Date(end * 1000L);

                // assign an ID to our TextView
                int currentDate = (int) Math.floor((new Date()).getTime() / 1000);

                if (mFrom <= currentDate && currentDate <= mTo) {
                    if (startDate.getTime() <= now.getTime() && now.getTime() <= endDate.getTime()) {
                        eventDetails.setId(getDynamicId(mPosition, 9999));

                        if (mAdapter.hasItemAtPosition(mPosition - 1)) {
                            eventDetails.setNextFocusUpId(getDynamicId(mPosition - 1, 9999));
                        }

                        if (mAdapter.hasItemAtPosition(mPosition + 1)) {
                            eventDetails.setNextFocusDownId(getDynamicId(mPosition + 1, 9999));
                        }
                    } else {
                        eventDetails.setId(getDynamicId(mPosition, mCount));
                    }
                } else {
                    eventDetails.setId(getDynamicId(mPosition, mCount));

                    if (mCount == 0) {
                        if (mAdapter.hasItemAtPosition(mPosition - 1)) {
                            eventDetails.setNextFocusUpId(getDynamicId(mPosition - 1, 0));
                        }

                        if (mAdapter.hasItemAtPosition(mPosition + 1)) {
                            eventDetails.setNextFocusDownId(getDynamicId(mPosition + 1, 0));
                        }
                    }
                }

                // Only the cell covering now on the current channel gets the selected background;
                // cells that don't cover now, past or future, get faded text.
                if (startDate.getTime() <= now.getTime() && now.getTime() <= endDate.getTime()) {
                    if (channel == mChannelProvider.getCurrent()) {
                        if (channel.isPremium() || channel.isTvEverywhere() || channel.isSling()) {
                            eventDetails.setBackgroundResource(R.drawable.guide_item_selected_premium);
                        } else {
                            eventDetails.setBackgroundResource(R.drawable.guide_item_selected);
                        }
                    }
                } else {
                    eventDetails.setTextColor(ContextCompat.getColor(mChannelActivity, R.color.channel_guide_text_color_faded));
                }

                // Losing focus unmarks this row's header and returns. Gaining focus marks it and
                // reports the channel, the event (null for a gap) and the cell bounds, so a gap
                // cell can still show its times.
                eventDetails.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            ChannelGuideRowViewHolder focusedViewHolder = (ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mPosition);

                            if (focusedViewHolder != null) {
                                focusedViewHolder.markChannelSelected(false, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());
                            }

                            return;
                        }

                        ChannelGuideRowViewHolder focusedViewHolder = (ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mPosition);

                        if (focusedViewHolder != null) {
                            focusedViewHolder.markChannelSelected(true, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());
                        }

                        mAdapter.getOnChannelGuideSelectedEventListener().channelGuideSelected(channel, event, start, end, mPosition, eventContainer);
                    }
                });

                eventDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A past or future event on a non-radio channel opens the popup; the
                        // current event, gap cells and radio cells switch to the channel directly.
                        if (event != null && !event.isCurrent() && !channel.isRadio()) {
                            mIsPopupOpened = true;

                            // The grid container is hidden while the popup shows, and focus moves
                            // to the close button so D-pad input stays inside the popup.
                            mContainer.setVisibility(View.GONE);
                            mPopupEventDetailsViewHolder.mPopupEventContainer.setVisibility(View.VISIBLE);
                            mPopupEventDetailsViewHolder.mPopupEventCloseButton.requestFocus();
                            mPopupEventDetailsViewHolder.mPopupEventLaunchButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    changeChannel(channel);
                                }
                            });

                            // Closing restores the grid and returns focus to the cell that opened
                            // the popup.
                            mPopupEventDetailsViewHolder.mPopupEventCloseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mContainer.setVisibility(View.VISIBLE);
                                    mPopupEventDetailsViewHolder.mPopupEventContainer.setVisibility(View.GONE);
                                    eventDetails.requestFocus();
                                    mIsPopupOpened = false;
                                }
                            });

                            if (channel.isTvEverywhere() || channel.isSling()) {
                            }

                            mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.GONE);
                        } else {
                            changeChannel(channel);
                        }
                    }
                });

                eventDetails.setOnKeyListener(new View.OnKeyListener() {
                    // Captures this cell's index. When a key arrives, mCount holds the row's total
                    // cells, so count == mCount - 1 identifies the last cell and count == 0 the
                    // first.
                    private int count = mCount;

                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        // scroll by one row when moving past the last visible row
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            int lastVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();

                            // At the last visible row, the list scrolls down and the key is not
                            // consumed, so default focus search can move into the row that
                            // scrolled in.
                            if (mPosition == lastVisiblePosition) {
                                // Scroll step is 80 scaled by Utils.getLogicalDensity and rounded
                                // up.
                                int scrollPx = (int) Math.ceil(Utils.getLogicalDensity(mChannelActivity) * 80.0F);
                                mRecyclerView.scrollBy(0, scrollPx);

                                return false;
                            }
                        }

                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            int firstVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                            if (mPosition == firstVisiblePosition) {
                                int scrollPx = (int) Math.ceil(Utils.getLogicalDensity(mChannelActivity) * 80.0F);
                                mRecyclerView.scrollBy(0, 0 - scrollPx);

                                return false;
                            }
                        }

                        // Right on the last cell pages forward and consumes the key; left on the
                        // first cell pages back, and returns false when the window is already at
                        // the current slot, so default navigation continues.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && count == mCount - 1) {
                            loadNextInterval();
                            return true;
                        }

                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && count == 0) {
                            return loadPreviousInterval();
                        }

                        return false;
                    }
                });

                // Added before the focus request below, so the cell is part of the row when it
                // asks for focus.
                mEventsList.addView(eventContainer);

                TextView recordingIcon = (TextView) eventContainer.findViewById(R.id.recording_icon);
                recordingIcon.setVisibility(View.GONE);

                if (needsFocus) {
                    eventDetails.requestFocus();
                }

                // Incremented after the ID and key listener are set, so both see this cell's own
                // index.
                mCount++;
            }

            /**
             * Gives each row a block of 10000 IDs starting from this fragment's base, keeping rows
             * apart while a row has fewer than 9999 cells. Example: base 500, row 3, now-cell
             * gives 500 + 30000 + 9999 = 40499.
             */
            private int getDynamicId(int row, int slot) {
                return mInitialDynamicViewId + (row * 10000) + slot;
            }

            final void changeChannel(Channel channel) {
                OnChannelSelectedListener listener = mAdapter.getOnChannelSelectedListener();
                // After onDetach the listener is null and the request is dropped.
                if (null != listener) listener.onChannelSelected(channel);
            }
        }

        /**
         * One adapter row: a channel and its list of events for the window, taken from the
         * loader's map and empty for channels without events.
         */
        private class DataRow {
            public Channel channel;
            public ArrayList<Event> events;

            public DataRow(Channel channel, ArrayList<Event> events) {
                this.channel = channel;
                this.events = events;
            }
        }
    }
}
