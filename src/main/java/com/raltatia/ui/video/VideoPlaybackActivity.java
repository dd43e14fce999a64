/*
 * Plays one video over HLS with ExoPlayer. The video comes either from a Video object passed in
 * the intent or from the server, fetched by id, and the activity adds a subtitle picker,
 * thumbnail-based trick play, handoff to a cast device and automatic retries after errors. onStart
 * calls initialiseVideo, which either goes straight to onVideoAvailable or fetches details first.
 * onVideoAvailable builds a new player, media source and listeners on every call, and onStop
 * releases the player. Playback errors update a shared counter, delay and seek position that
 * decide between re-preparing the same source and reloading the details; READY and ENDED states
 * reset them. Trick play is driven by TrickPlayHelper's speeds and thumb index: a Handler-posted
 * runnable steps the index and renderTrickPlay draws five frames around it.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.channel.AdaptiveTrackSelection;
import com.raltatia.ui.helper.AudioFocusHelper;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.TextTracksHelper;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.layout.AspectFrameLayout;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.notify.PlaybackTimer;
import com.raltatia.ui.seeking.TimestampedThumb;
import com.raltatia.ui.seeking.TrickPlayHelper;

import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AudioFocusHelper.AudioFocusAwarePlayer so the helper can call back into isPlaying,
 * play, pause, stop and setVolume. Each of those checks for a null player, because a player exists
 * only from onVideoAvailable until onStop releases it.
 */
public class VideoPlaybackActivity extends BaseActivity implements AudioFocusHelper.AudioFocusAwarePlayer {

    private static final String TAG = VideoPlaybackActivity.class.getName();

    /**
     * Intent extra keys. A serialized Video under ARG_VIDEO takes precedence. ARG_VIDEO_ID is read
     * only when that extra is absent, and an id of 0 or below sends the user to the library
     * screen; 0 is also the default when the extra is missing.
     */
    public static final String ARG_VIDEO = "video";
    public static final String ARG_VIDEO_ID = "video_id";

    /**
     * Log tag for the media source event listener. Those messages are built only when
     * Log.isLoggable reports DEBUG for this tag.
     */
    private static final String TAG_ADAPTIVE_MEDIA_SOURCE = "AdaptiveMediaSource";

    /**
     * Null before the first onVideoAvailable and after onStop releases it. Code reached from key
     * handlers, buttons and the audio focus callbacks therefore checks it before use.
     */
    private SimpleExoPlayer mSimpleExoPlayer;

    private PlayerView mPlayerView;

    private CoordinatorLayout mControllerCoordinator;

    /**
     * Made visible while the player is in STATE_BUFFERING and after every playback error. It stays
     * up until the next state change to anything other than BUFFERING hides it.
     */
    private ProgressBar mBuffering;

    /**
     * mExoDuration is the controller's duration view. Its text is copied into
     * mExoDisplayedDuration on timeline and state changes, so the value is only as fresh as the
     * controller's last update.
     */
    private TextView mVideoName, mVideoDescription, mExoDuration, mExoDisplayedDuration, mVideoDuration;

    private ViewStub mVideoDetails;

    private RatingBar mVideoRating;

    private ImageButton pickSubtitlesButton;
    private LinearLayout pickSubtitles;
    private LinearLayout pickSubtitlesContainer;
    private Button pickSubtitlesCloseButton;
    /**
     * Holds the controller timeout saved when the subtitle picker opens. The picker sets the
     * timeout to 0 so the controller stays up, and closePickSubstitles puts this value back; until
     * the picker is first opened it holds the library default.
     */
    private int controllerShowTimeoutMs = PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS;

    private LinearLayout mInfoModeConfirm;

    private Button mInfoModeDismiss;

    private LinearLayout mAnnotationSong;
    private LinearLayout mAnnotationInfo;
    private TextView mAnnotationSongTitle;
    private TextView mAnnotationInfoTitle;
    /**
     * Both timers are cancelled and cleared in onStop, which also hides the matching annotation
     * views. A restart therefore never shows a stale annotation.
     */
    private Timer mAnnotationSongTimer;
    private Timer mAnnotationInfoTimer;

    private AudioFocusHelper mAudioFocusHelper;

    /**
     * Retry state shared by onPlayerError, the READY/ENDED branch of onPlayerStateChanged and
     * onVideoAvailable. The counter holds consecutive errors, the delay grows with each server
     * reload, and the seek position is captured on the first error so that a rebuilt player
     * resumes there.
     */
    private int mVideoPlaybackErrorCounter = 0;
    private int mVideoPlaybackErrorDelay = 0;
    private long mVideoPlaybackErrorSeekPosition = 0;
    private Runnable mVideoPlaybackErrorRunnable;
    /**
     * Created during construction on the main thread, so posted retries run on the main thread.
     * onStop and onVideoAvailable remove the pending retry runnable from it.
     */
    private Handler mVideoPlaybackErrorHandler = new Handler();

    private Video mSelectedVideo;

    private Api mApi;

    /**
     * Flipped by toggleInfoMode. Only turning the mode off gives feedback, through a toast.
     */
    private boolean mInfoModeActive = false;

    /**
     * Computed once in onCreate and used only to pair the cast UI counter calls in onResume and
     * onPause. onVideoAvailable repeats the services check on its own when it looks up the cast
     * manager.
     */
    private boolean mIsCastEnabled;

    private MediaRouteButton mMediaRouteButton;
    private VideoCastConsumerImpl mVideoCastConsumer;
    private VideoCastManager mCastManager;
    /**
     * Empty until onApplicationConnected stores the session id. launchCast sends it to the server
     * as the castSessId parameter when it refetches the video.
     */
    private String mCastSessionId = "";
    private BroadcastReceiver mConnectivityChangeReceiver;
    /**
     * Set by the connectivity receiver when no connection remains and cleared when one returns.
     * While it is true, onPlayerError schedules no retry. onPause resets it together with
     * unregistering the receiver, so each resume starts from the connected assumption.
     */
    private boolean mIsNetworkDisconnected = false;
    /**
     * Built by launchCast from freshly fetched details. onVideoAvailable compares its content id
     * with the remote player's to decide whether casting must be started again; it stays null
     * until launchCast first succeeds.
     */
    private MediaInfo mMediaInfo;

