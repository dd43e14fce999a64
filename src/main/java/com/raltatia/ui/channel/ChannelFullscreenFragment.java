/*
 * Runs the fullscreen channel playback screen on top of ChannelPlayerBaseFragment. It adds an
 * overlay with the channel number, name and current event, the subscription and membership panels,
 * a subtitle picker, Google Cast hand-off, and a thumbnail-based trick-play seeker for live-DVR
 * channels. Its work enters through changeChannel(), the error and player-state hooks it
 * overrides, touch gestures and button listeners. mHasError is shared by many members: while it is
 * set, the cast button and subtitle button stay hidden and the overlay is not auto-hidden. For
 * radio channels the current song comes from a CursorLoader over the guide content provider, which
 * is restarted when a song-change broadcast names the current channel.
 */
package com.raltatia.ui.channel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.MediaRouteButton;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.LoginActivity;
import com.raltatia.ui.activity.RegisterActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fcm.RadioSongUpdaterService;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.TextTracksHelper;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.layout.AspectFrameLayout;
import com.raltatia.ui.listener.OnChannelGuideRequestedListener;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.listener.OnSwipeTouchListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.seeking.TimestampedThumb;
import com.raltatia.ui.seeking.TrickPlayHelper;
import com.raltatia.ui.upgrade.ChoosePackageActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the loader callbacks so the radio song query started in renderChannelInfo() and the
 * broadcast receiver reports back here. Loader id 0 is the only id this fragment uses.
 */
public class ChannelFullscreenFragment extends ChannelPlayerBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ChannelFullscreenFragment.class.getName();

    /**
     * Pending auto-hide timer for the channel info overlay. Only setupChannelInfoTimer() sets it
     * and cancelChannelInfoTimer() clears it. The focus listeners use its non-null state to decide
     * whether to restart the countdown.
     */
    private Timer mChannelInfoTimer;
    /**
     * Host activity captured in onAttach(). It is used for toasts, the time format and as the
     * context handed to the cast controller activity.
     */
    private Activity activity;

    private OnChannelGuideRequestedListener mOnChannelGuideRequestedListener;

    private LinearLayout mChannelInfo;
    private TextView mChannelNumber;
    private TextView mChannelName;
    private TextView mEventName;
    private TextView mEventDescription;
    /**
     * Records whether opening the subtitle picker on a short screen hid a description that was
     * visible. closePickSubstitles() uses it to restore the description only in that case, so a
     * description that was already hidden stays hidden.
     */
    private boolean mEventDescriptionHiddenByPicker;
    private ProgressBar mEventProgress;
    private TextView mEventStart;
    private TextView mEventEnd;
    private LinearLayout mEventTimeline;
    private TextView mBuyThisMusic;
    private TextView mOmniverse;

    /**
     * Parts of the subscription and membership panel. hideErrorLayoutElements() hides all of them,
     * and the two screen methods each reveal only the subset they need.
     */
    private FrameLayout mSubscrRequired;
    private TextView mSubscrRequiredTitle;
    private TextView mSubscrRequiredLine1;
    private TextView mSubscrRequiredLine2;
    private LinearLayout mSubscrRequiredActions;
    private Button mSubscrRequiredActionLogin;
    private Button mSubscrRequiredActionRegister;
    private Button mSubscrRequiredActionPurchase;

    /**
     * True while an error, subscription or membership panel is shown; hideErrorLayoutElements()
     * clears it. While it is set, the cast route button and the subtitle button stay hidden and
     * setupChannelInfoTimer() schedules no hide, so the overlay stays on screen.
     */
    private boolean mHasError = false;

    private ImageButton pickSubtitlesButton;
    private LinearLayout pickSubtitles;
    private LinearLayout pickSubtitlesContainer;
    private Button pickSubtitlesCloseButton;
    private ImageButton trickPlayTriggerRewind;
    private ImageButton trickPlayTriggerFastForward;
    private ConstraintLayout trickPlayContainer;
    private ProgressBar trickPlayLoading;
    private TextView trickPlaySpeed;
    private TextView trickPlayPosition;
    private DefaultTimeBar trickPlayProgress;
    private ImageButton trickPlayPlay;
    private ImageButton trickPlayRewind;
    private ImageButton trickPlayFastForward;

    /**
     * Five thumbnail slots from left to right. Slot 3 holds the selected thumbnail and is the only
     * slot with click and key handling.
     */
    private AspectFrameLayout trickPlayFrameController1;
    private AspectFrameLayout trickPlayFrameController2;
    private AspectFrameLayout trickPlayFrameController3;
    private AspectFrameLayout trickPlayFrameController4;
    private AspectFrameLayout trickPlayFrameController5;
    private ImageView trickPlayFrame1;
    private ImageView trickPlayFrame2;
    private ImageView trickPlayFrame3;
    private ImageView trickPlayFrame4;
    private ImageView trickPlayFrame5;

    /**
     * Replaced with a new instance by initTrickPlay() each time trick play starts, and null until
     * the first start. That is why the swipe handlers, isTrickPlayStarted() and
     * updateTrickPlayTimeline() check it for null before use.
     */
    private TrickPlayHelper trickPlayHelper;

    private VideoCastManager mCastManager;
    private VideoCastConsumerImpl mVideoCastConsumer;
    private MediaRouteButton mMediaRouteButton;

    /**
     * Media description last built for casting. changeChannel() rebuilds it to compare with the
     * receiver's media, and launchCast() rebuilds it before starting the cast controller.
     */
    private MediaInfo mMediaInfo;

    /**
     * The channel provider instance. Manages channel data. Singleton.
     */
    private ChannelProvider mChannelProvider = ChannelProvider.getInstance();

    /**
     * Casts the host activity to both listener interfaces up front. A host missing either one
     * fails at attach time with a message naming the interface, rather than at the first swipe or
     * guide request.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
        try {
            mChannelNumberRequestedListener = (OnChannelNumberRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelNumberRequestedListener");
        }

        // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
        try {
            mOnChannelGuideRequestedListener = (OnChannelGuideRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelGuideRequestedListener");
        }

        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_channel_playback, container, false);

        // Cast is enabled only when the Play services check passes and the cast manager singleton
        // can be obtained. getInstance() throwing IllegalStateException is treated as cast being
        // unavailable. Later code reaches the manager only after a null check, or from callbacks
        // that exist only when the manager is set.
        if (Utils.checkGooglePlayServices(mChannelActivity)) {
            try {
                mCastManager = VideoCastManager.getInstance();
            } catch (IllegalStateException ex) {
                // Cast is not available
                mCastManager = null;
            }
        } else {
            mCastManager = null;
        }

        if (mCastManager != null) {
            mMediaRouteButton = v.findViewById(R.id.media_route_button);

            mCastManager.addMediaRouterButton(mMediaRouteButton);

            // Cast callbacks. The route button follows cast availability but stays hidden during
            // an error. A newly connected application session casts the current channel right
            // away. A media load that does not report success disconnects the session.
            mVideoCastConsumer = new VideoCastConsumerImpl() {

                @Override
                public void onCastAvailabilityChanged(boolean castPresent) {
                    Log.d(TAG, "onCastAvailabilityChanged: castPresent = " + castPresent);

                    mMediaRouteButton.setVisibility(castPresent && !mHasError ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                    Log.d(TAG, "onApplicationConnected: " + sessionId);

                    launchCast();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    Toast.makeText(activity, getString(R.string.connection_temp_lost), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onConnectivityRecovered() {
                    Toast.makeText(activity, getString(R.string.connection_recovered), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onMediaLoadResult(int statusCode) {
                    super.onMediaLoadResult(statusCode);

                    // Drop the cast connection when the media fails to load
                    if (statusCode != CastStatusCodes.SUCCESS) {
                        Log.e(TAG, "onMediaLoadResult: " + statusCode);

                        if (mCastManager != null) {
                            mCastManager.disconnect();
                        }
                    }
                }
            };

            mCastManager.addVideoCastConsumer(mVideoCastConsumer);
        }

        pickSubtitlesButton = v.findViewById(R.id.subtitles_button);
        pickSubtitles = v.findViewById(R.id.pick_subtitles);
        pickSubtitlesContainer = v.findViewById(R.id.pick_subtitles_list);
        pickSubtitlesCloseButton = v.findViewById(R.id.pick_subtitles_close);

        // Rebuilds the picker from scratch on each open: a "disabled" entry, then one
        // single-choice row per text track, each checked to match the helper's current state.
        // Nothing happens when there are no text tracks or the activity is finishing or destroyed.
        pickSubtitlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TextTracksHelper textTracksHelper = mSimpleExoPlayerControl.getTextTracksHelper();

                if (textTracksHelper.hasTextTracks()
                        && !mChannelActivity.isFinishing()
                        && !mChannelActivity.isDestroyed()) {

                    LayoutInflater inflater = LayoutInflater.from(mChannelActivity);
                    // Resolves the theme's selectableItemBackground so the inflated rows show
                    // focus and press feedback on a D-pad. The TypedArray is recycled right after
                    // its single attribute is read.
                    TypedArray attrs = mChannelActivity.getTheme()
                            .obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
                    int selectableItemBackground = attrs.getResourceId(0, 0);
                    attrs.recycle();

                    // Clearing first stops rows from earlier opens, or from a previous channel's
                    // tracks, from piling up under the new list.
                    pickSubtitlesContainer.removeAllViews();

                    final CheckedTextView disableView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice,
                            pickSubtitlesContainer, false);
                    disableView.setBackgroundResource(selectableItemBackground);
                    disableView.setText(R.string.subtitles_disabled);
                    disableView.setFocusable(true);
                    disableView.setChecked(!textTracksHelper.textTracksEnabled());
                    disableView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unchecks every row and then checks this one. This gives radio-button
                            // behaviour across rows that are otherwise independent
                            // CheckedTextViews.
                            uncheckAllSubtitles();

                            textTracksHelper.disableTextTracks();

                            Channel channel = mChannelProvider.getCurrent();
                            if (channel != null && mChannelActivity != null
                                    && !mChannelActivity.isFinishing() && !mChannelActivity.isDestroyed()) {

                                // Drops the stored per-channel track choice through the helper,
                                // keyed by the current channel id. It is skipped when there is no
                                // current channel or the activity is going away.
                                textTracksHelper.removeTextTrackAutoStatus(mChannelActivity, channel.getId());
                            }

                            disableView.setChecked(true);

                            updateSubtitleButton();
                        }
                    });
                    pickSubtitlesContainer.addView(disableView);

                    // Each row captures its own pair, so its click enables and saves exactly that
                    // track.
                    for (final Pair pair : textTracksHelper.getPairTrackList()) {
                        final CheckedTextView selectTrackView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice,
                                pickSubtitlesContainer, false);
                        selectTrackView.setBackgroundResource(selectableItemBackground);
                        selectTrackView.setText(textTracksHelper.getTrackName(pair));
                        selectTrackView.setFocusable(true);
                        selectTrackView.setChecked(textTracksHelper.isTextTrackEnabled(pair));
                        selectTrackView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                uncheckAllSubtitles();

                                textTracksHelper.enableTextTrack(pair);

                                Channel channel = mChannelProvider.getCurrent();
                                if (channel != null && mChannelActivity != null
                                        && !mChannelActivity.isFinishing() && !mChannelActivity.isDestroyed()) {

                                    // Stores this track as the channel's remembered choice through
                                    // the helper, keyed by channel id. It is skipped when there is
                                    // no current channel or the activity is finishing.
                                    textTracksHelper.saveTextTrackAutoStatus(mChannelActivity, channel.getId(), pair);
                                }

                                selectTrackView.setChecked(true);

                                updateSubtitleButton();
                            }
                        });
                        pickSubtitlesContainer.addView(selectTrackView);
                    }

                    // The screen height is measured in density-independent pixels. A
                    // 1080-pixel-high screen at density 2.0 gives 540, which is not below the
                    // threshold, so the description stays. The same screen at density 3.0 gives
                    // 360, so the description and the notice are hidden to make room for the
                    // picker.
                    DisplayMetrics displayMetrics = mChannelActivity.getResources().getDisplayMetrics();
                    float screenHeight = displayMetrics.heightPixels / displayMetrics.density;

                    if (screenHeight < 540) {
                        // Remembers whether the description was visible before it is hidden here.
                        mEventDescriptionHiddenByPicker = mEventDescription.getVisibility() == View.VISIBLE;
                        mEventDescription.setVisibility(View.GONE);
                        mOmniverse.setVisibility(View.GONE);
                    }

                    pickSubtitles.setVisibility(View.VISIBLE);

                    // Focus goes to the close button so the remote's D-pad lands inside the
                    // picker.
                    pickSubtitlesCloseButton.requestFocus();

                    // Re-shows the overlay and restarts its auto-hide timer. When that timer fires
                    // with the picker still visible, it shows the overlay again instead of hiding
                    // it, so the overlay stays up for as long as the picker is open.
                    doShowChannelInfo();
                }
            }
        });

        pickSubtitlesCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePickSubstitles();
            }
        });

        // Restarts the countdown only when mChannelInfoTimer is set. With no timer, as for radio,
        // during an error or after onStop(), gaining focus schedules nothing.
        pickSubtitlesButton.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // Reset channel info expiration while the overlay timer is running
                if (mChannelInfoTimer != null) {
                    cancelChannelInfoTimer();
                    setupChannelInfoTimer();
                }
            }
        });


        trickPlayTriggerRewind = v.findViewById(R.id.trick_play_trigger_rewind);
        trickPlayTriggerRewind.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // Reset channel info expiration while the overlay timer is running
                if (mChannelInfoTimer != null) {
                    cancelChannelInfoTimer();
                    setupChannelInfoTimer();
                }
            }
        });
        trickPlayTriggerFastForward = v.findViewById(R.id.trick_play_trigger_fast_foward);
        trickPlayTriggerFastForward.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // Reset channel info expiration while the overlay timer is running
                if (mChannelInfoTimer != null) {
                    cancelChannelInfoTimer();
                    setupChannelInfoTimer();
                }
            }
        });
        // The triggers go straight into automatic rewind or fast-forward. Passing false skips the
        // overlay-and-picker check in canStartTrickPlay(), so a click works even while those are
        // showing.
        trickPlayTriggerRewind.setOnClickListener(view -> trickPlayRewind(false));
        trickPlayTriggerFastForward.setOnClickListener(view -> trickPlayFastForward(false));

        trickPlayProgress = v.findViewById(R.id.trick_play_progress);
        // The time bar is kept out of D-pad focus, so key navigation moves between the frame slots
        // and the buttons. Scrubbing reaches the bar through the listener below.
        trickPlayProgress.setFocusable(false);
        trickPlayProgress.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                // A manual scrub overrides automatic seeking, so the tick runnable does not move
                // the selection away from where the user is dragging.
                if (trickPlayHelper.isAutomatic()) {
                    stopAutomaticSeeking();
                }
            }

            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
                // Maps the scrub time to a thumbnail index. A negative index means no thumbnail
                // matches, and the selection and frames are left unchanged.
                int seekTo = trickPlayHelper.getThumbPositionForTime(position);
                if (seekTo >= 0) {
                    trickPlayHelper.setCurrentPosition(seekTo);
                    renderTrickPlay();
                }
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                int seekTo = trickPlayHelper.getThumbPositionForTime(position);
                if (seekTo >= 0) {
                    trickPlayHelper.setCurrentPosition(seekTo);
                    renderTrickPlay();
                }
            }
        });

        trickPlayContainer = v.findViewById(R.id.trick_play_container);
        trickPlayLoading = v.findViewById(R.id.trick_play_loading);
        trickPlayPlay = v.findViewById(R.id.trick_play_play);
        trickPlayRewind = v.findViewById(R.id.trick_play_rewind);
        trickPlayFastForward = v.findViewById(R.id.trick_play_fast_forward);
        trickPlaySpeed = v.findViewById(R.id.trick_play_speed);
        trickPlayPosition = v.findViewById(R.id.trick_play_position);
        // Play leaves trick play, seeks the player to the selected thumbnail and resumes playback.
        // Rewind and fast-forward each step their automatic seek speed.
        trickPlayPlay.setOnClickListener(view -> stopTrickPlay(true));
        trickPlayRewind.setOnClickListener(view -> rewindAutomatic());
        trickPlayFastForward.setOnClickListener(view -> fastForwardAutomatic());

        trickPlayFrameController1 = v.findViewById(R.id.trick_play_controller_1);
        trickPlayFrameController2 = v.findViewById(R.id.trick_play_controller_2);
        trickPlayFrameController3 = v.findViewById(R.id.trick_play_controller_3);
        trickPlayFrameController4 = v.findViewById(R.id.trick_play_controller_4);
        trickPlayFrameController5 = v.findViewById(R.id.trick_play_controller_5);
        trickPlayFrame1 = v.findViewById(R.id.trick_play_frame_1);
        trickPlayFrame2 = v.findViewById(R.id.trick_play_frame_2);
        trickPlayFrame3 = v.findViewById(R.id.trick_play_frame_3);
        trickPlayFrame4 = v.findViewById(R.id.trick_play_frame_4);
        trickPlayFrame5 = v.findViewById(R.id.trick_play_frame_5);
        // The centre slot holds the selected thumbnail. While automatic seeking runs, a click
        // pauses it. A click with no automatic seek running commits the seek and resumes playback.
        trickPlayFrameController3.setOnClickListener(view -> {
            if (trickPlayHelper.isAutomatic()) {
                stopAutomaticSeeking();
            } else {
                stopTrickPlay(true);
            }
        });
        // D-pad on the centre slot: left and right step one thumbnail manually, cancelling any
        // automatic seek first; down moves focus to play; centre or enter acts like a click. Only
        // key-down events are handled, so each press acts once. Key-up events and other keys
        // return false and fall through.
        trickPlayFrameController3.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (trickPlayHelper.isAutomatic()) {
                        stopAutomaticSeeking();
                    }
                    trickPlayHelper.fastForward();
                    renderTrickPlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    trickPlayPlay.requestFocus();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (trickPlayHelper.isAutomatic()) {
                        stopAutomaticSeeking();
                    } else {
                        stopTrickPlay(true);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (trickPlayHelper.isAutomatic()) {
                        stopAutomaticSeeking();
                    }
                    trickPlayHelper.rewind();
                    renderTrickPlay();
                    return true;
            }
            return false;
        });

        return v;
    }

    /**
     * Casts every child to CheckedTextView. This holds because the picker's open handler adds only
     * such rows to this container.
     */
    private void uncheckAllSubtitles() {
        int count = pickSubtitlesContainer.getChildCount();

        for (int i = 0; i < count; i++) {
            ((CheckedTextView) pickSubtitlesContainer.getChildAt(i)).setChecked(false);
        }
    }

    /**
     * Binds the overlay and panel views and installs gesture handling on the player area. Gestures
     * here are handled only by the swipe listener, not by clicks.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mChannelInfo = view.findViewById(R.id.channel_info);
        mChannelNumber = view.findViewById(R.id.channel_number);
        mChannelName = view.findViewById(R.id.channel_name);
        mEventName = view.findViewById(R.id.event_name);
        mEventDescription = view.findViewById(R.id.event_description);
        mEventProgress = view.findViewById(R.id.event_progress);
        mEventStart = view.findViewById(R.id.event_start);
        mEventEnd = view.findViewById(R.id.event_end);
        mEventTimeline = view.findViewById(R.id.event_timeline);
        mBuyThisMusic = view.findViewById(R.id.buy_this_music);
        mOmniverse = view.findViewById(R.id.omniverse_notice);

        mSubscrRequired = view.findViewById(R.id.subscription_required);
        mSubscrRequiredTitle = view.findViewById(R.id.subscription_required_title);
        mSubscrRequiredLine1 = view.findViewById(R.id.subscription_required_line_1);
        mSubscrRequiredLine2 = view.findViewById(R.id.subscription_required_line_2);
        mSubscrRequiredActions = view.findViewById(R.id.subscription_required_actions);
        mSubscrRequiredActionLogin = view.findViewById(R.id.subscription_required_actions_login);
        mSubscrRequiredActionRegister = view.findViewById(R.id.subscription_required_actions_register);
        mSubscrRequiredActionPurchase = view.findViewById(R.id.subscription_required_actions_purchase);

        RelativeLayout channelPlayerContainer = view.findViewById(R.id.channel_player_container);

        // Every gesture is ignored while trick play is started, so a swipe cannot change the
        // channel under the seeker. Swipe up opens the guide, swipe right plays the previous
        // channel, swipe left plays the next one, and a single tap shows the overlay. The first
        // three also reset the playback analytics launch on the activity.
        channelPlayerContainer.setOnTouchListener(new OnSwipeTouchListener(mChannelActivity) {
            @Override
            public boolean onSwipeTop() {
                if (trickPlayHelper != null && trickPlayHelper.isStarted()) {
                    return false;
                }

                mOnChannelGuideRequestedListener.onChannelGuideRequested();

                mChannelActivity.resetLaunchPlaybackAnalytics();

                return true;
            }

            @Override
            public boolean onSwipeRight() {
                if (trickPlayHelper != null && trickPlayHelper.isStarted()) {
                    return false;
                }

                // Channels flagged isTvEverywhere() or isSling() are handed to the Utils launchers
                // instead of being played here. Any other channel is recorded in History, made
                // current in the provider and then played through changeChannel(), which reads the
                // new current channel.
                Channel ch = mChannelProvider.previous();

                if (ch.isTvEverywhere()) {
                    Utils.launchTvEverywhereChannel(mChannelActivity, ch);
                } else if (ch.isSling()) {
                    Utils.launchSlingChannel(mChannelActivity, ch);
                } else {
                    History.getInstance(mChannelActivity).setHistoryChannelId(ch.getId());
                    mChannelProvider.setCurrent(ch);
                    changeChannel();
                }

                mChannelActivity.resetLaunchPlaybackAnalytics();

                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                if (trickPlayHelper != null && trickPlayHelper.isStarted()) {
                    return false;
                }

                Channel ch = mChannelProvider.next();

                if (ch.isTvEverywhere()) {
                    Utils.launchTvEverywhereChannel(mChannelActivity, ch);
                } else if (ch.isSling()) {
                    Utils.launchSlingChannel(mChannelActivity, ch);
                } else {
                    History.getInstance(mChannelActivity).setHistoryChannelId(ch.getId());
                    mChannelProvider.setCurrent(ch);
                    changeChannel();
                }

                mChannelActivity.resetLaunchPlaybackAnalytics();

                return true;
            }

            @Override
            public void onSingleTapConfirmed() {
                if (trickPlayHelper != null && trickPlayHelper.isStarted()) {
                    return;
                }

                showChannelInfo();

                mChannelActivity.tryLaunchPlaybackAnalytics();
            }
        });

        // Opens the current radio song's purchase link in a browser. It does nothing for non-radio
        // channels, when there is no current event, or when the link is null or empty.
        mBuyThisMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Channel channel = mChannelProvider.getCurrent();
                if (channel.isRadio()) {

                    Event event = channel.getCurrentEvent();
                    if (event != null) {

                        String purchaseUrl = event.getPurchaseUrl();
                        if (purchaseUrl != null && !purchaseUrl.isEmpty()) {

                            String url = purchaseUrl;

                            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                url = "http://" + url;
                            }

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    }
                }
            }
        });
    }


    /**
     * {@inheritDoc}
     */
    public void onResume() {
        super.onResume();

        // The receiver is registered only when the current channel is radio. onPause() always
        // unregisters it, as the current channel may have changed since.
        if (mChannelProvider.getCurrent().isRadio()) {
            // Once the radio song changes we should update the content at the Player screen
            LocalBroadcastManager.getInstance(mChannelActivity).registerReceiver(mRadioSongChanged, new IntentFilter(RadioSongUpdaterService.ACTION_RADIO_SONG_CHANGED));
        }

        // Hidden on resume; onLoadFinished() shows it again only when the current song carries a
        // purchase URL.
        mBuyThisMusic.setVisibility(View.GONE);

        History.getInstance(mChannelActivity).setHistoryChannelPlayer();
    }


    /**
     * {@inheritDoc}
     */
    public void onPause() {
        super.onPause();

        // Unregistering a receiver that is not registered does nothing.
        LocalBroadcastManager.getInstance(mChannelActivity).unregisterReceiver(mRadioSongChanged);
    }


    /**
     * {@inheritDoc}
     */
    public void onStop() {
        super.onStop();

        // Cancels the pending overlay hide so its TimerTask does not post to the activity while
        // the fragment is stopped. onResume() does not restart it; the next showChannelInfo() call
        // does.
        cancelChannelInfoTimer();
    }

    public void onDetach() {
        super.onDetach();
        // Removes the consumer added in onCreateView(). The manager is a singleton, so it outlives
        // this fragment and would otherwise keep delivering callbacks to it.
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
        }
    }

    /**
     * Receive events from radio player when a new songs starts playing & update the interface accordingly.
     */
    private BroadcastReceiver mRadioSongChanged = new BroadcastReceiver() {
        // Restarts the song loader only for a broadcast whose channel id matches the current
        // channel. A missing extra defaults to 0 and is ignored, as is any broadcast that arrives
        // while the activity is finishing or destroyed.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (mChannelActivity != null && !mChannelActivity.isDestroyed() && !mChannelActivity.isFinishing()) {
                int channelId = intent.getIntExtra(RadioSongUpdaterService.EXTRA_CHANNEL_ID, 0);

                Channel channelCurrent = mChannelProvider.getCurrent();
                if (channelCurrent == null) {
                    return;
                }

                if (channelId > 0 && channelId == channelCurrent.getId()) {
                    Log.d(TAG, "restarting loader due to Push Notification broadcast");

                    // Restart the loader to fetch the new song details
                    getLoaderManager().restartLoader(0, null, ChannelFullscreenFragment.this);
                } else {
                    Log.d(TAG, "ignoring Push Notification broadcast because it's for a different channel");
                }
            }
        }
    };

    /**
     * Changes the channel playing within the player instance.
     */
    public void changeChannel() {
        // Hidden until the new channel finishes loading. doShowChannelInfo() then decides again
        // through updateSubtitleButton().
        pickSubtitlesButton.setVisibility(View.GONE);

        super.changeChannel(new ChannelActivity.OnLoadCompleteListener() {
            @Override
            public void onLoaded() {
                // Passing false renders with whatever event data the channel already has, rather
                // than requesting the current event from the backend on every zap.
                showChannelInfo(false);

                // mCastManager can be null if an error occurred during initialization, e.g. Google Play services need to be updated
                if (mCastManager != null && mChannelProvider.getSize() > 0) {
                    // The route button needs an available route, no active error and a current
                    // channel that is not membership-only.
                    mMediaRouteButton.setVisibility((mCastManager.isAnyRouteAvailable() && !mHasError &&
                            !mChannelProvider.getCurrent().isRequiredMembership())
                            ? View.VISIBLE : View.GONE);

                    // With a session already connected, the new channel is cast unless the
                    // receiver is already playing the same thing. A match needs equal stream
                    // types, equal metadata media types and equal nonzero channel_id values in
                    // both custom data objects. For example, remote 12 against local 12 with
                    // matching types skips the launch. A remote without custom data yields 0 and
                    // so always relaunches.
                    if (mCastManager.isConnected()) {
                        try {
                            if (mCastManager.isRemoteMediaLoaded()) {
                                mMediaInfo = Utils.getChannelMediaInfo(mChannelProvider.getCurrent());
                                if (mMediaInfo != null) {
                                    MediaInfo remoteMediaInfo = mCastManager.getRemoteMediaInformation();
                                    if (remoteMediaInfo == null) {
                                        Log.i(TAG, "starting cast - connected, but getRemoteMediaInformation() returned null");

                                        launchCast();
                                    } else {
                                        int remoteChannelId;
                                        int mediaChannelId;

                                        try {
                                            JSONObject remoteCustomData = remoteMediaInfo.getCustomData();

                                            // A missing channel_id key throws JSONException, which
                                            // is handled like missing custom data and gives 0.
                                            remoteChannelId = remoteCustomData != null ? remoteCustomData.getInt("channel_id") : 0;
                                        } catch (JSONException ignored) {
                                            remoteChannelId = 0;
                                        }

                                        try {
                                            JSONObject mediaCustomData = mMediaInfo.getCustomData();

                                            mediaChannelId = mediaCustomData != null ? mediaCustomData.getInt("channel_id") : 0;
                                        } catch (JSONException ignored) {
                                            mediaChannelId = 0;
                                        }

                                        // Start casting unless the same channel is already loaded on the remote player
                                        if (remoteMediaInfo.getStreamType() != mMediaInfo.getStreamType() ||
                                                remoteMediaInfo.getMetadata().getMediaType() != mMediaInfo.getMetadata().getMediaType() ||
                                                remoteChannelId == 0 || remoteChannelId != mediaChannelId) {
                                            Log.i(TAG, "starting cast - connected, but remote media is different than current media");

                                            launchCast();
                                        } else {
                                            Log.i(TAG, "not starting cast - current media is already loaded on the remote player");
                                        }
                                    }
                                }
                            } else {
                                Log.i(TAG, "starting cast - connected, but no remote media is loaded");

                                launchCast();
                            }
                        } catch (TransientNetworkDisconnectionException e) {
                            Log.e(TAG, "TransientNetworkDisconnectionException thrown when trying to get remote media information", e);
                        } catch (NoConnectionException e) {
                            Log.e(TAG, "NoConnectionException thrown when trying to get remote media information", e);
                        }
                    }
                }

                // The trick-play triggers start hidden on every channel change and appear only for
                // live-DVR channels. They show at once when the player is already ready; otherwise
                // they wait for a later state change that reports ready with play-when-ready set.
                trickPlayTriggerRewind.setVisibility(View.GONE);
                trickPlayTriggerFastForward.setVisibility(View.GONE);

                Channel channel = mChannelProvider.getCurrent();
                if (channel.hasLiveDvr()) {
                    SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();
                    if (player != null) {
                        if (player.getPlaybackState() == Player.STATE_READY) {
                            trickPlayTriggerRewind.setVisibility(View.VISIBLE);
                            trickPlayTriggerFastForward.setVisibility(View.VISIBLE);
                        }

                        // The timeline callback refreshes the behind-live label while the seeker
                        // is open, because a live window keeps moving as new media arrives.
                        player.addListener(new Player.EventListener() {
                            @Override
                            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
                                if (trickPlayHelper != null && trickPlayHelper.isInitialised() && trickPlayHelper.isStarted()) {
                                    updateTrickPlayTimeline();
                                }
                            }

                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                // The triggers appear only when the player is ready and set to
                                // play. A paused ready state leaves them hidden. The listener stays
                                // on the player after zapping, so the channel is checked again.
                                if (playWhenReady && playbackState == Player.STATE_READY && mChannelProvider.getCurrent().hasLiveDvr()) {
                                    trickPlayTriggerRewind.setVisibility(View.VISIBLE);
                                    trickPlayTriggerFastForward.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } else {
                        // Without a player instance the triggers are shown right away.
                        // canStartTrickPlay() still refuses to start until a player exists and is
                        // ready.
                        trickPlayTriggerRewind.setVisibility(View.VISIBLE);
                        trickPlayTriggerFastForward.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The "Buy this music" button stays hidden until onLoadFinished() finds a purchase URL for the current song
        mBuyThisMusic.setVisibility(View.GONE);
    }


    /**
     * Hides the elements within the player instance that notify of anything besides your channel.
     */
    protected void hideErrorLayoutElements() {
        // Calls the base first, then clears mHasError and hides every part of the subscription
        // panel. This leaves the panel blank for showSubscriptionErrorScreen() or
        // showRequiredMembershipScreen() to reveal only their own parts.
        super.hideErrorLayoutElements();

        mHasError = false;

        mSubscrRequired.setVisibility(View.GONE);
        mSubscrRequiredTitle.setVisibility(View.GONE);
        mSubscrRequiredLine1.setVisibility(View.GONE);
        mSubscrRequiredLine2.setVisibility(View.GONE);
        mSubscrRequiredActions.setVisibility(View.GONE);
        mSubscrRequiredActionLogin.setVisibility(View.GONE);
        mSubscrRequiredActionRegister.setVisibility(View.GONE);
        mSubscrRequiredActionPurchase.setVisibility(View.GONE);
    }

    /**
     * Shows the error screen.
     * @param msg The error message to show.
     */
    protected void showErrorScreen(String msg) {
        // Any error tears down casting by hiding the route button and disconnecting the session.
        // It then sets mHasError and forces the overlay to show, loading the current event if it
        // is missing. Because mHasError is set first, setupChannelInfoTimer() schedules nothing
        // and the overlay stays up.
        super.showErrorScreen(msg);

        if (mMediaRouteButton != null) {
            mMediaRouteButton.setVisibility(View.GONE);
        }

        if (mCastManager != null) {
            mCastManager.disconnect();
        }

        mHasError = true;

        showChannelInfo(true);
    }


    /**
     * Shows the subcription required error screen.
     * @param title The custom title or subscription error message.
     * @param purchaseId Purchase options are offered only when this is greater than 0.
     * @param previewImg The preview passed on to playPreviewStream().
     */
    protected void showSubscriptionErrorScreen(String title, int purchaseId, String previewImg) {
        // The call order matters. showErrorScreen() disconnects cast and shows the overlay, then
        // hideErrorLayoutElements() blanks the panel but also clears mHasError. That is why
        // mHasError is set again right after both calls.
        if (isPickSubstitlesOpen()) {
            closePickSubstitles();
        }

        // Show the base error screen first
        showErrorScreen(title);

        // Reset the error layout elements before showing the subscription ones
        hideErrorLayoutElements();

        mHasError = true;

        Api api = Api.getInstance(mChannelActivity);

        mSubscrRequiredTitle.setText(title);

        // User is already logged in, they just need to purchase the channel, otherwise provide login/register options too
        if (api.isLoggedIn()) {
            // Logged-in users get one line containing an HTML link to the offers page, built from
            // the site address plus /offers. Guests instead get login and register lines and
            // buttons, with focus starting on login.
            String notice = getString(R.string.visit_purchase_package);
            String url = "https://www.streaming-portal.example".replace("http://", "");

            mSubscrRequiredLine1.setText(Html.fromHtml(String.format(notice, url + "/offers")));
            mSubscrRequiredLine1.setVisibility(View.VISIBLE);
        } else {
            String notice = getString(R.string.subscription_required_guest_login);
            mSubscrRequiredLine1.setText(String.format(notice, getString(R.string.app_name)));
            mSubscrRequiredLine1.setVisibility(View.VISIBLE);

            notice = getString(R.string.subscription_required_guest_register);
            mSubscrRequiredLine2.setText(String.format(notice, getString(R.string.app_name)));
            mSubscrRequiredLine2.setVisibility(View.VISIBLE);

            mSubscrRequiredActionLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent gotoIntent = new Intent(mChannelActivity, LoginActivity.class);
                    startActivity(gotoIntent);
                }
            });
            mSubscrRequiredActionLogin.setVisibility(View.VISIBLE);
            mSubscrRequiredActionLogin.requestFocus();

            mSubscrRequiredActionRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent gotoIntent = new Intent(mChannelActivity, RegisterActivity.class);
                    startActivity(gotoIntent);
                }
            });
            mSubscrRequiredActionRegister.setVisibility(View.VISIBLE);
        }

        // Offer to purchase the channel?
        if (purchaseId > 0) {
            // When purchase is offered, this button takes focus last, so it wins over the login
            // button for guests. It passes the current channel's id and name to the package
            // chooser.
            mSubscrRequiredActionPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent gotoIntent = new Intent(mChannelActivity, ChoosePackageActivity.class);

                    Channel channel = mChannelProvider.getCurrent();

                    gotoIntent.putExtra("selected_channel_id", channel.getId());
                    gotoIntent.putExtra("selected_channel_name", channel.getName());

                    startActivity(gotoIntent);
                }
            });
            mSubscrRequiredActionPurchase.setVisibility(View.VISIBLE);
            mSubscrRequiredActionPurchase.requestFocus();
        }

        // Show all these new elements to the user
        mSubscrRequiredActions.setVisibility(View.VISIBLE);
        mSubscrRequiredTitle.setVisibility(View.VISIBLE);
        mSubscrRequired.setVisibility(View.VISIBLE);

        // Runs after the panel is made visible and passes on the preview given by the caller.
        playPreviewStream(previewImg);
    }

    /**
     * Unlike the subscription screen, this hides the overlay and leaves casting and the base error
     * screen untouched. It always offers login and register, and it hides the purchase button.
     */
    @Override
    protected void showRequiredMembershipScreen(String pageTitle, String message) {
        if (isPickSubstitlesOpen()) {
            closePickSubstitles();
        }

        hideChannelInfo();
        mHasError = true;

        mSubscrRequiredTitle.setText(pageTitle);
        mSubscrRequiredTitle.setVisibility(View.VISIBLE);

        mSubscrRequiredLine1.setText(message);
        mSubscrRequiredLine1.setVisibility(View.VISIBLE);
        mSubscrRequiredLine2.setVisibility(View.GONE);

        mSubscrRequiredActionLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent gotoIntent = new Intent(mChannelActivity, LoginActivity.class);
                startActivity(gotoIntent);
            }
        });
        mSubscrRequiredActionLogin.setVisibility(View.VISIBLE);
        mSubscrRequiredActionLogin.requestFocus();

        mSubscrRequiredActionRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent gotoIntent = new Intent(mChannelActivity, RegisterActivity.class);
                startActivity(gotoIntent);
            }
        });
        mSubscrRequiredActionRegister.setVisibility(View.VISIBLE);

        mSubscrRequiredActionPurchase.setVisibility(View.GONE);

        mSubscrRequiredActions.setVisibility(View.VISIBLE);
        mSubscrRequired.setVisibility(View.VISIBLE);
    }


    /**
     * Loads the stream details of the current channel and starts casting it.
     */
    private void launchCast() {
        // Fetches fresh stream details for the current channel, then opens the cast controller at
        // position 0 with autoplay on. Radio reads the stream field of the radio endpoint. TV
        // tries sources.multicast and falls back to sources.hls when that lookup throws. A non-200
        // status, malformed JSON or a network error is only logged, and nothing is cast.
        Channel ch = mChannelProvider.getCurrent();
        if (ch == null) {
            return;
        }

        // Works on a copy made by the Channel copy constructor, and the cast URL is set on that
        // copy. The method returns early when there is no current channel.
        final Channel channel = new Channel(ch);
        final Api api = Api.getInstance(mChannelActivity);

        if (channel.isRadio()) {
            api.getRadioChannel(channel.getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int statusCode = response.getInt("status");

                        if (statusCode == 200) {
                            JSONObject radio = response.getJSONObject("radio");

                            try {
                                String url = radio.getString("stream");

                                channel.setUrl(url);

                                mMediaInfo = Utils.getChannelMediaInfo(channel);
                                if (mMediaInfo != null) {
                                    mCastManager.startVideoCastControllerActivity(activity, mMediaInfo, 0, true);
                                }
                            } catch (JSONException ex) {
                                Log.e(TAG, "Failed to load radio channel details from API: " + ex.toString());
                            }
                        } else {
                            Log.e(TAG, "Failed to load radio channel details from API: received HTTP response code " + String.valueOf(statusCode));
                        }
                    } catch (JSONException ex) {
                        Log.e(TAG, "Failed to load radio channel details from API: " + ex.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Network error: " + error.toString());
                }
            });
        } else {
            api.getChannel(channel.getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int statusCode = response.getInt("status");

                        // The status is read from the JSON body rather than from the transport.
                        // Any value other than 200 is logged and nothing is cast.
                        if (statusCode == 200) {
                            JSONObject channelDetails = response.getJSONObject("channel");

                            try {
                                // getJSONObject() or getString() throws when sources or the
                                // multicast key is absent, which sends control to the HLS attempt
                                // below.
                                String url = channelDetails.getJSONObject("sources").getString("multicast");

                                channel.setUrl(url);

                                mMediaInfo = Utils.getChannelMediaInfo(channel);
                                if (mMediaInfo != null) {
                                    mCastManager.startVideoCastControllerActivity(activity, mMediaInfo, 0, true);
                                }
                            } catch (JSONException ex) {
                                // Try loading HLS if multicast fails
                                try {
                                    String url = channelDetails.getJSONObject("sources").getString("hls");

                                    channel.setUrl(url);

                                    mMediaInfo = Utils.getChannelMediaInfo(channel);
                                    if (mMediaInfo != null) {
                                        mCastManager.startVideoCastControllerActivity(activity, mMediaInfo, 0, true);
                                    }
                                } catch (JSONException ex1) {
                                    Log.e(TAG, "Failed to load channel details from API: " + ex1.toString());
                                }
                            }
                        } else {
                            Log.e(TAG, "Failed to load channel details from API: received HTTP response code " + String.valueOf(statusCode));
                        }
                    } catch (JSONException ex) {
                        Log.e(TAG, "Failed to load channel details from API: " + ex.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Network error: " + error.toString());
                }
            });
        }
    }

    /**
     * Shows the current event details; if there is no current event it loads the current event data
     * from the backend first.
     */
    public void showChannelInfo(boolean reloadIfMissing) {
        // Radio renders at once, because its song comes from the loader that renderChannelInfo()
        // restarts. For TV, a current event renders at once. Otherwise, with reloadIfMissing, the
        // event is fetched and rendering happens in the callback; without it, the no-information
        // placeholder is rendered.
        Channel channelCurrent = mChannelProvider.getCurrent();

        if (channelCurrent.isRadio()) {
            doShowChannelInfo();
        } else {
            Event event = channelCurrent.getCurrentEvent();

            if (event != null && event.isCurrent()) {
                doShowChannelInfo();
            } else if (reloadIfMissing) {
                Log.e(TAG, "Calling loadCurrentEvent from ChannelFullscreenFragment");

                // Load the current event details from the backend
                Api api = Api.getInstance(mChannelActivity);
                api.loadCurrentEvent(channelCurrent, new OnCurrentEventListener() {
                    @Override
                    public void onCurrentEvent(Channel channel) {
                        doShowChannelInfo();
                    }
                });
            } else {
                doShowChannelInfo();
            }
        }
    }

    /**
     * Shows the current event details.
     */
    public void showChannelInfo() {
        // Default entry point for taps and the picker: it fetches the current event from the
        // backend when none is known.
        showChannelInfo(true);
    }

    /**
     * Shows the current event details.
     */
    private void doShowChannelInfo() {
        // Each call cancels any pending hide first. Repeated calls while zapping therefore push
        // the hide back to 5 seconds after the latest call.
        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
            return;
        }

        cancelChannelInfoTimer();

        // A one-shot Timer hides the requested-channel number after 300 ms. Timer runs its task on
        // a background thread, so the hide is posted to the UI thread. The task cancels its own
        // timer so the thread can end.
        final Timer timer = new Timer();
        final TimerTask hideRequestedChannelTask = new TimerTask() {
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
        };

        // Hide the requested channel number after 300ms
        timer.schedule(hideRequestedChannelTask, 300);

        // The null check comes after the scheduling above, so the requested number is hidden even
        // when there is no current channel.
        Channel ch = mChannelProvider.getCurrent();
        if (ch == null) {
            return;
        }

        // Channel name & number
        mChannelNumber.setText(ch.getFormattedNumber());
        mChannelName.setText(ch.getName());

        // Event details
        renderChannelInfo();

        // Show the channel info overlay for some seconds
        mChannelInfo.setVisibility(View.VISIBLE);

        // Take care of hiding the channel info overlay after a few seconds, refreshing this timer while the overlay is visible during zapping
        setupChannelInfoTimer();

        // An active error keeps the subtitle button hidden. Otherwise updateSubtitleButton()
        // decides based on the available text tracks.
        if (!mHasError) {
            updateSubtitleButton();
        } else {
            pickSubtitlesButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows/hides subtitles button depending on whether the text tracks helper has subtitles
     */
    protected void updateSubtitleButton() {
        // A white icon means a track is on and a grey icon means off. While the picker is closed,
        // the button takes focus, which makes it the D-pad starting point each time the overlay
        // appears.
        TextTracksHelper textTracksHelper = mSimpleExoPlayerControl.getTextTracksHelper();

        if (textTracksHelper.hasTextTracks()) {
            if (textTracksHelper.textTracksEnabled()) {
                pickSubtitlesButton.setImageResource(R.drawable.ic_closed_caption_white_24dp);
            } else {
                pickSubtitlesButton.setImageResource(R.drawable.ic_closed_caption_grey);
            }

            pickSubtitlesButton.setVisibility(View.VISIBLE);

            if (pickSubtitles.getVisibility() == View.GONE) {
                pickSubtitlesButton.requestFocus();
            }
        } else {
            pickSubtitlesButton.setImageResource(R.drawable.ic_closed_caption_grey);
            pickSubtitlesButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the channel info overlay.
     */
    private void hideChannelInfo() {
        mChannelInfo.setVisibility(View.GONE);
    }

    /**
     * Displays channel program guide info.
     */
    private void renderChannelInfo() {
        // For radio, this hides the timeline and progress and restarts loader 0; onLoadFinished()
        // later fills in the name, description and artwork. For TV, it fills the overlay from the
        // current event or falls back to renderUnknownChannelInfo(). Both paths then apply the
        // notice rule for channels flagged isOmniverse().
        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
            return;
        }

        Channel ch = mChannelProvider.getCurrent();
        if (ch == null) {
            return;
        }

        DisplayMetrics displayMetrics = mChannelActivity.getResources().getDisplayMetrics();
        float screenHeight = displayMetrics.heightPixels / displayMetrics.density;

        if (ch.isRadio()) {
            // Reload the current song details
            if (ch.isRadio()) {
                getLoaderManager().restartLoader(0, null, this);
            }

            mEventTimeline.setVisibility(View.GONE);
            mEventProgress.setVisibility(View.GONE);
        } else {
            mEventTimeline.setVisibility(View.VISIBLE);
            mEventProgress.setVisibility(View.VISIBLE);

            Event event = ch.getCurrentEvent();
            if (event != null && event.isCurrent()) {
                // Uses the device's 12- or 24-hour time setting for the start and end labels.
                DateFormat df = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());

                mEventName.setText(event.getName());

                String desc = event.getDescription();
                if (desc != null && !desc.isEmpty()) {
                    mEventDescription.setText(event.getDescription());
                    // On screens under 540 dp high, the description stays hidden while the picker
                    // is open or an error is shown, to leave room for those panels.
                    if (screenHeight < 540 && (isPickSubstitlesOpen() || mHasError)) {
                        mEventDescription.setVisibility(View.GONE);
                    } else {
                        mEventDescription.setVisibility(View.VISIBLE);
                    }
                } else {
                    mEventDescription.setVisibility(View.GONE);
                }

                Date now = new Date();
                // Event start and duration are in seconds and are scaled to milliseconds; the end
                // is start plus duration.
                Date start = new Date(event.getStart() * 1000L);
                Date end = new Date((event.getStart() + event.getDuration()) * 1000L);

                mEventStart.setText(df.format(start.getTime()));
                mEventEnd.setText(df.format(end.getTime()));

                // Percentage of the event already elapsed. With a start of 1000 s, a duration of
                // 3600 s and now at 1900 s, 100 × 900000 / 3600000 gives 25.
                mEventProgress.setProgress((int) Math.floor((100 * (now.getTime() - start.getTime())) / (end.getTime() - start.getTime())));
            } else {
                // No current event or the current event has ended
                renderUnknownChannelInfo();
            }
        }

        // The notice follows the same short-screen rule as the description.
        if (ch.isOmniverse()) {
            if (screenHeight < 540 && (isPickSubstitlesOpen() || mHasError)) {
                mOmniverse.setVisibility(View.GONE);
            } else {
                showOmniverseNotice();
            }
        } else {
            mOmniverse.setVisibility(View.GONE);
        }
    }

    /**
     * Placeholder for when no current event is known: the no-information text, 00:00 for both
     * times and an empty progress bar. The timeline stays visible so the layout does not shift.
     */
    private void renderUnknownChannelInfo() {
        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
            return;
        }

        mEventName.setText(getResources().getString(R.string.no_information_available));
        mEventDescription.setVisibility(View.GONE);
        mEventTimeline.setVisibility(View.VISIBLE);
        mEventStart.setText("00:00");
        mEventEnd.setText("00:00");
        mEventProgress.setProgress(0);
    }

    /**
     * Cancelling and nulling together let callers treat a non-null mChannelInfoTimer as a hide in
     * progress. Calling this with no timer does nothing.
     */
    private void cancelChannelInfoTimer() {
        if (mChannelInfoTimer != null) {
            mChannelInfoTimer.cancel();
            mChannelInfoTimer = null;
        }
    }

    /**
     * Sets up the timer that hides the channel info overlay.
     */
    private void setupChannelInfoTimer() {
        // Schedules a single check 5000 ms later. Nothing is scheduled for radio or during an
        // error, so the overlay stays. It overwrites the field, so callers cancel any previous
        // timer first, as doShowChannelInfo() and the focus listeners do.
        Channel ch = mChannelProvider.getCurrent();
        if (ch == null) {
            return;
        }

        // The overlay stays visible for radios and while an error is shown
        if (!ch.isRadio() && !mHasError) {
            mChannelInfoTimer = new Timer();
            mChannelInfoTimer.schedule(new TimerTask() {
                public void run() {
                    mChannelActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Keep the overlay while the subtitle picker is open
                            if (pickSubtitles.getVisibility() == View.VISIBLE) {
                                // Showing again restarts the cycle, so the overlay is refreshed
                                // every 5 seconds for as long as the picker stays open.
                                showChannelInfo();
                            } else {
                                hideChannelInfo();
                            }
                        }
                    });
                }
            }, 5000); // 5 sec.
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The column order matters, because onLoadFinished() reads by index: 0 id, 1 name, 2 img,
        // 3 purchase_url, 4 description.
        String[] projection = {"id",
                "name",
                "img",
                "purchase_url",
                "description"};

        Channel channelCurrent = mChannelProvider.getCurrent();
        // The row id is the channel id offset by 100000000. For example, channel 42 queries row
        // 100000042 of the events URI.
        int id_channel_event = channelCurrent.getId() + 100000000;

        return new CursorLoader(mChannelActivity,
                ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, id_channel_event),
                projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Channel channel = mChannelProvider.getCurrent();
        String image_url;

        data.moveToFirst();

        // Makes the artwork view visible before either branch loads an image into it.
        mRadioPlayer.setVisibility(View.VISIBLE);

        if (data.getCount() > 0) {
            String eventName = data.getString(1);

            mEventName.setText(eventName);

            String eventDescription = data.getString(4);
            if (eventDescription != null && !eventDescription.isEmpty()) {
                mEventDescription.setText(eventDescription);
                mEventDescription.setVisibility(View.VISIBLE);
            } else {
                mEventDescription.setVisibility(View.GONE);
            }

            image_url = data.getString(2);
            if (image_url == null || image_url.isEmpty()) {
                image_url = channel.getImageUrl();
            }

            Glide.with(mChannelActivity)
                    .load(image_url)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            mRadioPlayer.setImageDrawable(resource);
                        }
                    });

            int id_event = data.getInt(0);
            // Reuses the channel's existing event object when there is one; in that case only its
            // image, times and purchase link are replaced.
            Event ev = channel.getCurrentEvent();
            if (ev == null) {
                ev = new Event(id_event, eventName);
            }

            ev.setImageUrl(image_url);
            // The stored song gets a start from Utils.getMinFromTs() and a fixed span of 2 × 60 ×
            // 60 = 7200 seconds, instead of times read from the cursor.
            ev.setStart(Utils.getMinFromTs());
            ev.setDuration(2 * 60 * 60);

            String purchaseUrl = data.getString(3);
            ev.setPurchaseUrl(purchaseUrl);

            if (purchaseUrl == null || purchaseUrl.isEmpty()) {
                mBuyThisMusic.setVisibility(View.GONE);
            } else {
                mBuyThisMusic.setVisibility(View.VISIBLE);
                // When a link exists, focus moves to the purchase button so the remote can act on
                // it directly.
                mBuyThisMusic.requestFocus();
            }

            channel.setCurrentEvent(ev);
        } else {
            // No song details: fall back to the genre, or let the user know that there's no information currently available.
            image_url = channel.getImageUrl();

            String genre = channel.getGenre();
            if (genre != null && !genre.isEmpty()) {
                mEventName.setText(genre);
            } else {
                mEventName.setText(getResources().getString(R.string.no_information_available));
            }

            mEventDescription.setVisibility(View.GONE);
        }

        // Loads the chosen image with Glide's disk cache turned off, so each song change fetches
        // the image from the network again.
        Glide.with(mChannelActivity)
                .load(image_url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        mRadioPlayer.setImageDrawable(resource);
                    }
                });
    }

    /**
     * No cursor is kept beyond onLoadFinished(), so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Any state other than GONE counts as open, so INVISIBLE counts as open too.
     */
    public boolean isPickSubstitlesOpen() {
        return pickSubtitles.getVisibility() != View.GONE;
    }

    /**
     * Restores what opening the picker hid on short screens: the description only if it had been
     * visible, and the notice whenever the current channel is flagged isOmniverse().
     */
    public void closePickSubstitles() {
        pickSubtitles.setVisibility(View.GONE);

        // Show up the channel description again, if the picker hid it
        if (mEventDescriptionHiddenByPicker) {
            mEventDescription.setVisibility(View.VISIBLE);
            mEventDescriptionHiddenByPicker = false;
        }

        Channel channel = mChannelProvider.getCurrent();
        if (channel != null && channel.isOmniverse()) {
            showOmniverseNotice();
        }
    }

    /**
     * Closes the subtitle picker before handling a player timeout.
     */
    protected void handlePlayerTimeout() {
        if (isPickSubstitlesOpen()) {
            closePickSubstitles();
        }

        super.handlePlayerTimeout();
    }

    /**
     * Closes the subtitle picker before handling a paused player.
     */
    protected void handlePlayerPaused() {
        if (isPickSubstitlesOpen()) {
            closePickSubstitles();
        }

        super.handlePlayerPaused();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so every automatic seek tick
     * runs on that thread.
     */
    private Handler automaticSeekHandler = new Handler();
    /**
     * One automatic seek tick. It moves one thumbnail forward when a fast-forward speed is set and
     * one back otherwise, clamps to the range 0 to size − 1, renders, and then reschedules itself.
     * Reaching an end in the direction of travel stops automatic seeking.
     */
    private Runnable automaticSeekRunnable = new Runnable() {

        @Override
        public void run() {
            int fastForwardSpeed = trickPlayHelper.getFastForwardSpeed();
            int rewindSpeed = trickPlayHelper.getRewindSpeed();
            long currentPosition = trickPlayHelper.getCurrentPosition();
            long nextPosition = (fastForwardSpeed > 0 ? (currentPosition + 1) : (currentPosition - 1));

            boolean stop = false;

            // With 10 thumbs, rewinding from 0 gives −1, which is clamped to 0 and stops.
            // Fast-forwarding from 9 gives 10, which is clamped to 9 and stops.
            if (nextPosition < 0) {
                if (rewindSpeed > 0) {
                    stop = true;
                }

                nextPosition = 0;
            } else if (nextPosition > trickPlayHelper.getThumbs().size() - 1) {
                if (fastForwardSpeed > 0) {
                    stop = true;
                }

                nextPosition = trickPlayHelper.getThumbs().size() - 1;
            }

            trickPlayHelper.setCurrentPosition(nextPosition);
            renderTrickPlay();

            if (stop) {
                // Hit the end
                stopAutomaticSeeking();
            } else {
                // The speed sets the tick interval: 1 gives 500 ms, 2 gives 250 ms, and 3 or more
                // gives 125 ms. So x3 moves eight thumbnails a second, four times as fast as x1.
                int delay = 250;
                if (fastForwardSpeed > 0) {
                    switch (fastForwardSpeed) {
                        case 1:
                            delay = 500;
                            break;
                        case 2:
                            delay = 250;
                            break;
                        default:
                            delay = 125;
                    }
                } else {
                    switch (rewindSpeed) {
                        case 1:
                            delay = 500;
                            break;
                        case 2:
                            delay = 250;
                            break;
                        default:
                            delay = 125;
                    }
                }

                automaticSeekHandler.postDelayed(this, delay);
            }
        }
    };

    /**
     * Fully transparent drawable shown in slots that fall outside the thumbnail list.
     */
    private ColorDrawable transparentImage = new ColorDrawable(0);
    /**
     * A reusable buffer and formatter for Util.getStringForTime(), so each timeline refresh avoids
     * allocating new ones.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    /**
     * Each press raises the speed one step, from 0 to 1 to 2 to 3, and the press after 3 stops.
     * Pressing it while rewinding stops instead of reversing direction. Both calls return early
     * until the helper is initialised and a player exists.
     */
    private void fastForwardAutomatic() {
        SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();

        if (!trickPlayHelper.isInitialised() || player == null) {
            return;
        }

        boolean stop = false;
        // Reads the rewind speed first to detect an active rewind; the same variable then holds
        // the forward speed.
        int fastForwardSpeed = trickPlayHelper.getRewindSpeed();

        if (fastForwardSpeed > 0) {
            stop = true;
        } else {
            fastForwardSpeed = trickPlayHelper.getFastForwardSpeed();

            if (fastForwardSpeed <= 0) {
                trickPlayHelper.setFastForwardSpeed(1);
                trickPlaySpeed.setText("x1");
            } else if (fastForwardSpeed == 1) {
                trickPlayHelper.setFastForwardSpeed(2);
                trickPlaySpeed.setText("x2");
            } else if (fastForwardSpeed == 2) {
                trickPlayHelper.setFastForwardSpeed(3);
                trickPlaySpeed.setText("x3");
            } else {
                stop = true;
            }
        }

        if (!stop) {
            trickPlaySpeed.setVisibility(View.VISIBLE);

            // Removing before posting keeps at most one tick scheduled, so raising the speed does
            // not start a second chain of ticks.
            automaticSeekHandler.removeCallbacks(automaticSeekRunnable);
            automaticSeekHandler.post(automaticSeekRunnable);
        } else {
            stopAutomaticSeeking();
        }
    }

    /**
     * Mirror of fastForwardAutomatic() for the rewind direction: each press raises the rewind
     * speed one step, and a press while fast-forwarding stops.
     */
    private void rewindAutomatic() {
        SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();

        if (!trickPlayHelper.isInitialised() || player == null) {
            return;
        }

        boolean stop = false;
        int rewindSpeed = trickPlayHelper.getFastForwardSpeed();

        if (rewindSpeed > 0) {
            stop = true;
        } else {
            rewindSpeed = trickPlayHelper.getRewindSpeed();

            if (rewindSpeed <= 0) {
                trickPlayHelper.setRewindSpeed(1);
                trickPlaySpeed.setText("x1");
            } else if (rewindSpeed == 1) {
                trickPlayHelper.setRewindSpeed(2);
                trickPlaySpeed.setText("x2");
            } else if (rewindSpeed == 2) {
                trickPlayHelper.setRewindSpeed(3);
                trickPlaySpeed.setText("x3");
            } else {
                stop = true;
            }
        }

        if (!stop) {
            trickPlaySpeed.setVisibility(View.VISIBLE);

            automaticSeekHandler.removeCallbacks(automaticSeekRunnable);
            automaticSeekHandler.post(automaticSeekRunnable);
        } else {
            stopAutomaticSeeking();
        }
    }

    /**
     * Cancels the pending tick and zeroes both speeds, so the next press of either button starts
     * again from x1.
     */
    private void stopAutomaticSeeking() {
        automaticSeekHandler.removeCallbacks(automaticSeekRunnable);
        trickPlayHelper.setFastForwardSpeed(0);
        trickPlayHelper.setRewindSpeed(0);
        trickPlaySpeed.setVisibility(View.GONE);
    }

    /**
     * Safe to call before trick play has ever run, because it checks the helper for null first.
     */
    public boolean isTrickPlayStarted() {
        return trickPlayHelper != null && trickPlayHelper.isStarted();
    }

    /**
     * Leaves trick play: halts automatic seeking, stops the helper, hides the seeker and resumes
     * playback. When close is set and thumbnails are loaded, it first seeks the player to the
     * selected position.
     */
    public void stopTrickPlay(boolean close) {
        // Returns at once when trick play is not started, so a second call has no effect.
        if (!trickPlayHelper.isStarted()) {
            return;
        }

        stopAutomaticSeeking();
        trickPlayHelper.stop();

        trickPlayContainer.setVisibility(View.GONE);

        SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();

        if (player != null) {
            if (close && trickPlayHelper.isInitialised()) {
                Timeline.Window window = new Timeline.Window();
                player.getCurrentTimeline().getWindow(player.getCurrentWindowIndex(), window);

                // The selected position is shifted by how far the live window's start has moved
                // since initTrickPlay() recorded it. It is then clamped to at least 10 s from the
                // window start and at least 5 s before its end. For example, with a 60000 ms
                // window, any result lands between 10000 and 55000.
                long seekTo = trickPlayHelper.getSeekingPosition() - (window.getPositionInFirstPeriodMs() - trickPlayHelper.getPositionInFirstPeriod());

                if (seekTo < 10000) {
                    seekTo = 10000;
                } else if (seekTo > window.getDurationMs() - 5000) {
                    seekTo = window.getDurationMs() - 5000;
                }

                player.seekTo(seekTo);
            }

            // Playback resumes whether or not a seek was made, undoing the pause applied by
            // initTrickPlay().
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Shows how far behind live the selected position is, using the same window-drift correction
     * as stopTrickPlay(). Under 30 s counts as live. With a 3600000 ms window and a corrected
     * position of 3580000, 20000 ms remain and the live label shows; at 3000000 it shows 10:00
     * behind.
     */
    private void updateTrickPlayTimeline() {
        SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();

        if (player == null) {
            trickPlayPosition.setVisibility(View.GONE);
            return;
        }

        if (trickPlayHelper == null || !trickPlayHelper.isInitialised() || !trickPlayHelper.isStarted()) {
            trickPlayPosition.setVisibility(View.GONE);
            return;
        }

        trickPlayPosition.setVisibility(View.VISIBLE);

        Timeline.Window window = new Timeline.Window();
        player.getCurrentTimeline().getWindow(player.getCurrentWindowIndex(), window);

        long positionFirstPeriod = trickPlayHelper.getSeekingPosition() - (window.getPositionInFirstPeriodMs() -
                trickPlayHelper.getPositionInFirstPeriod());
        long timeToLive = window.getDurationMs() - positionFirstPeriod;

        if (timeToLive < 30000) {
            trickPlayPosition.setText(R.string.trick_play_live);
        } else {
            CharSequence behindTime = Util.getStringForTime(formatBuilder, formatter, timeToLive);
            trickPlayPosition.setText(getString(R.string.trick_play_behind_live, behindTime));
        }
    }

    /**
     * Fills five slots centred on the current thumbnail, at offsets −2 to +2, and blanks any slot
     * outside the list. With 10 thumbs at position 0, slots 1 and 2 are blank and slots 3 to 5
     * show thumbs 0 to 2; at position 9, slots 4 and 5 are blank. It also moves the time bar and
     * refreshes the live label.
     */
    private void renderTrickPlay() {
        long currentPosition = trickPlayHelper.getCurrentPosition();
        long thumbs = trickPlayHelper.getThumbs().size();
        long seekingPosition = trickPlayHelper.getSeekingPosition();

        updateTrickPlayTimeline();

        trickPlayProgress.setPosition(seekingPosition);

        if (currentPosition - 2 >= 0 && (currentPosition - 2) < thumbs) {
            TimestampedThumb current = trickPlayHelper.getThumbs().get((int) (currentPosition - 2));
            trickPlayFrame1.setImageBitmap(current.getImage());
        } else {
            trickPlayFrame1.setImageDrawable(transparentImage);
        }

        if (currentPosition - 1 >= 0 && (currentPosition - 1) < thumbs) {
            TimestampedThumb current = trickPlayHelper.getThumbs().get((int) (currentPosition - 1));
            trickPlayFrame2.setImageBitmap(current.getImage());
        } else {
            trickPlayFrame2.setImageDrawable(transparentImage);
        }

        if (currentPosition >= 0 && (currentPosition) < thumbs) {
            TimestampedThumb current = trickPlayHelper.getThumbs().get((int) (currentPosition));
            trickPlayFrame3.setImageBitmap(current.getImage());
        } else {
            trickPlayFrame3.setImageDrawable(transparentImage);
        }

        if (currentPosition + 1 >= 0 && (currentPosition + 1) < thumbs) {
            TimestampedThumb current = trickPlayHelper.getThumbs().get((int) (currentPosition + 1));
            trickPlayFrame4.setImageBitmap(current.getImage());
        } else {
            trickPlayFrame4.setImageDrawable(transparentImage);
        }

        if (currentPosition + 2 >= 0 && (currentPosition + 2) < thumbs) {
            TimestampedThumb current = trickPlayHelper.getThumbs().get((int) (currentPosition + 2));
            trickPlayFrame5.setImageBitmap(current.getImage());
        } else {
            trickPlayFrame5.setImageDrawable(transparentImage);
        }
    }

    /**
     * Pauses playback, shows the seeker with a loading indicator and builds a new TrickPlayHelper
     * from the current live window. When the helper reports ready, the frame slots show only for
     * advanced helpers and the direction buttons appear. The selection then snaps to the thumbnail
     * for the player's current position, and the caller's callback runs.
     */
    private void initTrickPlay(TrickPlayHelper.Callback callback) {
        Channel channel = mChannelProvider.getCurrent();
        if (channel == null || !channel.hasLiveDvr()) {
            return;
        }
        SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (player == null) {
            return;
        }

        // The frame slots and direction buttons stay hidden until the helper finishes loading, so
        // they cannot act on an empty thumbnail list.
        hideChannelInfo();
        trickPlayToggleFrames(View.GONE);

        trickPlayContainer.setVisibility(View.VISIBLE);

        trickPlayPlay.requestFocus();

        trickPlayRewind.setVisibility(View.GONE);
        trickPlayFastForward.setVisibility(View.GONE);
        trickPlayPosition.setText("");

        player.setPlayWhenReady(false);

        Timeline.Window window = new Timeline.Window();
        player.getCurrentTimeline().getWindow(player.getCurrentWindowIndex(), window);

        // The thumbnail index URL is derived from the stream URL by the replace below. A URL
        // without playlist.m3u8 passes through unchanged, and a null URL reaches the helper as
        // null.
        String indexUrl = channel.getUrl();
        if (indexUrl != null) {
            // Derive the thumbnail index URL from the playlist URL
            indexUrl = indexUrl.replace("playlist.m3u8", "_thumbs/index.bif");
        }

        trickPlayLoading.setVisibility(View.VISIBLE);

        // The time bar spans the live window's duration, so scrub positions map to thumbnails
        // through getThumbPositionForTime().
        trickPlayProgress.setDuration(window.getDurationMs());
        trickPlayProgress.setPosition(0);

        trickPlayHelper = new TrickPlayHelper(mChannelActivity, indexUrl, window.getPositionInFirstPeriodMs(),
                window.getDurationMs(), helper -> {
            trickPlayLoading.setVisibility(View.GONE);

            trickPlayToggleFrames(helper.isAdvanced() ? View.VISIBLE : View.GONE);
            trickPlayRewind.setVisibility(View.VISIBLE);
            trickPlayFastForward.setVisibility(View.VISIBLE);

            // Aligns the selection with what was playing when trick play began. A negative index
            // leaves the helper at its starting position and skips the first render.
            int positionNow = helper.getThumbPositionForTime(player.getCurrentPosition());
            if (positionNow >= 0) {
                helper.setCurrentPosition(positionNow);
                renderTrickPlay();
            }

            callback.onReady(helper);
        });
    }

    private void trickPlayToggleFrames(int visibility) {
        trickPlayFrameController1.setVisibility(visibility);
        trickPlayFrameController2.setVisibility(visibility);
        trickPlayFrameController3.setVisibility(visibility);
        trickPlayFrameController4.setVisibility(visibility);
        trickPlayFrameController5.setVisibility(visibility);
    }

    /**
     * Trick play needs a live-DVR channel and a player in the ready state. When keepInfoVisible is
     * true, it also refuses while the overlay or the subtitle picker is visible.
     */
    private boolean canStartTrickPlay(boolean keepInfoVisible) {
        Channel channel = mChannelProvider.getCurrent();
        if (channel == null || !channel.hasLiveDvr()) {
            return false;
        }
        if (keepInfoVisible && (isPickSubstitlesOpen() || mChannelInfo.getVisibility() == View.VISIBLE)) {
            return false;
        }
        SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (player == null || player.getPlaybackState() != Player.STATE_READY) {
            return false;
        }
        return true;
    }

    /**
     * Returns whether trick play was started. The answer is decided before the thumbnails finish
     * loading. Once the helper is ready, focus lands on the centre slot for advanced helpers and
     * on play otherwise.
     */
    public boolean startTrickPlay(boolean keepInfoVisible) {
        if (canStartTrickPlay(keepInfoVisible)) {
            initTrickPlay(helper -> {
                if (helper.isAdvanced()) {
                    trickPlayFrameController3.requestFocus();
                } else {
                    trickPlayPlay.requestFocus();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Starts trick play and, once the helper is ready, steps automatic rewind and moves focus to
     * the rewind button.
     */
    public boolean trickPlayRewind(boolean keepInfoVisible) {
        if (canStartTrickPlay(keepInfoVisible)) {
            initTrickPlay(helper -> {
                rewindAutomatic();
                trickPlayRewind.requestFocus();
            });
            return true;
        }
        return false;
    }

    /**
     * Starts trick play and, once the helper is ready, steps automatic fast-forward and moves
     * focus to the fast-forward button.
     */
    public boolean trickPlayFastForward(boolean keepInfoVisible) {
        if (canStartTrickPlay(keepInfoVisible)) {
            initTrickPlay(helper -> {
                fastForwardAutomatic();
                trickPlayFastForward.requestFocus();
            });
            return true;
        }
        return false;
    }

    /**
     * Takes the text from the DictionaryPreferences entry when one is stored, and from the bundled
     * string otherwise. The #app_name# placeholder is replaced with the app name in either case.
     */
    public void showOmniverseNotice() {
        SharedPreferences prefs = mChannelActivity.getSharedPreferences("DictionaryPreferences", Context.MODE_PRIVATE);

        // Disclaimer about channels supported by Omniverse; the stored dictionary text takes precedence over the bundled one
        mOmniverse.setText(prefs.getString("omniverse_disclaimer_notice", getString(R.string.omniverse_disclaimer_notice)).replace("#app_name#",
                getString(R.string.app_name)));
        mOmniverse.setVisibility(View.VISIBLE);
    }
}