    /**
     * Tracks whether mAudioNoisyReceiver is registered. onCreate and onStart both register it, and
     * the flag turns the second call into a no-op. It also keeps onStop from unregistering a
     * receiver that is not registered, which the platform rejects with an exception.
     */
    private boolean mAudioNoisyReceiverRegistered;
    private static final IntentFilter AUDIO_NOISY_INTENT_FILTER = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Pauses playback when the system signals that audio output is about to become noisy, for
     * example when headphones are unplugged. Registration goes through the application context, so
     * unregistering must use that same context.
     */
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Acts only while playWhenReady is set. pause() also releases audio focus unless
                // the helper asks to resume on focus.
                if (VideoPlaybackActivity.this.isPlaying()) {
                    VideoPlaybackActivity.this.pause();
                }
            }
        }
    };

    /**
     * Mirrors the controller's visibility through the listener set in onCreate. canStartTrickPlay
     * refuses key-started trick play while the controller is showing, so D-pad keys keep
     * navigating the controller instead.
     */
    private boolean isControllerVisible = false;

    /**
     * One shared transparent drawable. renderTrickPlay puts it into any of the five frame slots
     * whose thumb index falls outside the thumb list.
     */
    private ColorDrawable transparentImage = new ColorDrawable(Color.TRANSPARENT);

    private ConstraintLayout trickPlayContainer;
    private TextView trickPlaySpeed;
    private TextView trickPlayPosition;
    private ProgressBar trickPlayLoading;
    private ImageButton trickPlayPlay;
    private ImageButton trickPlayRewind;
    private ImageButton trickPlayFastForward;
    private DefaultTimeBar trickPlayProgress;
    /**
     * The five frame slots show thumbs at offsets minus two to plus two from the current index.
     * Slot 3 is the current thumb and the only one that takes focus, clicks and D-pad keys.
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
     * These controller buttons start trick play with fromKeyEvent false, so they work even while
     * the controller is visible.
     */
    private ImageButton trickPlayTriggerRewind;
    private ImageButton trickPlayTriggerFastForward;

    /**
     * Scratch buffer and formatter reused on every updateTrickPlayTimeline call to turn the seek
     * position and duration into time strings.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    /**
     * Created on the first initTrickPlay call and then kept for the life of the activity. Later
     * sessions reuse it through start(), and every access outside an active session checks it for
     * null.
     */
    private TrickPlayHelper trickPlayHelper;

    /**
     * Replaced at the end of each onVideoAvailable so that it wraps the current player and track
     * selector.
     */
    private TextTracksHelper textTracksHelper;

    private Handler automaticSeekHandler = new Handler();
    /**
     * Each run moves the thumb index one step and clamps it to the range 0 to thumb count minus
     * one. It then re-posts itself with a delay set by the speed: 500 ms at speed 1, 250 ms at
     * speed 2, 125 ms at speed 3 and above. For example, fast forwarding at speed 2 from index 10
     * of 12 thumbs reaches 11 on the first run, then overshoots to 12, clamps back to 11 and
     * stops.
     */
    private Runnable automaticSeekRunnable = new Runnable() {
        @Override
        public void run() {
            int fastForwardSpeed = trickPlayHelper.getFastForwardSpeed();
            int rewindSpeed = trickPlayHelper.getRewindSpeed();
            long currentPosition = trickPlayHelper.getCurrentPosition();
            // The direction depends on fastForwardSpeed alone, so any value of 0 steps backwards.
            // The runnable therefore relies on exactly one of the two speeds being set whenever it
            // is posted.
            currentPosition = fastForwardSpeed > 0 ? currentPosition + 1 : currentPosition - 1;

            boolean stopSeeking = false;
            // At the start of the list seeking stops only when rewinding. The index is pinned at 0
            // in either case.
            if (currentPosition < 0){
                if (rewindSpeed > 0) {
                    stopSeeking = true;
                }
                currentPosition = 0;
            }
            else if (currentPosition > trickPlayHelper.getThumbs().size()-1) {
                currentPosition = trickPlayHelper.getThumbs().size()-1;
                if (fastForwardSpeed > 0) {
                    stopSeeking = true;
                }
            }

            trickPlayHelper.setCurrentPosition(currentPosition);
            VideoPlaybackActivity.this.renderTrickPlay();

            if (stopSeeking) {
                VideoPlaybackActivity.this.stopAutomaticSeeking();
            }
            else {
                // Starts at 250 ms, but both switches assign a value on every path, so the initial
                // value never reaches postDelayed.
                int delay = 250;

                if (fastForwardSpeed > 0) {
                    switch (fastForwardSpeed) {
                        case 1:
                            delay = 500;
                            break;
                        case 2:
                            delay = 250;
                            break;
                        case 3:
                            delay = 125;
                            break;
                        default:
                            delay = 125;
                            break;
                    }
                }
                else {
                    switch (rewindSpeed) {
                        case 1:
                            delay = 500;
                            break;
                        case 2:
                            delay = 250;
                            break;
                        case 3:
                            delay = 125;
                            break;
                        default:
                            delay = 125;
                            break;
                    }
                }

                // The loop lives on only through this re-post. stopAutomaticSeeking removing the
                // callback is what ends it, apart from the clamp-and-stop cases above.
                VideoPlaybackActivity.this.automaticSeekHandler.postDelayed(this, delay);
            }
        }
    };

    /**
     * Only finds views and wires listeners. The player is built later, from onStart through
     * initialiseVideo, because onStop releases it and every restart must rebuild it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);

        mControllerCoordinator = (CoordinatorLayout) findViewById(R.id.exo_controller_coordinator);
        mPlayerView = (PlayerView) findViewById(R.id.simple_exoplayer_view);

        // Keeps isControllerVisible in step with the controller so that key handling can tell
        // whether the controller currently owns D-pad input.
        mPlayerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                isControllerVisible = visibility == View.VISIBLE;
            }
        });

        // route play/pause requests through play() and pause() so audio focus is handled
        mPlayerView.setControlDispatcher(new DefaultControlDispatcher() {
            @Override
            public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
                if (playWhenReady) {
                    play();
                }
                else {
                    pause();
                }

                return super.dispatchSetPlayWhenReady(player, playWhenReady);
            }
        });

        mBuffering = (ProgressBar) findViewById(R.id.buffering);

        mVideoName = (TextView) findViewById(R.id.selected_video_name);
        mVideoDescription = (TextView) findViewById(R.id.selected_video_description);

        mExoDuration = (TextView) findViewById(R.id.exo_duration);
        mExoDisplayedDuration = (TextView) findViewById(R.id.exo_displayed_duration);

        mVideoDetails = (ViewStub) findViewById(R.id.selected_video_details);
        mVideoDetails.setLayoutResource(R.layout.exo_control_video_details);
        mVideoDetails.inflate();
        // These views are looked up only after inflate(), because they belong to the layout the
        // stub has just inflated.
        mVideoRating = (RatingBar) findViewById(R.id.selected_video_rating);
        mVideoDuration = (TextView) findViewById(R.id.selected_video_duration);

        mInfoModeConfirm = (LinearLayout) findViewById(R.id.info_mode_confirm);
        mInfoModeDismiss = (Button) findViewById(R.id.info_mode_dismiss);

        mAnnotationSong = (LinearLayout) findViewById(R.id.annotation_song);
        mAnnotationSongTitle = (TextView) findViewById(R.id.annotation_song_title);
        mAnnotationInfo = (LinearLayout) findViewById(R.id.annotation_info);
        mAnnotationInfoTitle = (TextView) findViewById(R.id.annotation_info_title);

        mIsCastEnabled = Utils.checkGooglePlayServices(VideoPlaybackActivity.this);
        mMediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);

        // Keeps the display awake for as long as this activity's window is shown, whether playing
        // or paused.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mAudioFocusHelper = new AudioFocusHelper(this, this);
        // onStart registers the receiver again. The registered flag makes that second call a
        // no-op, while onStop's unregister still pairs with whichever call took effect.
        registerAudioNoisyReceiver();

        mApi = Api.getInstance(this);

        pickSubtitlesButton = (ImageButton) this.findViewById(R.id.exo_subtitles_button);
        pickSubtitles = (LinearLayout) this.findViewById(R.id.exo_pick_subtitles);
        pickSubtitlesContainer = (LinearLayout) this.findViewById(R.id.exo_pick_subtitles_list);
        pickSubtitlesCloseButton = (Button) this.findViewById(R.id.exo_pick_subtitles_close);

        // Each open rebuilds the list: a "subtitles disabled" row first, then one row per track
        // pair from the helper. Each row's click unchecks every row, applies its choice through
        // textTracksHelper, checks itself and refreshes the button. When the stream has no text
        // tracks, the list is left as it was but the panel still opens.
        pickSubtitlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (textTracksHelper.hasTextTracks()) {
                    final LayoutInflater inflater = LayoutInflater.from(VideoPlaybackActivity.this);

                    // Resolves the theme's selectableItemBackground so rows show the standard
                    // press and focus highlight. The TypedArray is recycled straight after
                    // reading, as the platform requires.
                    final TypedArray styledAttributes = VideoPlaybackActivity.this.getTheme().obtainStyledAttributes(
                            new int[]{android.R.attr.selectableItemBackground});

                    int backgroundResource = styledAttributes.getResourceId(0, 0);

                    styledAttributes.recycle();

                    // Clears the previous rows so that reopening the picker does not add
                    // duplicates.
                    pickSubtitlesContainer.removeAllViews();

                    final CheckedTextView disableView = (CheckedTextView) inflater
                            .inflate(android.R.layout.simple_list_item_single_choice, pickSubtitlesContainer,
                                    false);
                    disableView.setBackgroundResource(backgroundResource);
                    disableView.setText(R.string.subtitles_disabled);
                    disableView.setFocusable(true);
                    // The disabled row starts checked exactly when the helper reports that text
                    // tracks are off.
                    disableView.setChecked(!textTracksHelper.textTracksEnabled());
                    disableView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // uncheckAllSubtitles casts every child to CheckedTextView, so this
                            // container must hold only these rows.
                            uncheckAllSubtitles();
                            textTracksHelper.disableTextTracks();
                            disableView.setChecked(true);
                            updateSubtitleButton();
                        }
                    });

                    pickSubtitlesContainer.addView(disableView);

                    // Each row's listener captures its own final trackPair, so a click applies the
                    // track that row was built for.
                    for (final Pair trackPair : textTracksHelper.getPairTrackList()) {

                        final CheckedTextView selectTrackView = (CheckedTextView) inflater
                                .inflate(android.R.layout.simple_list_item_single_choice, pickSubtitlesContainer,
                                        false);

                        selectTrackView.setBackgroundResource(backgroundResource);
                        selectTrackView.setText(textTracksHelper.getTrackName(trackPair));
                        selectTrackView.setFocusable(true);
                        selectTrackView.setChecked(textTracksHelper.isTextTrackEnabled(trackPair));
                        selectTrackView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                uncheckAllSubtitles();
                                textTracksHelper.enableTextTrack(trackPair);
                                selectTrackView.setChecked(true);
                                updateSubtitleButton();
                            }
                        });

                        pickSubtitlesContainer.addView(selectTrackView);
                    }
                }

                pickSubtitles.setVisibility(View.VISIBLE);

                // On smaller screens we will hide the description text when selecting subtitles
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Converts the screen height to density-independent pixels. At 1080 px and density
                // 2.0 that is 540, which is not below 540, so the description stays. At 720 px and
                // density 1.5 it is 480, so the description is hidden until closePickSubstitles
                // shows it again.
                if (dm.heightPixels / dm.density < 540) {
                    mVideoDescription.setVisibility(View.GONE);
                }

                // Saves the current timeout and sets it to 0 so the controller stays on screen
                // while the picker is open. closePickSubstitles restores the saved value.
                controllerShowTimeoutMs = mPlayerView.getControllerShowTimeoutMs();
                mPlayerView.setControllerShowTimeoutMs(0);

                // Puts D-pad focus on the close button so a remote can dismiss the panel straight
                // away.
                pickSubtitlesCloseButton.requestFocus();
            }
        });

        pickSubtitlesCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlaybackActivity.this.closePickSubstitles();
            }
        });

        trickPlayTriggerRewind = (ImageButton) this.findViewById(R.id.exo_trigger_rewind);
        trickPlayTriggerFastForward = (ImageButton) this.findViewById(R.id.exo_trigger_fast_forward);
        trickPlayTriggerRewind.setOnClickListener(view -> trickPlayRewind(false));
        trickPlayTriggerFastForward.setOnClickListener(view -> trickPlayFastForward(false));
        trickPlayProgress = (DefaultTimeBar) this.findViewById(R.id.trick_play_progress);
        // The trick play time bar takes no focus, so D-pad focus stays on the frames and buttons.
        // It is moved only by touch scrubbing and by renderTrickPlay calling setPosition.
        trickPlayProgress.setFocusable(false);
        trickPlayProgress.setFocusableInTouchMode(false);
        // Scrubbing first stops any automatic seek so the runnable cannot fight the finger. It
        // then maps the scrubbed time to a thumb index. A negative index means no thumb matches,
        // and the position is left unchanged.
        trickPlayProgress.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                if (trickPlayHelper.isAutomatic()) {
                    stopAutomaticSeeking();
                }
            }

            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
                int currentPosition = trickPlayHelper.getThumbPositionForTime(position);
                if (currentPosition >= 0) {
                    trickPlayHelper.setCurrentPosition(currentPosition);
                    renderTrickPlay();
                }
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                int currentPosition = trickPlayHelper.getThumbPositionForTime(position);
                if (currentPosition >= 0) {
                    trickPlayHelper.setCurrentPosition(currentPosition);
                    renderTrickPlay();
                }
            }
        });
        trickPlayContainer = (ConstraintLayout) this.findViewById(R.id.trick_play_container);
        trickPlayLoading = (ProgressBar) this.findViewById(R.id.trick_play_loading);
        trickPlayPlay = (ImageButton) this.findViewById(R.id.trick_play_play);
        trickPlayRewind = (ImageButton) this.findViewById(R.id.trick_play_rewind);
        trickPlayFastForward = (ImageButton) this.findViewById(R.id.trick_play_fast_forward);
        trickPlaySpeed = (TextView) this.findViewById(R.id.trick_play_speed);
        trickPlayPosition = (TextView) this.findViewById(R.id.trick_play_position);

        // The play button ends trick play with saveState true, so playback resumes at the chosen
        // thumb's position. The rewind and fast forward buttons cycle the automatic speed.
        trickPlayPlay.setOnClickListener(view -> { stopTrickPlay(true); });
        trickPlayRewind.setOnClickListener(view -> { rewindAutomatic(); });
        trickPlayFastForward.setOnClickListener(view -> { fastForwardAutomatic(); });

        // Pressing D-pad up on a bottom button sends focus to the centre frame, but only in
        // advanced mode. Otherwise the case falls through to default and returns false, so normal
        // focus search runs.
        View.OnKeyListener safeControlsOnKeyListener = (view, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (trickPlayHelper != null && trickPlayHelper.isAdvanced()) {
                            trickPlayFrameController3.requestFocus();
                            return true;
                        }
                    default:
                        break;
                }
            }
            return false;
        };

        trickPlayPlay.setOnKeyListener(safeControlsOnKeyListener);
        trickPlayRewind.setOnKeyListener(safeControlsOnKeyListener);
        trickPlayFastForward.setOnKeyListener(safeControlsOnKeyListener);

        trickPlayFrameController1 = (AspectFrameLayout) this.findViewById(R.id.trick_play_controller_1);
        trickPlayFrameController2 = (AspectFrameLayout) this.findViewById(R.id.trick_play_controller_2);
        trickPlayFrameController3 = (AspectFrameLayout) this.findViewById(R.id.trick_play_controller_3);
        trickPlayFrameController4 = (AspectFrameLayout) this.findViewById(R.id.trick_play_controller_4);
        trickPlayFrameController5 = (AspectFrameLayout) this.findViewById(R.id.trick_play_controller_5);

        trickPlayFrame1 = (ImageView) this.findViewById(R.id.trick_play_frame_1);
        trickPlayFrame2 = (ImageView) this.findViewById(R.id.trick_play_frame_2);
        trickPlayFrame3 = (ImageView) this.findViewById(R.id.trick_play_frame_3);
        trickPlayFrame4 = (ImageView) this.findViewById(R.id.trick_play_frame_4);
        trickPlayFrame5 = (ImageView) this.findViewById(R.id.trick_play_frame_5);

        // While an automatic seek is running, the first click on the centre frame only stops it. A
        // click with no seek running commits the position and resumes playback.
        trickPlayFrameController3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (trickPlayHelper.isAutomatic()) {
                    stopAutomaticSeeking();
                }
                else {
                    stopTrickPlay(true);
                }
            }
        });

        // Left and right first stop any automatic seek and then step one thumb through the helper,
        // so manual steps never mix with the timed loop. Down moves focus to the play button.
        // Every handled key returns true so the activity's onKeyDown never sees it.
        trickPlayFrameController3.setOnKeyListener((view, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (trickPlayHelper.isAutomatic()) {
                            stopAutomaticSeeking();
                        }
                        else {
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

                    default:
                        break;
                }
            }

            return false;
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the activity rebuilds the player released in
        // onStop() and listens again for the noisy-audio broadcast that onStop() dropped.
        initialiseVideo();
        registerAudioNoisyReceiver();
    }

    /**
     * A new connectivity receiver is created on every resume and unregistered in onPause, so it
     * listens only while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mConnectivityChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // compareTo returning 0 means the action string equals CONNECTIVITY_ACTION.
                if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    // On reconnection the short snackbar appears only if a disconnect was seen
                    // earlier while resumed. When it is dismissed with errors still counted,
                    // initialiseVideo rebuilds playback, which is the retry that onPlayerError
                    // skipped while offline.
                    if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
                        Log.d(TAG, "Got network isConnected()");
                        if (mControllerCoordinator != null && mIsNetworkDisconnected) {
                            Snackbar snackbar = Snackbar.make(mControllerCoordinator, R.string.network_connected, Snackbar.LENGTH_SHORT);
                            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);
                                    if (mVideoPlaybackErrorCounter > 0) {
                                        initialiseVideo();
                                    }
                                }
                            });
                            snackbar.show();
                        }
                        mIsNetworkDisconnected = false;
                    }
                    else if (activeNetInfo != null && activeNetInfo.getState() != NetworkInfo.State.DISCONNECTED) {
                        Log.d(TAG, "Ignoring network info state: " + activeNetInfo.getState().toString());
                    }
                    else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)) {
                        Log.d(TAG, "Got network disconnect and there is no other connection available");
                        if (mControllerCoordinator != null && !mIsNetworkDisconnected) {
                            Snackbar snackbar = Snackbar.make(mControllerCoordinator, R.string.network_disconnected, Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();
                        }
                        mIsNetworkDisconnected = true;
                    }
                    else {
                        Log.d(TAG, "Got network disconnect, but we still have connectivity");
                    }
                }
                else {
                    Log.e(TAG, "Unknown intent action: " + intent.getAction());
                }
            }
        };

        registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Pairs with decrementUiCounter in onPause. An IllegalStateException from
        // VideoCastManager.getInstance is caught and ignored, so a cast setup problem never stops
        // the resume.
        if (mIsCastEnabled) {
            try {
                VideoCastManager.getInstance().incrementUiCounter();
            } catch (IllegalStateException e) {

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mConnectivityChangeReceiver != null) {
            unregisterReceiver(mConnectivityChangeReceiver);
            mConnectivityChangeReceiver = null;
            mIsNetworkDisconnected = false;
        }

        if (mIsCastEnabled) {
            try {
                VideoCastManager.getInstance().decrementUiCounter();
            } catch (IllegalStateException e) {

            }
        }

        // The consumer removed here is added again only when onVideoAvailable runs, which happens
        // from onStart or from a retry.
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Drops any pending details request so that its response cannot build a new player after
        // the activity has stopped.
        mApi.cancelAll("Api:getVideo");

        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }

        if (mAnnotationInfoTimer != null) {
            mAnnotationInfoTimer.cancel();
            mAnnotationInfoTimer = null;
        }
        mAnnotationInfo.setVisibility(View.GONE);

        if (mAnnotationSongTimer != null) {
            mAnnotationSongTimer.cancel();
            mAnnotationSongTimer = null;
        }
        mAnnotationSong.setVisibility(View.GONE);

        // Removes a scheduled retry so it cannot re-prepare or reload the video while the activity
        // is stopped. onStart begins again from initialiseVideo.
        if (mVideoPlaybackErrorRunnable != null) {
            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
            mVideoPlaybackErrorRunnable = null;
        }

        unregisterAudioNoisyReceiver();

        mAudioFocusHelper.abandonAudioFocus();
    }

    /**
     * Back first leaves trick play without seeking, so playback resumes where it paused. Next it
     * closes the subtitle picker. Only when neither is open does it fall back to normal back
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (isTrickPlayStarted()) {
            stopTrickPlay(false);
        }
        else if (isPickSubstitlesOpen()) {
            closePickSubstitles();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Runs only for keys that no focused view consumed. During trick play the frame and button key
     * listeners see keys first, so this method mostly handles the normal playback screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, event.toString());
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_NOTIFICATION:
                return true;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Outside trick play, stop pauses playback and rewinds to 0 but keeps the player.
                if (!isTrickPlayStarted()) {
                    // While the details still load there is no player yet.
                    if (mSimpleExoPlayer != null) {
                        mSimpleExoPlayer.setPlayWhenReady(false);
                        mSimpleExoPlayer.seekTo(0);
                    }
                    mPlayerView.showController();
                    return true;
                }
                else {
                    // stopTrickPlay(false) has just set playWhenReady to true. If trick play now
                    // reports stopped, the fall-through below toggles playback and therefore
                    // pauses it again.
                    stopTrickPlay(false);
                }
                // falls through to the play/pause toggle

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Centre and Enter toggle play and pause only outside trick play. During trick
                // play the event goes to super.
                if (!isTrickPlayStarted()) {
                    if (isPlaying()) {
                        pause();
                    }
                    else {
                        play();
                    }

                    mPlayerView.showController();
                    return true;
                }
                break;

            // Outside trick play the key is passed to the player view's own media key handling.
            // Inside trick play, play commits the chosen thumb position and resumes.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!isTrickPlayStarted()) {
                    mPlayerView.showController();
                    return mPlayerView.dispatchMediaKeyEvent(event);
                }

                stopTrickPlay(true);
                break;

            // During trick play, play/pause and pause keys are not acted on here and go to super.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (!isTrickPlayStarted()) {
                    mPlayerView.showController();
                    return mPlayerView.dispatchMediaKeyEvent(event);
                }

                break;

            // The fast forward and rewind keys start trick play with automatic seeking only when
            // canStartTrickPlay(true) passes, meaning the controller is hidden and the player is
            // READY. Otherwise the key goes to super.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (trickPlayFastForward(true)) {
                    return true;
                }

                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (trickPlayRewind(true)) {
                    return true;
                }

                break;

            // Left and right start trick play only while the controller is hidden. When it is
            // visible they fall to super for focus movement within the controller.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!isTrickPlayStarted()) {
                    if (startTrickPlay(true)) {
                        return true;
                    }
                }

                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void toggleInfoMode() {
        if (mInfoModeActive) {
            turnOffInfoMode();
        } else {
            turnOnInfoMode();
        }
    }

    /**
     * Reads the intent again on every call, including each onStart. A Video extra bypasses the
     * server entirely, while an id alone triggers a network fetch before any player exists.
     */
    private void initialiseVideo() {
        mSelectedVideo = (Video) getIntent().getSerializableExtra(ARG_VIDEO);
        if (mSelectedVideo == null) {
            int videoId = getIntent().getIntExtra(ARG_VIDEO_ID, 0);
            if (videoId > 0) {
                loadVideoDetailsFromServer(videoId);
            }
            else {
                redirectVideoLibrary();
            }
        }
        else {
            onVideoAvailable();
        }
    }

    /**
     * A 200 status must come with a "video" object. The "ppv", "rating", "duration" and "url"
     * fields are read for every video. For a ppv video "has_ticket" and "price" are read as well,
     * plus "purchase_url" when there is no ticket. Any missing field makes org.json throw
     * JSONException, and that, a non-200 status or a network error all lead to
     * redirectVideoLibrary.
     */
    private void loadVideoDetailsFromServer(final int videoId) {
        // Cancels an earlier request with the same tag so that only the latest response is
        // handled. The retry runnable in onPlayerError can call this repeatedly.
        mApi.cancelAll("Api:getVideo");
        mApi.getVideo(videoId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        JSONObject jsonVideo = response.getJSONObject("video");
                        mSelectedVideo = ApiHelper.getVideoFromJson(jsonVideo);
                        boolean canPlay = true;
                        mSelectedVideo.setPpv(jsonVideo.getBoolean("ppv"));
                        if (mSelectedVideo.isPpv()) {
                            mSelectedVideo.setTicket(jsonVideo.getBoolean("has_ticket"));
                            if (!mSelectedVideo.hasTicket()) {
                                mSelectedVideo.setPurchaseUrl(jsonVideo.getString("purchase_url"));
                            }
                            mSelectedVideo.setPrice(jsonVideo.getString("price"));
                            // A ppv video without a ticket gets no URL and is sent to the library
                            // after the remaining fields are parsed.
                            canPlay = mSelectedVideo.hasTicket();
                        }
                        if (canPlay) {
                            String videoUrl = jsonVideo.getJSONObject("sources").getString("hls");
                            // An empty hls value is turned into a JSONException so that it takes
                            // the same redirect path as a missing field.
                            if (videoUrl == null || videoUrl.isEmpty()) {
                                throw new JSONException(getString(R.string.no_video_source));
                            }
                            mSelectedVideo.setUrl(videoUrl);
                        }
                        mSelectedVideo.setRating((float) jsonVideo.getDouble("rating"));
                        mSelectedVideo.setDuration(jsonVideo.getLong("duration"));
                        mSelectedVideo.setExternalUrl(jsonVideo.getString("url"));
                        if (canPlay) {
                            onVideoAvailable();
                        } else {
                            redirectVideoLibrary();
                        }
                    } else {
                        // Reading "title" or "reason" throws when either is absent. The catch
                        // below then redirects anyway.
                        Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                        redirectVideoLibrary();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    redirectVideoLibrary();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                redirectVideoLibrary();
            }
        });
    }

    /**
     * Can run from an asynchronous response, so it does nothing once the activity is finishing or
     * destroyed. It releases any earlier player and removes any pending retry first, so that only
     * one player and one retry schedule exist at a time.
     */
    private void onVideoAvailable() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }

        if (mVideoPlaybackErrorRunnable != null) {
            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
            mVideoPlaybackErrorRunnable = null;
        }

        // Records this video's id in History each time a player is built, including after an error
        // reload.
        History.getInstance(this).setHistoryVideoLibraryPlayer(mSelectedVideo.getId());

        mVideoName.setText(mSelectedVideo.getName());

        String videoDescription = mSelectedVideo.getDescription();
        if (videoDescription == null || videoDescription.isEmpty()) {
            videoDescription = getString(R.string.no_video_description);
        }
        mVideoDescription.setText(videoDescription);

        mVideoRating.setRating(mSelectedVideo.getRating());
        mVideoDuration.setText(mSelectedVideo.getDurationFormatted());

        // Created on the main thread, so bandwidth samples and media source events arrive there.
        // That lets the listeners touch views and activity state directly.
        Handler mainHandler = new Handler();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(VideoPlaybackActivity.this)
                .build();
        bandwidthMeter.addEventListener(mainHandler, new BandwidthMeter.EventListener() {
            @Override
            public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
                if (Log.isLoggable("HLS-Adaptive-Streaming", Log.DEBUG)) {
                    Log.d("HLS-Adaptive-Streaming", "onBandwidthSample: elapsedMs = " + elapsedMs + ", bytes = " + bytes + ", bitrate: " + bitrateEstimate);
                }
            }
        });

        AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);

        LoadControl loadControl = new DefaultLoadControl();
        mSimpleExoPlayer = new SimpleExoPlayer.Builder(VideoPlaybackActivity.this, new DefaultRenderersFactory(VideoPlaybackActivity.this))
                .setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();

        mPlayerView.setPlayer(mSimpleExoPlayer);

        String userAgent = Util.getUserAgent(VideoPlaybackActivity.this, getString(R.string.app_name));
        // The HTTP source uses 16000 ms connect and read timeouts and refuses redirects that
        // change protocol. Passing the bandwidth meter to both factories feeds transfer sizes into
        // the bitrate estimate used for adaptive selection.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(VideoPlaybackActivity.this, bandwidthMeter,
                new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter, 16000, 16000, false));
        // Declared final because the first-stage retry in onPlayerError captures this exact source
        // and prepares it again.
        final MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mSelectedVideo.getUrl()));

        // Used only for debug logging. Loads with no media time range, such as playlist requests,
        // are logged with their URI alone.
        mediaSource.addEventListener(mainHandler, new MediaSourceEventListener() {
            public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onMediaPeriodCreated");
                }
            }

            public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onMediaPeriodCreated");
                }
            }

            @Override
            public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                      LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted for interval "
                                + getTimeString(mediaLoadData.mediaStartTimeMs) + " - "
                                + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> "
                                + loadEventInfo.dataSpec.uri);
                    }
                    else {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted ==> " + loadEventInfo.dataSpec.uri);
                    }
                }
            }

            @Override
            public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                        LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted for interval "
                                + getTimeString(mediaLoadData.mediaStartTimeMs) + " - "
                                + getTimeString(mediaLoadData.mediaEndTimeMs) + ": loaded "
                                + android.text.format.Formatter.formatShortFileSize(VideoPlaybackActivity.this, loadEventInfo.bytesLoaded)
                                + " in " + getTimeString(loadEventInfo.loadDurationMs) + " seconds ==> "
                                + loadEventInfo.dataSpec.uri);
                    }
                    else {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted: loaded "
                                + android.text.format.Formatter.formatShortFileSize(VideoPlaybackActivity.this, loadEventInfo.bytesLoaded)
                                + " in " + getTimeString(loadEventInfo.loadDurationMs) + " seconds ==> "
                                + loadEventInfo.dataSpec.uri);
                    }
                }
            }

            @Override
            public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                       LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled for interval "
                                + getTimeString(mediaLoadData.mediaStartTimeMs) + " - "
                                + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> "
                                + loadEventInfo.dataSpec.uri);
                    }
                    else {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled ==> " + loadEventInfo.dataSpec.uri);
                    }
                }
            }

            @Override
            public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                    LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                                    IOException error, boolean wasCanceled) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError for interval "
                                + getTimeString(mediaLoadData.mediaStartTimeMs) + " - "
                                + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> "
                                + loadEventInfo.dataSpec.uri);
                    }
                    else {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError ==> " + loadEventInfo.dataSpec.uri);
                    }
                }
            }

            public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onReadingStarted");
                }
            }

            @Override
            public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onUpstreamDiscarded");
                }
            }

            @Override
            public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                    Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onDownstreamFormatChanged");
                }
            }
        });

        // Added to each new player. Because onVideoAvailable releases the old player first, only
        // one of these listeners is live at a time.
        mSimpleExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.i(TAG, "onTimelineChanged");
                // Copy the duration into the always displayed duration view
                mExoDisplayedDuration.setText(mExoDuration.getText());
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.i(TAG, "onTracksChanged");
                updateSubtitleButton();
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.i(TAG, "loading [" + isLoading + "]");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.i(TAG, "state: " + getStateString(playbackState));
                // Copy the duration into the always displayed duration view
                mExoDisplayedDuration.setText(mExoDuration.getText());

                if (playbackState == Player.STATE_BUFFERING) {
                    mBuffering.setVisibility(View.VISIBLE);
                } else {
                    mBuffering.setVisibility(View.GONE);
                }
                // READY clears all retry state. If playback is wanted, audio focus is requested
                // and playback is held back when focus is refused. If paused, focus is released
                // unless the helper wants to resume on focus. setPlayWhenReady calls elsewhere
                // reach this branch because the callback fires on play-when-ready changes as well
                // as state changes.
                if (playbackState == Player.STATE_READY) {
                    mVideoPlaybackErrorCounter = 0;
                    mVideoPlaybackErrorDelay = 0;
                    mVideoPlaybackErrorSeekPosition = 0;

                    mBuffering.setVisibility(View.GONE);

                    if (mSimpleExoPlayer != null) {
                        if (mSimpleExoPlayer.getPlayWhenReady()) {
                            if (!mAudioFocusHelper.requestAudioFocus()) {
                                mSimpleExoPlayer.setPlayWhenReady(false);
                            }
                        }
                        else if (!mAudioFocusHelper.shouldPlayOnAudioFocus()) {
                            mAudioFocusHelper.abandonAudioFocus();
                        }
                    }
                }
                // At the end the player is paused and rewound to 0, so the video waits at its
                // start instead of sitting on the last frame.
                if (playbackState == Player.STATE_ENDED) {
                    mVideoPlaybackErrorCounter = 0;
                    mVideoPlaybackErrorDelay = 0;
                    mVideoPlaybackErrorSeekPosition = 0;

                    mSimpleExoPlayer.setPlayWhenReady(false);
                    mSimpleExoPlayer.seekTo(0);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.i(TAG, "onRepeatModeChanged");
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Log.i(TAG, "onShuffleModeEnabledChanged");
            }

            // The message and info strings from the error type are kept for the server report.
            // Retry policy: the first two consecutive errors re-prepare the same source after 5 s.
            // Every later error shows a toast, reloads the details after a growing delay and
            // reports the failure. While offline nothing is scheduled; the connectivity receiver
            // resumes playback after reconnection.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                String videoPlaybackErrorMessage;
                String videoPlaybackErrorInfo;
                Exception exception;

                switch (error.type) {
                    case ExoPlaybackException.TYPE_SOURCE:
                        exception = error.getSourceException();
                        videoPlaybackErrorMessage = "SOURCE ERROR: " + ( exception.getMessage() != null ? exception.getMessage() : exception.toString() );
                        videoPlaybackErrorInfo = exception.toString();
                        Log.e(TAG, videoPlaybackErrorMessage, exception);
                        break;
                    case ExoPlaybackException.TYPE_RENDERER:
                        exception = error.getRendererException();
                        videoPlaybackErrorMessage = "RENDERER ERROR: " + ( exception.getMessage() != null ? exception.getMessage() : exception.toString() );
                        videoPlaybackErrorInfo = exception.toString();
                        Log.e(TAG, videoPlaybackErrorMessage, exception);
                        break;
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                    default:
                        RuntimeException runtimeException = error.getUnexpectedException();
                        videoPlaybackErrorMessage = "UNEXPECTED ERROR: " + ( runtimeException.getMessage() != null ? runtimeException.getMessage() : runtimeException.toString() );
                        videoPlaybackErrorInfo = runtimeException.toString();
                        Log.e(TAG, videoPlaybackErrorMessage, runtimeException);
                        break;
                }

                mVideoPlaybackErrorCounter++;
                // The position is captured only on the first error in a run. Later errors, which
                // may occur on a freshly rebuilt player near 0, cannot overwrite the point that
                // playback should resume from.
                if (mVideoPlaybackErrorCounter == 1) {
                    mVideoPlaybackErrorSeekPosition = mSimpleExoPlayer.getCurrentPosition();
                }

                mBuffering.setVisibility(View.VISIBLE);

                if (!mIsNetworkDisconnected) {
                    if (mVideoPlaybackErrorCounter <= 2) {
                        Log.w(TAG, "playback error counter is " + mVideoPlaybackErrorCounter + ", retrying after 5 seconds with the same URL ...");
                        // Removes the pending retry before replacing it, so at most one retry is
                        // ever scheduled.
                        if (mVideoPlaybackErrorRunnable != null) {
                            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                        }
                        mVideoPlaybackErrorRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The handler belongs to the main thread, so this body already
                                // runs there, and runOnUiThread executes it immediately.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSimpleExoPlayer != null) {
                                            long playbackPosition = mSimpleExoPlayer.getCurrentPosition();
                                            // Prepares again with the position reset but the state
                                            // kept, then seeks back to the position read just
                                            // before. The retry resumes from where the player
                                            // stood.
                                            mSimpleExoPlayer.prepare(mediaSource, true, false /* do not reset state */);
                                            mSimpleExoPlayer.seekTo(playbackPosition);
                                        }
                                    }
                                });
                            }
                        };
                        mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, 5000);
                    } else {
                        // The toast text can be overridden by a "video_playback_error" entry in
                        // the DictionaryPreferences store. Otherwise it falls back to the bundled
                        // string.
                        SharedPreferences dictionaryPrefs = getSharedPreferences("DictionaryPreferences", Activity.MODE_PRIVATE);
                        String playbackErrorText = dictionaryPrefs.getString("video_playback_error", getString(R.string.video_playback_error));
                        Toast.makeText(VideoPlaybackActivity.this, playbackErrorText, Toast.LENGTH_LONG).show();

                        // The delay starts at 10000 ms and grows by half on each reload: 10 s,
                        // then 15 s, 22.5 s and 33.75 s. The cast to int truncates any fraction of
                        // a millisecond. A READY or ENDED state resets it to 0.
                        if (mVideoPlaybackErrorDelay == 0) {
                            mVideoPlaybackErrorDelay = 10000;
                        } else {
                            mVideoPlaybackErrorDelay = (int) (mVideoPlaybackErrorDelay * 1.5);
                        }

                        Log.w(TAG, "playback error counter is " + mVideoPlaybackErrorCounter + ", retrying after " + mVideoPlaybackErrorDelay / 1000 + " seconds, reloading video details from server ...");
                        if (mVideoPlaybackErrorRunnable != null) {
                            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                        }
                        mVideoPlaybackErrorRunnable = new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The reload goes through onVideoAvailable. Because the
                                        // counter is above 0 there, the new player keeps its state
                                        // on prepare and seeks to the position captured on the
                                        // first error.
                                        loadVideoDetailsFromServer(mSelectedVideo.getId());
                                    }
                                });
                            }
                        };
                        mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, mVideoPlaybackErrorDelay);

                        // The report sends the stored username, with "<guest>" as the default,
                        // along with device details, the URL, the error count and both error
                        // strings. A successful response is ignored and a failure is only logged.
                        SharedPreferences apiPrefs = getSharedPreferences("ApiPreferences", Activity.MODE_PRIVATE);
                        String username = apiPrefs.getString("username", "<guest>");
                        mApi.reportPlaybackError(username,
                                PlaybackTimer.getInstance(VideoPlaybackActivity.this).getDeviceNotifier().getDeviceId(),
                                PlaybackTimer.getInstance(VideoPlaybackActivity.this).getDeviceNotifier().getDeviceName(),
                                mSelectedVideo.getUrl(), "video", mSelectedVideo.getId(),
                                mVideoPlaybackErrorCounter, videoPlaybackErrorMessage, videoPlaybackErrorInfo,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject result) {
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.e(TAG, "Could not sent playback error report: " + error.toString());
                                    }
                                });
                    }
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Log.i(TAG, "onPositionDiscontinuity: " + reason);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.i(TAG, "onPlaybackParametersChanged");
            }

            @Override
            public void onSeekProcessed() {
                Log.i(TAG, "onSeekProcessed");
            }
        });
        // State is reset only on a clean start. After errors, the seek goes to the captured
        // position, which is 0 on a first load.
        mSimpleExoPlayer.prepare(mediaSource, true, mVideoPlaybackErrorCounter <= 0);
        mSimpleExoPlayer.seekTo(mVideoPlaybackErrorSeekPosition);

        // A cast manager is used only when the services check passes and
        // VideoCastManager.getInstance does not throw. Otherwise every cast branch below is
        // skipped.
        if (Utils.checkGooglePlayServices(VideoPlaybackActivity.this)) {
            try {
                mCastManager = VideoCastManager.getInstance();
            } catch (IllegalStateException e) {
                mCastManager = null;
            }
        }
        else {
            mCastManager = null;
        }

        boolean playLocally = true;

        if (mCastManager != null) {
            mCastManager.addMediaRouterButton(mMediaRouteButton);
            // When a cast application connects, local playback is paused and launchCast hands the
            // video over at the current local position. A failed remote load makes the consumer
            // disconnect.
            mVideoCastConsumer = new VideoCastConsumerImpl() {
                @Override
                public void onCastAvailabilityChanged(boolean castPresent) {
                    Log.i(TAG, "onCastAvailabilityChanged => " + castPresent);
                    mMediaRouteButton.setVisibility(castPresent ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                    Log.i(TAG, "onApplicationConnected: " + sessionId);
                    mSimpleExoPlayer.setPlayWhenReady(false);
                    mCastSessionId = sessionId;
                    launchCast();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    Toast.makeText(VideoPlaybackActivity.this, getString(R.string.connection_temp_lost), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onConnectivityRecovered() {
                    Toast.makeText(VideoPlaybackActivity.this, getString(R.string.connection_recovered), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onMediaLoadResult(int statusCode) {
                    super.onMediaLoadResult(statusCode);
                    if (statusCode != CastStatusCodes.SUCCESS) {
                        Log.e(TAG, "onMediaLoadResult: " + statusCode);
                        if (mCastManager != null) {
                            mCastManager.disconnect();
                        }
                    }
                }
            };
            mCastManager.addVideoCastConsumer(mVideoCastConsumer);

            mMediaRouteButton.setVisibility(mCastManager.isAnyRouteAvailable() ? View.VISIBLE : View.INVISIBLE);

            // Casting starts when the device is connected but has no media, when remote media
            // information is null, or when mMediaInfo exists and its content id differs. Otherwise
            // playLocally stays true, which includes the case where mMediaInfo is still null.
            if (mCastManager.isConnected()) {
                try {
                    if (!mCastManager.isRemoteMediaLoaded()) {
                        // currently connected to chromecast, but not playing anything
                        Log.i(TAG, "starting cast - connected, but no remote media is loaded");
                        launchCast();
                        playLocally = false;
                    }
                    else {
                        // currently connected to chromecast, and remote media is already playing
                        MediaInfo remoteMediaInfo = mCastManager.getRemoteMediaInformation();
                        if (remoteMediaInfo == null) {
                            Log.i(TAG, "starting cast - connected, but getRemoteMediaInformation() returned null");
                            launchCast();
                            playLocally = false;
                        }
                        else if (mMediaInfo != null && remoteMediaInfo.getContentId().compareTo(mMediaInfo.getContentId()) != 0) {
                            Log.i(TAG, "starting cast - connected, but remote media is different than current media");
                            launchCast();
                            playLocally = false;
                        }
                        else {
                            Log.i(TAG, "not starting cast - current media is already loaded on the remote player");
                        }
                    }
                } catch (TransientNetworkDisconnectionException e) {
                    Log.e(TAG, "TransientNetworkDisconnectionException thrown when trying to get remote media information", e);
                } catch (NoConnectionException e) {
                    Log.e(TAG, "NoConnectionException thrown when trying to get remote media information", e);
                }
            }
        }

        if (playLocally) {
            // play only if we're not casting
            mSimpleExoPlayer.setPlayWhenReady(true);
        }

        // Built last, once the player and track selector it wraps exist, so the subtitle button
        // handlers operate on the current player.
        textTracksHelper = new TextTracksHelper(mSimpleExoPlayer, trackSelector);
    }

    /**
     * Refetches the details with the cast session id. A ppv video without a ticket is silently not
     * cast. Otherwise it stores the MediaInfo built from the response and opens the cast
     * controller at the local position in milliseconds, cast to int. A non-200 status, a missing
     * field or a network error is only logged.
     */
    private void launchCast() {
        mApi.cancelAll("Api:getVideo");
        mApi.getVideo(mSelectedVideo.getId(), "castSessId=" + mCastSessionId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        JSONObject jsonVideo = response.getJSONObject("video");
                        Video video = ApiHelper.getVideoFromJson(jsonVideo);
                        video.setPpv(jsonVideo.getBoolean("ppv"));
                        boolean canPlay = true;
                        if (video.isPpv()) {
                            video.setTicket(jsonVideo.getBoolean("has_ticket"));
                            canPlay = video.hasTicket();
                        }
                        if (canPlay) {
                            String videoUrl = jsonVideo.getJSONObject("sources").getString("hls");
                            if (videoUrl == null || videoUrl.isEmpty()) {
                                throw new JSONException(getString(R.string.no_video_source));
                            }
                            video.setUrl(videoUrl);
                            video.setRating((float) jsonVideo.getDouble("rating"));
                            video.setDuration(jsonVideo.getLong("duration"));
                            video.setExternalUrl(jsonVideo.getString("url"));
                            mMediaInfo = Utils.getVideoMediaInfo(video);

                            if (mMediaInfo != null) {
                                mCastManager.startVideoCastControllerActivity(VideoPlaybackActivity.this, mMediaInfo, (int) mSimpleExoPlayer.getCurrentPosition(), true);
                            }
                        }
                    } else {
                        Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            }
        });
    }

    /**
     * Turning info mode off shows a short toast, while turning it on gives no feedback.
     */
    private void turnOffInfoMode() {
        mInfoModeActive = false;
        Toast.makeText(this, "Info mode turned off", Toast.LENGTH_SHORT).show();
    }

    public void turnOnInfoMode() {
        mInfoModeActive = true;
    }

    /**
     * NEW_TASK together with CLEAR_TASK empties the current task before starting the library
     * screen. This activity and anything behind it are gone, and back cannot return here.
     */
    private void redirectVideoLibrary() {
        Intent intent = new Intent(VideoPlaybackActivity.this, TopLevelCategoriesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Splits the milliseconds into hours, minutes, seconds and a millisecond remainder. For
     * example, 3723456 ms becomes 1 h, leaving 123456, then 2 min, leaving 3456, then 3 s and 456
     * ms, giving "01:02:03.456". A value under an hour drops the hour field, so 65432 gives
     * "01:05.432". An unset time gives "?". Locale.US keeps the digits ASCII.
     */
    private static String getTimeString(long timeMs) {
        if (timeMs == C.TIME_UNSET) {
            return "?";
        }
        else {
            long h = TimeUnit.MILLISECONDS.toHours(timeMs);
            timeMs -= TimeUnit.HOURS.toMillis(h);
            long m = TimeUnit.MILLISECONDS.toMinutes(timeMs);
            timeMs -= TimeUnit.MINUTES.toMillis(m);
            long s = TimeUnit.MILLISECONDS.toSeconds(timeMs);
            timeMs -= TimeUnit.SECONDS.toMillis(s);

            if (h > 0) {
                return String.format(Locale.US, "%02d:%02d:%02d.%03d", h, m, s, timeMs);
            }
            else {
                return String.format(Locale.US, "%02d:%02d.%03d", m, s, timeMs);
            }
        }
    }

    private void registerAudioNoisyReceiver() {
        if (!mAudioNoisyReceiverRegistered) {
            getApplicationContext().registerReceiver(mAudioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            getApplicationContext().unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    /**
     * playWhenReady alone counts as playing, so a player that is buffering or idle while set to
     * play reports true.
     */
    @Override
    public boolean isPlaying() {
        return mSimpleExoPlayer != null && mSimpleExoPlayer.getPlayWhenReady();
    }

    /**
     * Playback starts only if audio focus is granted. Without a player the call does nothing.
     */
    @Override
    public void play() {
        if (mSimpleExoPlayer != null) {
            if (mAudioFocusHelper.requestAudioFocus()) {
                mSimpleExoPlayer.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Focus is released unless shouldPlayOnAudioFocus reports true, in which case it is kept so
     * the helper can resume playback. The player is then paused.
     */
    @Override
    public void pause() {
        if (!mAudioFocusHelper.shouldPlayOnAudioFocus()) {
            mAudioFocusHelper.abandonAudioFocus();
        }

        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Unlike pause, this always releases audio focus and also rewinds to 0.
     */
    @Override
    public void stop() {
        mAudioFocusHelper.abandonAudioFocus();

        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setPlayWhenReady(false);
            mSimpleExoPlayer.seekTo(0);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.setVolume(volume);
        }
    }

    /**
     * Clears every row's check so that exactly one row ends up checked after a click sets its own.
     */
    private void uncheckAllSubtitles() {
        int childCount = pickSubtitlesContainer.getChildCount();

        for (int i = 0; i < childCount; i++) {
            ((CheckedTextView) pickSubtitlesContainer.getChildAt(i)).setChecked(false);
        }
    }

    /**
     * Called from onTracksChanged and after each picker choice, so the button follows the tracks
     * of the current stream.
     */
    private void updateSubtitleButton() {
        // the subtitles button shows when the stream has text tracks
        pickSubtitlesButton.setVisibility(textTracksHelper.hasTextTracks() ? View.VISIBLE : View.GONE);
    }

    /**
     * Any visibility other than GONE counts as open, including INVISIBLE.
     */
    public boolean isPickSubstitlesOpen() {
        return pickSubtitles.getVisibility() != View.GONE;
    }

    /**
     * Undoes the open step: hides the panel, shows the description again in case the small-screen
     * rule hid it, and restores the saved controller timeout.
     */
    public void closePickSubstitles() {
        pickSubtitles.setVisibility(View.GONE);
        mVideoDescription.setVisibility(View.VISIBLE);
        mPlayerView.setControllerShowTimeoutMs(controllerShowTimeoutMs);
    }

    /**
     * Needs an initialised helper and a live player. A press while rewinding only stops seeking.
     * Otherwise each press moves the speed 0 to x1, x1 to x2 and x2 to x3, and a press at x3 stops
     * seeking. The runnable is removed before it is posted again, so only one loop runs at the new
     * speed.
     */
    private void fastForwardAutomatic() {
        if (trickPlayHelper == null || !trickPlayHelper.isInitialised() || mSimpleExoPlayer == null) {
            return;
        }

        int rewindSpeed = trickPlayHelper.getRewindSpeed();

        if (rewindSpeed > 0) {
            stopAutomaticSeeking();
            return;
        }

        boolean stopSeeking = false;

        int fastForwardSpeed = trickPlayHelper.getFastForwardSpeed();
        if (fastForwardSpeed > 0) {
            if (fastForwardSpeed == 1) {
                trickPlayHelper.setFastForwardSpeed(2);
                trickPlaySpeed.setText("x2");
            } else if (fastForwardSpeed == 2) {
                trickPlayHelper.setFastForwardSpeed(3);
                trickPlaySpeed.setText("x3");
            } else {
                stopSeeking = true;
            }
        } else {
            trickPlayHelper.setFastForwardSpeed(1);
            trickPlaySpeed.setText("x1");
        }

        if (!stopSeeking) {
            trickPlaySpeed.setVisibility(View.VISIBLE);
            automaticSeekHandler.removeCallbacks(automaticSeekRunnable);
            automaticSeekHandler.post(automaticSeekRunnable);
        }
        else {
            stopAutomaticSeeking();
        }
    }

    /**
     * Mirror of fastForwardAutomatic for the rewind speed. A press while fast forwarding only
     * stops seeking, and a press at x3 stops as well.
     */
    private void rewindAutomatic() {
        if (trickPlayHelper == null || !trickPlayHelper.isInitialised() || mSimpleExoPlayer == null) {
            return;
        }

        int fastForwardSpeed = trickPlayHelper.getFastForwardSpeed();

        if (fastForwardSpeed > 0) {
            stopAutomaticSeeking();
            return;
        }

        boolean stopSeeking = false;

        int rewindSpeed = trickPlayHelper.getRewindSpeed();
        if (rewindSpeed > 0) {
            if (rewindSpeed == 1) {
                trickPlayHelper.setRewindSpeed(2);
                trickPlaySpeed.setText("x2");
            } else if (rewindSpeed == 2) {
                trickPlayHelper.setRewindSpeed(3);
                trickPlaySpeed.setText("x3");
            } else {
                stopSeeking = true;
            }
        } else {
            trickPlayHelper.setRewindSpeed(1);
            trickPlaySpeed.setText("x1");
        }

        if (!stopSeeking) {
            trickPlaySpeed.setVisibility(View.VISIBLE);
            automaticSeekHandler.removeCallbacks(automaticSeekRunnable);
            automaticSeekHandler.post(automaticSeekRunnable);
        }
        else {
            stopAutomaticSeeking();
        }
    }

    /**
     * Zeroes both speeds so that the next automatic start begins at x1. The speed label is hidden
     * only when a helper exists, since it is shown only after one has set a speed.
     */
    private void stopAutomaticSeeking() {
        automaticSeekHandler.removeCallbacks(automaticSeekRunnable);
        if (trickPlayHelper != null) {
            trickPlayHelper.setFastForwardSpeed(0);
            trickPlayHelper.setRewindSpeed(0);

            trickPlaySpeed.setVisibility(View.GONE);
        }
    }

    public boolean isTrickPlayStarted() {
        return trickPlayHelper != null && trickPlayHelper.isStarted();
    }

    /**
     * With saveState true and an initialised helper, the player seeks to the helper's seeking
     * position. Otherwise playback resumes where trick play paused it. playWhenReady is set
     * directly, and audio focus is then requested by the READY branch of onPlayerStateChanged.
     */
    public void stopTrickPlay(boolean saveState) {
        if (trickPlayHelper == null || !trickPlayHelper.isStarted()) {
            return;
        }

        stopAutomaticSeeking();

        trickPlayHelper.stop();

        trickPlayContainer.setVisibility(View.GONE);

        // Turns back on the controller auto-show that startTrickPlay switched off.
        mPlayerView.setControllerAutoShow(true);
        mPlayerView.showController();

        if (mSimpleExoPlayer != null) {
            if (saveState && trickPlayHelper.isInitialised()) {
                mSimpleExoPlayer.seekTo(trickPlayHelper.getSeekingPosition());
            }

            mSimpleExoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Shows the seek position against the full duration through a two-argument string resource.
     * The label is hidden when there is no player or no started, initialised session.
     */
    private void updateTrickPlayTimeline() {
        if (mSimpleExoPlayer == null) {
            trickPlayPosition.setVisibility(View.GONE);
            return;
        }

        if (trickPlayHelper == null || !trickPlayHelper.isInitialised() || !trickPlayHelper.isStarted()) {
            trickPlayPosition.setVisibility(View.GONE);
            return;
        }

        trickPlayPosition.setVisibility(View.VISIBLE);
        trickPlayPosition.setText(getString(
                R.string.trick_play_vod_position,
                Util.getStringForTime(formatBuilder, formatter, trickPlayHelper.getSeekingPosition()),
                Util.getStringForTime(formatBuilder, formatter, mSimpleExoPlayer.getDuration())
        ));
    }

    /**
     * Fills five slots with the thumbs at the current index minus two through plus two, and blanks
     * any slot whose index falls outside the list. For example, index 0 of 10 thumbs leaves slots
     * 1 and 2 transparent and shows thumbs 0, 1 and 2. The time bar moves to the helper's seeking
     * position.
     */
    private void renderTrickPlay() {
        if (trickPlayHelper == null || !trickPlayHelper.isStarted()) {
            return;
        }

        long currentIndex = trickPlayHelper.getCurrentPosition();
        long thumbCount = trickPlayHelper.getThumbs().size();
        long position = trickPlayHelper.getSeekingPosition();

        updateTrickPlayTimeline();
        trickPlayProgress.setPosition(position);

        long currentFrame;

        currentFrame = currentIndex - 2;
        if (currentFrame >= 0 && currentFrame < thumbCount) {
            TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int)currentFrame);
            trickPlayFrame1.setImageBitmap(thumb.getImage());
        }
        else {
            trickPlayFrame1.setImageDrawable(transparentImage);
        }

        currentFrame = currentIndex - 1;
        if (currentFrame >= 0 && currentFrame < thumbCount) {
            TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int)currentFrame);
            trickPlayFrame2.setImageBitmap(thumb.getImage());
        }
        else {
            trickPlayFrame2.setImageDrawable(transparentImage);
        }

        currentFrame = currentIndex;
        if (currentFrame >= 0 && currentFrame < thumbCount) {
            TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int)currentFrame);
            trickPlayFrame3.setImageBitmap(thumb.getImage());
        }
        else {
            trickPlayFrame3.setImageDrawable(transparentImage);
        }

        currentFrame = currentIndex + 1;
        if (currentFrame >= 0 && currentFrame < thumbCount) {
            TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int)currentFrame);
            trickPlayFrame4.setImageBitmap(thumb.getImage());
        }
        else {
            trickPlayFrame4.setImageDrawable(transparentImage);
        }

        currentFrame = currentIndex + 2;
        if (currentFrame >= 0 && currentFrame < thumbCount) {
            TimestampedThumb thumb = trickPlayHelper.getThumbs().get((int)currentFrame);
            trickPlayFrame5.setImageBitmap(thumb.getImage());
        }
        else {
            trickPlayFrame5.setImageDrawable(transparentImage);
        }
    }

    /**
     * Pauses playback and shows the container with a loading indicator while the frames and speed
     * buttons stay hidden. It reads the duration and start offset of the current timeline window.
     * The first call builds the helper, which reports readiness through the callback. Later calls
     * restart the existing helper and run the ready step at once, so its URL and window values are
     * those read on the first call.
     */
    private void initTrickPlay(final TrickPlayHelper.Callback onReady) {
        if (mSimpleExoPlayer == null) {
            return;
        }


        trickPlayToggleFrames(View.GONE);

        trickPlayContainer.setVisibility(View.VISIBLE);
        trickPlayPlay.requestFocus();

        trickPlayRewind.setVisibility(View.GONE);
        trickPlayFastForward.setVisibility(View.GONE);
        trickPlayPosition.setText("");

        mSimpleExoPlayer.setPlayWhenReady(false);

        Timeline.Window window = new Timeline.Window();
        mSimpleExoPlayer.getCurrentTimeline().getWindow(mSimpleExoPlayer.getCurrentWindowIndex(), window);

        String videoUrl = mSelectedVideo.getTrickPlayUrl();

        trickPlayLoading.setVisibility(View.VISIBLE);

        trickPlayProgress.setDuration(window.getDurationMs());
        trickPlayProgress.setPosition(0);

        if (trickPlayHelper == null) {
            trickPlayHelper = new TrickPlayHelper(
                this,
                videoUrl,
                window.getPositionInFirstPeriodMs(),
                window.getDurationMs(),
                helper -> onTrickPlayReady(helper, onReady)
            );
        }
        else {
            trickPlayHelper.start();
            onTrickPlayReady(trickPlayHelper, onReady);
        }
    }

    /**
     * Returns early if the player was released while thumbs were loading. Otherwise it reveals the
     * controls, shows the frames only in advanced mode, jumps to the thumb matching the paused
     * playback position (a negative index is ignored) and then runs the caller's callback.
     */
    private void onTrickPlayReady(final TrickPlayHelper helper, TrickPlayHelper.Callback callback) {
        if (mSimpleExoPlayer == null) {
            return;
        }

        trickPlayLoading.setVisibility(View.GONE);
        trickPlayToggleFrames(helper.isAdvanced() ? View.VISIBLE : View.GONE);
        trickPlayRewind.setVisibility(View.VISIBLE);
        trickPlayFastForward.setVisibility(View.VISIBLE);

        int currentPosition = helper.getThumbPositionForTime(mSimpleExoPlayer.getCurrentPosition());
        if (currentPosition >= 0) {
            helper.setCurrentPosition(currentPosition);
            renderTrickPlay();
        }

        callback.onReady(helper);
    }

    private void trickPlayToggleFrames(int visibility) {
        trickPlayFrameController1.setVisibility(visibility);
        trickPlayFrameController2.setVisibility(visibility);
        trickPlayFrameController3.setVisibility(visibility);
        trickPlayFrameController4.setVisibility(visibility);
        trickPlayFrameController5.setVisibility(visibility);
    }

    /**
     * A key-started request is refused while the controller is visible, so D-pad input stays with
     * the controller. Every request also needs a player in STATE_READY, which holds even while
     * paused.
     */
    private boolean canStartTrickPlay(boolean fromKeyEvent) {
        if (fromKeyEvent && isControllerVisible) {
            return false;
        }

        return mSimpleExoPlayer != null && mSimpleExoPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Hides the controller and stops it from showing itself, so player state changes do not cover
     * trick play. Once ready, focus goes to the centre frame in advanced mode or to the play
     * button otherwise.
     */
    public boolean startTrickPlay(boolean fromKeyEvent) {
        if (canStartTrickPlay(fromKeyEvent)) {
            mPlayerView.hideController();
            mPlayerView.setControllerAutoShow(false);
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
     * When no speed is set, rewindAutomatic starts at x1. Pressing the key again during trick play
     * passes the same checks, so initTrickPlay runs again and the speed moves up one step.
     */
    public boolean trickPlayRewind(boolean fromKeyEvent) {
        if (canStartTrickPlay(fromKeyEvent)) {
            initTrickPlay(helper -> {
                rewindAutomatic();
                trickPlayRewind.requestFocus();
            });
            return true;
        }

        return false;
    }

    /**
     * Mirror of trickPlayRewind. Once the helper is ready, fastForwardAutomatic starts or raises
     * the speed, and focus moves to the fast forward button.
     */
    public boolean trickPlayFastForward(boolean fromKeyEvent) {
        if (canStartTrickPlay(fromKeyEvent)) {
            initTrickPlay(helper -> {
                fastForwardAutomatic();
                trickPlayFastForward.requestFocus();
            });
            return true;
        }

        return false;
    }

    /**
     * Maps player state constants to names for the state log line. Any other value is logged as
     * UNKNOWN.
     */
    private String getStateString(final int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_ENDED:
                return "ENDED";
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_READY:
                return "READY";
            default:
                return "UNKNOWN";
        }
    }

}
