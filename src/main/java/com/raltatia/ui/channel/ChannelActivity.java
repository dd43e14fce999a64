/*
 * Shows a loading screen, fetches the channel list through the Api singleton into the shared
 * ChannelProvider, and then swaps in the list, guide or fullscreen player fragment chosen by
 * initialFragment. It owns a SimpleExoPlayer that is built in onStart and released in onStop.
 * Fragments reach that player through the SimpleExoPlayerControl methods, which prepare HLS or
 * progressive sources and pass player and media source events through proxy listeners whose
 * targets the fragments swap. Remote key presses are routed to whichever tagged fragment,
 * "channel_playback_fragment" or "channel_guide_fragment", is visible. Between onResume and
 * onPause a connectivity receiver shows network snackbars and restarts failed playback after the
 * network reconnects.
 */
package com.raltatia.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.analytics.PlaybackAnalytics;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.TextTracksHelper;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelGuideRequestedListener;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.notify.PlaybackTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments call back into the activity through the listener interfaces and
 * SimpleExoPlayerControl. The BandwidthMeter.EventListener implementation only writes debug logs.
 */
public class ChannelActivity extends BaseActivity
        implements OnChannelSelectedListener,
                   OnChannelGuideRequestedListener,
                   OnChannelNumberRequestedListener,
                   SimpleExoPlayerControl,
                   BandwidthMeter.EventListener {

    /**
     * Fully qualified class name used as the tag for most log lines; the key-up log and the
     * bandwidth logs use their own tags.
     */
    private static final String TAG = ChannelActivity.class.getName();

    /**
     * Intent extra read once in onCreate. Any value other than EXTRA_CHANNEL_TYPE_OTT selects
     * social broadcasts, and a missing extra means OTT.
     */
    public static final String EXTRA_CHANNEL_TYPE = "channel_type";
    public static final int EXTRA_CHANNEL_TYPE_OTT = 0x101;
    public static final int EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS = 0x102;
    /**
     * Id of the channel to make current when the guide or player opens first. The default of 0
     * means none, because launchRequestedFragment only applies ids above 0.
     */
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    /**
     * Intent extra that picks the screen launchRequestedFragment shows once the list has loaded.
     * Its values repeat the numbers of the channel type constants, but they are read from a
     * different extra, so the two never mix.
     */
    public static final String INITIAL_FRAGMENT = "INITIAL_FRAGMENT";

    public static final int INITIAL_FRAGMENT_CHANNEL_LIST = 0x101;
    public static final int INITIAL_FRAGMENT_CHANNEL_GUIDE = 0x102;
    public static final int INITIAL_FRAGMENT_CHANNEL_PLAYER = 0x103;

    /**
     * Set once in onCreate. It gates both VideoCastManager UI counter calls so the increment in
     * onResume and the decrement in onPause stay paired.
     */
    private boolean mIsCastEnabled;

    /**
     * Fragment container, also used as the snackbar anchor when the layout has no dedicated
     * snackbar container.
     */
    private View mRootView;

    /**
     * Shared singleton, cleared and refilled by every loadChannels call. Its current channel is
     * the one the player, the guide and the history all follow.
     */
    private final ChannelProvider mChannelProvider = ChannelProvider.getInstance();

    private Api mApi;

    private BroadcastReceiver mConnectivityChangeReceiver;

    /**
     * Holds the one pending 250 ms task that re-enables channel changes; changeChannel cancels and
     * replaces it on every accepted change.
     */
    private Timer mChangeChannelTimer;
    /**
     * Volatile because the timer thread sets it back to true while the UI thread reads it in
     * changeChannel.
     */
    private volatile boolean mChangeChannelAllowed = true; // Set true as default, set false when changing channel, set true after change is done

    /**
     * Shown first in onCreate; loadRadioChannels updates its message.
     */
    private LoadingFragment mLoadingFragment;
    /**
     * A single instance reused for every selection, so key handlers can call its methods directly.
     */
    private ChannelFullscreenFragment mChannelFullscreenFragment;
    /**
     * Created lazily by getErrorFragment and then reused with a new title and message.
     */
    private ErrorFragment mErrorFragment;

    /**
     * Obtained in onCreate, stopped in onStop, and exposed to fragments through getPlaybackTimer.
     */
    private PlaybackTimer mPlaybackTimer;

    /**
     * True when the requested channel type is not OTT. It is passed to the list and guide
     * fragments and picks the empty-list message.
     */
    boolean mSocialBroadcasts;

    /**
     * Updated as the user moves between screens, so a reload from onRestart or onResume returns to
     * the same kind of screen.
     */
    private int initialFragment;
    /**
     * Channel id reapplied by launchRequestedFragment after a reload; onChannelSelected and the
     * guide paths keep it current.
     */
    private int extraChannelId;
    /**
     * Loading flags are set before a request and cleared only when its success listener runs.
     * onStop cancels each request whose flag is still set, and onRestart resends the OTT and
     * social requests.
     */
    boolean mOttChannelsLoading = false;
    boolean mSocialBroadcastsLoading = false;
    boolean mRadioChannelsLoading = false;

    // Player stuff
    private Handler mMainHandler;
    /**
     * Non-null only between setupPlayer in onStart and releasePlayer in onStop; the play and
     * select methods return early while it is null.
     */
    private SimpleExoPlayer mSimpleExoPlayer;
    /**
     * Added to the player once. Fragments change only its target through
     * setExoPlayerEventListener, so listeners are swapped without touching the player.
     */
    private ExoPlayerEventListenerProxy mExoPlayerEventListenerProxy;
    /**
     * Attached to every media source the play methods create; cancelMediaSourceEventListeners
     * clears its target while leaving it attached.
     */
    private MediaSourceEventListenerProxy mMediaSourceEventListenerProxy;
    private DefaultBandwidthMeter mBandwidthMeter;
    /**
     * Shared by the HLS and progressive sources, so both report transfers to mBandwidthMeter.
     */
    private DataSource.Factory mMediaDataSourceFactory;
    private TextTracksHelper textTracksHelper;
    private PlaybackAnalytics playbackAnalytics;
    private ConstraintLayout mPlaybackAnalyticsView;
    /**
     * Count of playback errors kept through the public setter and increment methods. When it is
     * above 0, dismissing the reconnect snackbar triggers restartPlayback.
     */
    private int mVideoPlaybackErrorCounter = 0;
    /**
     * Retry delay kept for fragments; incrementVideoPlaybackErrorDelay grows it by half each call.
     */
    private int mVideoPlaybackErrorDelay = 0;
    /**
     * URL most recently prepared. onChannelSelected compares against it so reselecting the same
     * stream does not stop it.
     */
    private String mPreviousPlaybackUrl;

    /**
     * True after the receiver sees the network lost with no other connection. It keeps the
     * snackbars to one per transition and is reset in onPause.
     */
    private boolean mIsNetworkDisconnected = false;

    // Count of right-key presses toward opening the playback analytics overlay
    private int launchPlaybackAnalytics = 0;

    /**
     * Removing the saved fragment key before super.onCreate stops the support library from
     * recreating old fragments, so every creation starts again from the loading fragment and a
     * fresh channel load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Drop saved fragment state
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);

        // Check is Google Play services available
        mIsCastEnabled = Utils.checkGooglePlayServices(this);

        setContentView(R.layout.activity_channels);
        // Keeps the display on while this window is showing, so the screen timeout does not
        // interrupt viewing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRootView = findViewById(R.id.container);

        mPlaybackAnalyticsView = findViewById(R.id.analytics);

        mApi = Api.getInstance(getApplicationContext());

        mLoadingFragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_channels_list));
        mChannelFullscreenFragment = new ChannelFullscreenFragment();
        // The loading fragment fills the container until launchRequestedFragment or an error
        // fragment replaces it. commitAllowingStateLoss avoids the exception a plain commit throws
        // after state has been saved.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, mLoadingFragment);
        fragmentTransaction.commitAllowingStateLoss();

        // Get intent extras
        initialFragment = getIntent().getIntExtra(INITIAL_FRAGMENT, INITIAL_FRAGMENT_CHANNEL_LIST);
        extraChannelId = getIntent().getIntExtra(EXTRA_CHANNEL_ID, 0);
        int channelType = getIntent().getIntExtra(EXTRA_CHANNEL_TYPE, EXTRA_CHANNEL_TYPE_OTT);
        // For example, an extra of EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS (0x102) gives true, and a
        // missing extra falls back to 0x101 and gives false.
        mSocialBroadcasts = (channelType != EXTRA_CHANNEL_TYPE_OTT);

        mPlaybackTimer = PlaybackTimer.getInstance(this);

        // The request is asynchronous; the player it will feed is built later, in onStart.
        loadChannels(mSocialBroadcasts);
    }

    /**
     * The player is rebuilt on every start and released in onStop, so a player reference kept by a
     * fragment across a stop points to a released instance.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Setup UI player
        setupPlayer();
    }

    /**
     * Only the OTT and social flags are checked here, so a radio request cancelled in onStop is
     * not resent.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // A channel list request that onStop cancelled is sent again.
        if (mOttChannelsLoading || mSocialBroadcastsLoading) {
            loadChannels(mSocialBroadcasts);
        }
    }

    /**
     * A new receiver is built and registered on every resume and unregistered in onPause, so
     * connectivity broadcasts are only handled in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mConnectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // compareTo returning 0 means the action equals CONNECTIVITY_ACTION. The filter
                // registers only that action, so the else branch just logs.
                if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    // A network that is connected or still connecting counts as up. The snackbar
                    // is shown only on a transition from the disconnected state, so repeated
                    // connected broadcasts show nothing.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                        Log.d(TAG, "Got network isConnected()");
                        if (null != mRootView && mIsNetworkDisconnected) {
                            Snackbar snackbar;
                            // Prefers the dedicated coordinator container if the current layout
                            // has one, otherwise anchors on the root view.
                            CoordinatorLayout container = mRootView.findViewById(R.id.network_status_snackbar_container);
                            if (null != container) {
                                snackbar = Snackbar.make(container, R.string.network_connected, Snackbar.LENGTH_SHORT);
                            }
                            else {
                                snackbar = Snackbar.make(mRootView, R.string.network_connected, Snackbar.LENGTH_SHORT);
                            }
                            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

                                @Override
                                public void onDismissed(Snackbar transientBottomBar, int event) {
                                    super.onDismissed(transientBottomBar, event);
                                    // Restart failed playback once the connected message is dismissed
                                    if (mVideoPlaybackErrorCounter > 0) {
                                        restartPlayback();
                                    }
                                }

                            });
                            snackbar.show();
                        }
                        mIsNetworkDisconnected = false;
                    }
                    else if (activeNetworkInfo != null && activeNetworkInfo.getState() != NetworkInfo.State.DISCONNECTED) {
                        Log.d(TAG, "Ignoring network info state: " + activeNetworkInfo.getState().toString());
                    }
                    else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)) {
                        Log.d(TAG, "Got network disconnect and there is no other connection available");
                        if (null != mRootView && !mIsNetworkDisconnected) {
                            Snackbar snackbar;
                            CoordinatorLayout container = mRootView.findViewById(R.id.network_status_snackbar_container);
                            if (null != container) {
                                snackbar = Snackbar.make(container, R.string.network_disconnected, Snackbar.LENGTH_INDEFINITE);
                            }
                            else {
                                snackbar = Snackbar.make(mRootView, R.string.network_disconnected, Snackbar.LENGTH_INDEFINITE);
                            }
                            snackbar.show();
                        }
                        mIsNetworkDisconnected = true;
                    }
                    else {
                        // Reached when EXTRA_NO_CONNECTIVITY is false, meaning another network is
                        // still available.
                        Log.d(TAG, "Got network disconnect, but we still have connectivity");
                    }
                }
                else {
                    Log.e(TAG, "Unknown intent action: " + intent.getAction());
                }
            }
        };
        registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (mIsCastEnabled) {
            try {
                VideoCastManager.getInstance().incrementUiCounter();
            }
            catch (IllegalStateException e) {
                // No connection or service being disconnected already
            }
        }

        // Reload channels if the loaded channel type differs from the requested one
        if (!mSocialBroadcastsLoading && !mOttChannelsLoading && mChannelProvider.getSize() > 0 && mSocialBroadcasts != mChannelProvider.isSocialBroadcasts()) {
            loadChannels(mSocialBroadcasts);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Nulling the receiver keeps a second onPause from unregistering it twice.
        if (mConnectivityChangeReceiver != null) {
            unregisterReceiver(mConnectivityChangeReceiver);
            mConnectivityChangeReceiver = null;
            // Reset disconnect state so no stale warning is shown after resuming
            mIsNetworkDisconnected = false;
        }

        if (mIsCastEnabled) {
            try {
                VideoCastManager.getInstance().decrementUiCounter();
            }
            catch (IllegalStateException e) {
                // No connection or service being disconnected already
            }
        }

    }

    /**
     * Releasing the player here pairs with setupPlayer in onStart. The loading flags stay set
     * after the requests are cancelled, which is how onRestart knows to resend them.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Stop UI player
        releasePlayer();

        // Stop timer
        mPlaybackTimer.stop();

        // Make sure API requests do not remain if still on going
        if (mOttChannelsLoading) {
            // Cancels by the tag string passed to Api.cancelAll; each string has to match the tag
            // given to that request.
            mApi.cancelAll("Api:getOTTChannels");
        }
        if (mSocialBroadcastsLoading) {
            mApi.cancelAll("Api:getSocialBroadcasts");
        }
        if (mRadioChannelsLoading) {
            mApi.cancelAll("Api:getRadioChannels");
        }

    }

    /**
     * Plain selections go through the two-argument form with back stack recording allowed.
     */
    @Override
    public void onChannelSelected(Channel channel) {
        onChannelSelected(channel, true);
    }

    /**
     * Ignored when there is no player, which covers the time between onStop and onStart. Channels
     * flagged by isTvEverywhere() or isSling() are handed to Utils and do not change the history
     * or the current channel. initialFragment is set to the player so a later reload reopens
     * playback on this channel.
     */
    @Override
    public void onChannelSelected(Channel channel, boolean addToBackStack) {
        if (isDestroyed() || isFinishing() || mSimpleExoPlayer == null) {
            return;
        }

        if (channel.isTvEverywhere()) {
            Utils.launchTvEverywhereChannel(this, channel);
            return;
        }

        if (channel.isSling()) {
            Utils.launchSlingChannel(this, channel);
            return;
        }

        // Store as previous
        History.getInstance(this).setHistoryChannelId(channel.getId());
        // Set current channel
        mChannelProvider.setCurrent(channel);

        // Stop current stream
        if (Utils.isPreviousUri(mPreviousPlaybackUrl, channel.getUrl()) == false) {
            mSimpleExoPlayer.stop();
        }

        // Start fullscreen channel
        initialFragment = INITIAL_FRAGMENT_CHANNEL_PLAYER;
        extraChannelId = channel.getId();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, mChannelFullscreenFragment, "channel_playback_fragment");
        // An entry is added only while the back stack is empty. For example, a selection from the
        // list adds one entry; a later selection made while the player shows adds none, so one
        // back press returns to the list.
        if (addToBackStack && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commitAllowingStateLoss();

    }

    /**
     * Returns early if the guide is already visible, so repeated requests do not stack copies.
     * initialFragment becomes the player, not the guide, so a reload after this path reopens
     * playback.
     */
    @Override
    public void onChannelGuideRequested() {
        Fragment fragmentGuide = getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
        if (fragmentGuide != null && fragmentGuide.isVisible()) {
            return;
        }
        initialFragment = INITIAL_FRAGMENT_CHANNEL_PLAYER;
        Channel channel = mChannelProvider.getCurrent();
        if (channel != null) {
            extraChannelId = channel.getId();
        }
        fragmentGuide = ChannelGuideFragment.newInstance(mSocialBroadcasts);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragmentGuide, "channel_guide_fragment");
        // Unlike the guide key in onKeyDown, this path records a back stack entry, so back returns
        // to the previous screen.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Channels flagged by isTvEverywhere() or isSling() are launched after a delay. For any other
     * channel, the history and current channel are updated and the fullscreen fragment is asked to
     * change channel, so the number picks the channel directly instead of stepping to it.
     */
    @Override
    public void onChannelNumberRequested(int number) {
        final Channel channel = mChannelProvider.getByNumber(number);
        if (channel.isTvEverywhere()) {
            // The launch is delayed 350 ms on a Timer thread and then posted back to the UI
            // thread, because fragment and activity calls must run there. Each call starts its own
            // Timer, which ends once its task has run.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Hide the OSD while launching TvE APP
                            mChannelFullscreenFragment.hideChannelChanger();
                            Utils.launchTvEverywhereChannel(ChannelActivity.this, channel);
                        }

                    });
                    timer.cancel();
                }

            }, 350);
            return;
        }
        // Same delayed launch as above for channels flagged by isSling(), with its own Timer.
        if (channel.isSling()) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Hide the OSD while launching Sling APP
                            mChannelFullscreenFragment.hideChannelChanger();
                            Utils.launchSlingChannel(ChannelActivity.this, channel);
                        }

                    });
                    timer.cancel();
                }

            }, 350);
            return;
        }

        // Store as previous
        History.getInstance(this).setHistoryChannelId(channel.getId());
        // Set current channel
        mChannelProvider.setCurrent(channel);
        // Initiate channel change
        mChannelFullscreenFragment.changeChannel();

    }

    @Override
    public SimpleExoPlayer getSimpleExoPlayer() {
        return mSimpleExoPlayer;
    }

    @Override
    public TextTracksHelper getTextTracksHelper() {
        return textTracksHelper;
    }

    @Override
    public String getPreviousPlaybackUrl() {
        return mPreviousPlaybackUrl;
    }

    /**
     * Returns early while there is no player. The URL is recorded before preparing so
     * onChannelSelected can compare against it. In this prepare overload the second and third
     * arguments are resetPosition and resetState, so the position is reset and isMultiVariant
     * decides whether player state is reset too.
     */
    @Override
    public void playLiveStream(String url, boolean isMultiVariant) {
        if (isDestroyed() || isFinishing() || mSimpleExoPlayer == null) {
            return;
        }
        mPreviousPlaybackUrl = url;
        // Creates the media source (HLS) and add it to the exoplayer
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
        // Events arrive on mMainHandler and go through the proxy, so the fragment that is
        // currently registered receives them.
        mediaSource.addEventListener(mMainHandler, mMediaSourceEventListenerProxy);
        mSimpleExoPlayer.prepare(mediaSource, true, isMultiVariant);
    }

    /**
     * Same guard and URL bookkeeping as playLiveStream, but for a progressive stream. The
     * single-argument prepare resets both position and state.
     */
    @Override
    public void playRadioStream(String url) {
        if (isDestroyed() || isFinishing() || mSimpleExoPlayer == null) {
            return;
        }
        mPreviousPlaybackUrl = url;
        // Creates the media source (MP3 STREAM) and add it to the exoplayer
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
        mediaSource.addEventListener(mMainHandler, mMediaSourceEventListenerProxy);
        mSimpleExoPlayer.prepare(mediaSource);

    }

    @Override
    public void setExoPlayerEventListener(Player.EventListener eventListener) {
        mExoPlayerEventListenerProxy.setEventListener(eventListener);
    }

    @Override
    public void setMediaSourceEventListener(MediaSourceEventListener mediaSourceEventListener) {
        mMediaSourceEventListenerProxy.setEventListener(mediaSourceEventListener);
    }

    @Override
    public void cancelMediaSourceEventListeners() {
        mMediaSourceEventListenerProxy.setEventListener(null);
    }

    /**
     * Intercept KEYCODE_CHANNEL_UP/DOWN
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Re-enabling channel changes on every release means a held key is limited to one change
        // per 250 ms, while separate presses are not slowed down.
        Log.d("onKeyUp", event.toString());

        // Always allow change channel after key released
        mChangeChannelAllowed = true;

        // Handle playback keys (if fullscreen player showing)
        ChannelFullscreenFragment fragmentPlayback = (ChannelFullscreenFragment) getSupportFragmentManager().findFragmentByTag("channel_playback_fragment");
        // Keys are handled only while the playback fragment shows and trick play is off. In that
        // case the selection moved on key-down is handed to the fragment's changeChannel on
        // release.
        if (fragmentPlayback != null && fragmentPlayback.isVisible() && !fragmentPlayback.isTrickPlayStarted()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_DPAD_UP:
                    resetLaunchPlaybackAnalytics();
                    // While the subtitle picker is open the up and down keys belong to it, so no
                    // channel change is made.
                    if (!fragmentPlayback.isPickSubstitlesOpen()) {
                        mChannelFullscreenFragment.changeChannel();
                    }
                    break;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    resetLaunchPlaybackAnalytics();
                    if (!fragmentPlayback.isPickSubstitlesOpen()) {
                        mChannelFullscreenFragment.changeChannel();
                    }
                    break;
                // Right does not reset the counter, so consecutive right presses keep counting
                // toward the analytics overlay in tryLaunchPlaybackAnalytics.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return super.onKeyUp(keyCode, event);
                // Center does not reset the counter either. On release it shows channel info
                // unless the subtitle picker or the analytics overlay is open.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (!fragmentPlayback.isPickSubstitlesOpen() && mPlaybackAnalyticsView.getVisibility() == View.GONE) {
                        fragmentPlayback.showChannelInfo();
                    }
                    return super.onKeyUp(keyCode, event);
                default:
                    // Any other key released breaks the run of right presses.
                    resetLaunchPlaybackAnalytics();
                    return super.onKeyUp(keyCode, event);
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Intercept KEYCODE_CHANNEL_UP/DOWN
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are checked in a fixed order: the guide key first, then the fullscreen player, then
        // the guide, and anything left goes to super.
        Log.d(TAG, event.toString());

        // KEYCODE_BUTTON_7 acts as a second guide key. Both need a non-empty channel list.
        if ((keyCode == KeyEvent.KEYCODE_GUIDE || keyCode == KeyEvent.KEYCODE_BUTTON_7) && mChannelProvider.getSize() > 0) {
            Fragment fragmentGuide = getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
            if (fragmentGuide != null && fragmentGuide.isVisible()) {
                // Guide already showing: play the channel selected in it
                onChannelSelected(mChannelProvider.getCurrent());
                return true;
            }
            // This guide replaces the container without a back stack entry, and initialFragment is
            // set to the guide so a reload returns to it.
            initialFragment = INITIAL_FRAGMENT_CHANNEL_GUIDE;
            Channel channel = mChannelProvider.getCurrent();
            if (channel != null) {
                extraChannelId = channel.getId();
            }
            fragmentGuide = ChannelGuideFragment.newInstance(mSocialBroadcasts);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, fragmentGuide, "channel_guide_fragment");
            fragmentTransaction.commitAllowingStateLoss();
            return true;
        }

        // Handle playback keys (if fullscreen player showing)
        ChannelFullscreenFragment fragmentPlayback = (ChannelFullscreenFragment) getSupportFragmentManager().findFragmentByTag("channel_playback_fragment");
        if (fragmentPlayback != null && fragmentPlayback.isVisible()) {
            // If playback error is visible restart playback on any valid user action
            if (fragmentPlayback.setupPlayerTimeout() == true) {
                return true;
            }
            // If trickplay on do not intercept keys
            if (fragmentPlayback.isTrickPlayStarted()) {
                return super.onKeyDown(keyCode, event);
            }
            // Show channel information OSD
            if (keyCode == KeyEvent.KEYCODE_NOTIFICATION) {
                mChannelFullscreenFragment.showChannelInfo();
                return true;
            }
            // Up moves to next() and down to previous() in the provider. Channels flagged by
            // isTvEverywhere() or isSling() are launched at once, with no delay as in the numbered
            // path, and the key is consumed even when changeChannel ignores it during the 250 ms
            // lock.
            switch (keyCode) {
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_DPAD_UP:
                   if (!fragmentPlayback.isPickSubstitlesOpen()) {
                        Channel channel = mChannelProvider.next();
                        if (channel.isTvEverywhere()) {
                            Utils.launchTvEverywhereChannel(this, channel);
                        } else if (channel.isSling()) {
                            Utils.launchSlingChannel(this, channel);
                        } else {
                            changeChannel(channel);
                        }
                        return true;
                    }
                    // With the subtitle picker open the key falls through to the later checks and
                    // super, so the picker gets it.
                    break;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (!fragmentPlayback.isPickSubstitlesOpen()) {
                        Channel channel = mChannelProvider.previous();
                        if (channel.isTvEverywhere()) {
                            Utils.launchTvEverywhereChannel(this, channel);
                        } else if (channel.isSling()) {
                            Utils.launchSlingChannel(this, channel);
                        } else {
                            changeChannel(channel);
                        }
                        return true;
                    }
                    break;
                // Starts trick play. When startTrickPlay returns false the key goes on to the
                // remaining handlers.
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (fragmentPlayback.startTrickPlay(true)) {
                        return true;
                    }
                    break;
                // Right starts trick play when it can; otherwise the press counts toward the
                // analytics overlay.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (fragmentPlayback.startTrickPlay(true)) {
                        return true;
                    }
                    tryLaunchPlaybackAnalytics();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (fragmentPlayback.trickPlayRewind(true)) {
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (fragmentPlayback.trickPlayFastForward(true)) {
                        return true;
                    }
                    break;
                // Only auto-repeats of a held center key are consumed; the first press goes on to
                // super. The tip shows at repeat 40 and the overlay opens on every repeat above
                // 65, so holding past the tip opens it.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (event.getRepeatCount() > 0) {
                        if (event.getRepeatCount() == 40) {
                            Toast.makeText(this, R.string.activate_playback_analytics_tip, Toast.LENGTH_SHORT).show();
                        } else if (event.getRepeatCount() > 65) {
                            mPlaybackAnalyticsView.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                    break;
                default:
                    // Digits 0 to 9 go to the fullscreen fragment's number entry; any other key
                    // breaks out and reaches the guide check and super.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_0:
                            mChannelFullscreenFragment.handleDigit(0); return true;
                        case KeyEvent.KEYCODE_1:
                            mChannelFullscreenFragment.handleDigit(1); return true;
                        case KeyEvent.KEYCODE_2:
                            mChannelFullscreenFragment.handleDigit(2); return true;
                        case KeyEvent.KEYCODE_3:
                            mChannelFullscreenFragment.handleDigit(3); return true;
                        case KeyEvent.KEYCODE_4:
                            mChannelFullscreenFragment.handleDigit(4); return true;
                        case KeyEvent.KEYCODE_5:
                            mChannelFullscreenFragment.handleDigit(5); return true;
                        case KeyEvent.KEYCODE_6:
                            mChannelFullscreenFragment.handleDigit(6); return true;
                        case KeyEvent.KEYCODE_7:
                            mChannelFullscreenFragment.handleDigit(7); return true;
                        case KeyEvent.KEYCODE_8:
                            mChannelFullscreenFragment.handleDigit(8); return true;
                        case KeyEvent.KEYCODE_9:
                            mChannelFullscreenFragment.handleDigit(9); return true;
                    }
                    break;
            }
        }

        // Handle playback preview number keys (while channel guide is showing)
        ChannelGuideFragment fragmentGuide = (ChannelGuideFragment) getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
        // Page keys move the guide a page at a time, and digits go to the guide's own number
        // entry.
        if (fragmentGuide != null && fragmentGuide.isVisible()) {
            // If playback error is visible restart playback on any valid user action
            if (fragmentGuide.setupPlayerTimeout() == true) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                fragmentGuide.moveChannelPageUp();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                fragmentGuide.moveChannelPageDown();
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    fragmentGuide.handleDigit(0); return true;
                case KeyEvent.KEYCODE_1:
                    fragmentGuide.handleDigit(1); return true;
                case KeyEvent.KEYCODE_2:
                    fragmentGuide.handleDigit(2); return true;
                case KeyEvent.KEYCODE_3:
                    fragmentGuide.handleDigit(3); return true;
                case KeyEvent.KEYCODE_4:
                    fragmentGuide.handleDigit(4); return true;
                case KeyEvent.KEYCODE_5:
                    fragmentGuide.handleDigit(5); return true;
                case KeyEvent.KEYCODE_6:
                    fragmentGuide.handleDigit(6); return true;
                case KeyEvent.KEYCODE_7:
                    fragmentGuide.handleDigit(7); return true;
                case KeyEvent.KEYCODE_8:
                    fragmentGuide.handleDigit(8); return true;
                case KeyEvent.KEYCODE_9:
                    fragmentGuide.handleDigit(9); return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes things in order: the analytics overlay, then a guide popup, then trick play or
     * the subtitle picker, and only then the normal back action. An IllegalStateException from the
     * fragment manager is logged instead of crashing.
     */
    @Override
    public void onBackPressed() {
        try {

            if (mPlaybackAnalyticsView.getVisibility() == View.VISIBLE) {
                mPlaybackAnalyticsView.setVisibility(View.GONE);
                return;
            }

            // Hide channel guide if visible
            ChannelGuideFragment fragmentGuide = (ChannelGuideFragment) getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
            if (fragmentGuide != null && fragmentGuide.isVisible()) {
                // closePopup returning false means no popup was open, so the guide itself is
                // popped or the activity exits.
                if (fragmentGuide.closePopup() == false)
                    super.onBackPressed();
                return;
            }

            // Hide fullscreen player if visible
            ChannelFullscreenFragment fragmentPlayback = (ChannelFullscreenFragment) getSupportFragmentManager().findFragmentByTag("channel_playback_fragment");
            if (fragmentPlayback != null && fragmentPlayback.isVisible()) {
                if (fragmentPlayback.isTrickPlayStarted()) {
                    fragmentPlayback.stopTrickPlay(false);
                }
                else if (fragmentPlayback.isPickSubstitlesOpen()) {
                    fragmentPlayback.closePickSubstitles();
                }
                else {
                    super.onBackPressed();
                }
                return;
            }

            // Otherwise exit app
            super.onBackPressed();
        }
        catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Releases any earlier player first, so a second call does not leak one. The handler is made
     * on the calling thread, which is the UI thread in onStart, so bandwidth and media source
     * callbacks run there.
     */
    private void setupPlayer() {
        // Release any previous UI player
        releasePlayer();

        mMainHandler = new Handler();

        mBandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        mBandwidthMeter.addEventListener(mMainHandler,
                new BandwidthMeter.EventListener() {

                    @Override
                    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
                        if (Log.isLoggable("HLS-Adaptive-Streaming", Log.DEBUG)) {
                            Log.d("HLS-Adaptive-Streaming", "onBandwidthSample: elapsedMs = " + elapsedMs + ", bytes = " + bytes + ", bitrate: " + bitrate);
                        }
                    }

                });
        // Adaptive selection lets the player switch HLS variants based on the bandwidth meter's
        // estimates.
        ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        // Create a default LoadControl
        LoadControl loadControl = new DefaultLoadControl();
        // Create the player
        mSimpleExoPlayer = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(mBandwidthMeter).build();

        // Produces DataSource instances through which media data is loaded.
        mMediaDataSourceFactory = new DefaultDataSourceFactory(this, mBandwidthMeter, new DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name)), mBandwidthMeter, 16000, 16000, false));

        // Now we are prepared for ExoPlayer & MediaSource events
        mExoPlayerEventListenerProxy = new ExoPlayerEventListenerProxy(null);
        // The proxies start with no target; fragments set one later, and events that arrive before
        // then have nowhere to go.
        mSimpleExoPlayer.addListener(mExoPlayerEventListenerProxy);
        mMediaSourceEventListenerProxy = new MediaSourceEventListenerProxy(null);

        // When ready plays immediately
        mSimpleExoPlayer.setPlayWhenReady(true);

        // Create text tracks helper
        textTracksHelper = new TextTracksHelper(mSimpleExoPlayer, trackSelector);

        // Create playback analytics
        playbackAnalytics = new PlaybackAnalytics(mSimpleExoPlayer, trackSelector, mBandwidthMeter, mPlaybackAnalyticsView);
        // The analytics listener writes into mPlaybackAnalyticsView, which is shown by the remote
        // key gestures.
        mSimpleExoPlayer.addAnalyticsListener(playbackAnalytics);

    }

    /**
     * Nulling the field turns on the null guards in the select and play methods until setupPlayer
     * runs again.
     */
    private void releasePlayer() {
        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }
    }

    /**
     * Attempts to change channel, if previous channel change is not finished ignores request.
     *
     * @param channel   - Channel to change to
     */
    private void changeChannel(Channel channel) {
        if (mChangeChannelAllowed) {
            textTracksHelper.disableTextTracks();

            History.getInstance(this).setHistoryChannelId(channel.getId());
            mChannelProvider.setCurrent(channel);
            mChannelFullscreenFragment.showChannelInfo(true);
            mChangeChannelAllowed = false;
            // Cancelling the old timer ends its thread and leaves one pending re-enable task at a
            // time.
            if (mChangeChannelTimer != null) {
                mChangeChannelTimer.cancel();
                mChangeChannelTimer = null;
            }
            mChangeChannelTimer = new Timer();
            mChangeChannelTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    mChangeChannelAllowed = true;
                }

            }, 250);
        }
    }

    /**
     * Only one ErrorFragment exists. Later errors overwrite its title and message through the
     * setters instead of creating another fragment.
     */
    private ErrorFragment getErrorFragment(String title, CharSequence message) {
        if (mErrorFragment == null) {
            mErrorFragment = ErrorFragment.newInstance(title, message);
        }
        else {
            mErrorFragment.setTitle(title);
            mErrorFragment.setMessage(message);
        }
        return mErrorFragment;
    }

    private void showErrorFragment(ErrorFragment errorFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, errorFragment);
        fragmentTransaction.commitAllowingStateLoss();
        // Runs the replace at once, so the fragment is attached before callers call
        // setButtonDefaultAction on it.
        fragmentManager.executePendingTransactions();
    }

    /**
     * The provider is cleared before the request, so channels from an earlier list never mix with
     * the new one. The loading flag for this type stays set until the success listener runs.
     */
    private void loadChannels(final boolean socialBroadcasts) {
        // Make sure we do not have previous list of channels
        mChannelProvider.clear();

        if (socialBroadcasts) {
            mSocialBroadcastsLoading = true;
        }
        else {
            mOttChannelsLoading = true;
        }

        mApi.getChannels(socialBroadcasts, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (socialBroadcasts) {
                    mSocialBroadcastsLoading = false;
                }
                else {
                    mOttChannelsLoading = false;
                }
                // Get reference to categories
                Map<String, ArrayList<Channel>> categories = mChannelProvider.getCategories();
                // Try parsing
                try {
                    // status is a field of the JSON body. For example, a status of 404 with the
                    // title "Not found" gives the heading "404. Not found", and reason becomes the
                    // message.
                    if (response.getInt("status") != 200) {
                        // Server reported an error status
                        ErrorFragment errorFragment = getErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                        showErrorFragment(errorFragment);
                        errorFragment.setButtonDefaultAction();
                        return;
                    }
                    // The type is recorded only after a good status, so the mismatch check in
                    // onResume compares against a list that really loaded.
                    mChannelProvider.setSocialBroadcasts(socialBroadcasts);
                    JSONArray channels = response.getJSONArray("channels");
                    for (int index = 0; index < channels.length(); index++) {
                        JSONObject channelOb = channels.getJSONObject(index);
                        String category = channelOb.getJSONObject("category").getString("name");
                        // Parse channel
                        int channelNo = 0;
                        try {
                            channelNo = channelOb.getInt("stb_number");
                        }
                        catch (JSONException e) {
                            channelNo = channelOb.getInt("id");
                        }

                        // name, id and img.medium are required; a missing one throws JSONException
                        // and ends the whole parse.
                        Channel channel = new Channel(channelNo, channelOb.getString("name"));
                        channel.setId(channelOb.getInt("id"));
                        channel.setImageUrl(channelOb.getJSONObject("img").getString("medium"));

                        // channel_type is optional. Only the two values below set a flag, and any
                        // other value leaves the channel as a normal stream.
                        if (channelOb.has("channel_type")) {
                            String channelType = channelOb.getString("channel_type");
                            if (channelType.equals("tveverywhere_channel")) {
                                channel.setIsTvEverywhere(true);

                                if (channelOb.has("tve_url")) {
                                    channel.setTveUrl(channelOb.getString("tve_url"));
                                }
                                if (channelOb.has("tve_program_id")) {
                                    channel.setTveProgramId(channelOb.getString("tve_program_id"));
                                }
                            }
                            else if (channelType.equals("sling_channel")) {
                                channel.setIsSling(true);
                            }
                        }

                        // Each optional boolean is set only when its key is present, so absent
                        // keys keep Channel's defaults.
                        if (channelOb.has("is_hd")) {
                            channel.setIsHd(channelOb.getBoolean("is_hd"));
                        }
                        if (channelOb.has("is_adult")) {
                            channel.setIsAdult(channelOb.getBoolean("is_adult"));
                        }
                        if (channelOb.has("is_catchup_tv")) {
                            channel.setIsCatchUpTv(channelOb.getBoolean("is_catchup_tv"));
                        }
                        if (channelOb.has("is_premium")) {
                            channel.setIsPremium(channelOb.getBoolean("is_premium"));
                        }
                        if (channelOb.has("is_omniverse")) {
                            channel.setOmniverse(channelOb.getBoolean("is_omniverse"));
                        }
                        // Fields for time shift
                        if (channelOb.has("dvr")) {
                            channel.setDvr(channelOb.getBoolean("dvr"));
                        }
                        if (channelOb.has("live_dvr")) {
                            channel.setLiveDvr(channelOb.getBoolean("live_dvr"));
                        }
                        // Add channel to provider
                        mChannelProvider.add(channel);
                        // Add channel to category list of channels
                        ArrayList<Channel> categoryChannels = categories.get(category);
                        // The map comes from the provider, so put changes the provider's own
                        // categories. The first channel of a category creates its list, and each
                        // list keeps the order of the response.
                        if (categoryChannels == null) {
                            categoryChannels = new ArrayList<>();
                            categoryChannels.add(channel);
                            categories.put(category, categoryChannels);
                        }
                        else {
                            categoryChannels.add(channel);
                        }
                    }
                }
                catch (JSONException e) {
                    // TextUtils.isEmpty also covers a null message, and toString is logged then.
                    // Channels parsed before the failing entry stay in the provider.
                    Log.e(TAG, ((!TextUtils.isEmpty(e.getMessage())) ? e.getMessage() : e.toString()));
                    ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title), getResources().getString(R.string.json_error_message));
                    showErrorFragment(errorFragment);
                    errorFragment.setButtonDefaultAction();
                    return;
                }
                // If we got here list is loaded, launch requested fragment
                launchRequestedFragment();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, ((!TextUtils.isEmpty(error.getMessage())) ? error.getMessage() : error.toString()));
                // Network and HTTP failures show a generic communication error.
                ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title), getResources().getString(R.string.communication_error_details));
                showErrorFragment(errorFragment);
                errorFragment.setButtonDefaultAction();
            }

        });
    }

    /**
     * Unlike loadChannels, this does not clear the provider. Radio channels are added to it and
     * grouped by genre.
     */
    private void loadRadioChannels(final boolean favorites) {
        mRadioChannelsLoading = true;
        mLoadingFragment.setMessage(getResources().getString(R.string.loading_radio_channels_list));
        mApi.getRadioChannels(favorites, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mRadioChannelsLoading = false;
                // Get reference to genres
                Map<String, ArrayList<Channel>> genres = mChannelProvider.getGenres();
                // Try parsing
                try {
                    // Same body status check as loadChannels, with the same "status. title"
                    // heading.
                    if (response.getInt("status") != 200) {
                        // Server reported an error status
                        ErrorFragment errorFragment = getErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                        showErrorFragment(errorFragment);
                        errorFragment.setButtonDefaultAction();
                        return;
                    }
                    JSONArray channels = response.getJSONArray("radios");
                    for (int index = 0; index < channels.length(); index++) {
                        JSONObject channelOb = channels.getJSONObject(index);
                        String genre = channelOb.getJSONObject("genre").getString("name");
                        // Parse channel
                        int channelNo = 0;
                        try {
                            channelNo = channelOb.getInt("stb_number");
                        }
                        catch (JSONException e) {
                            channelNo = channelOb.getInt("id");
                        }
                        Channel channel = new Channel(channelNo, channelOb.getString("name"));
                        // description, genre.name and img.large are required here as well; a
                        // missing one aborts the parse with the JSON error.
                        channel.setDescription(channelOb.getString("description"));
                        channel.setIsRadio(true);
                        channel.setId(channelOb.getInt("id"));
                        channel.setImageUrl(channelOb.getJSONObject("img").getString("large"));
                        channel.setGenre(genre);
                        // Add channel to provider
                        mChannelProvider.add(channel);
                        // Add channel to genre list of channels
                        ArrayList<Channel> genreChannels = genres.get(genre);
                        // Channels are grouped by genre name the same way loadChannels groups by
                        // category.
                        if (genreChannels == null) {
                            genreChannels = new ArrayList<>();
                            genreChannels.add(channel);
                            genres.put(genre, genreChannels);
                        }
                        else {
                            genreChannels.add(channel);
                        }
                    }
                }
                catch (JSONException e) {
                    Log.e(TAG, ((!TextUtils.isEmpty(e.getMessage())) ? e.getMessage() : e.toString()));
                    ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title), getResources().getString(R.string.json_error_message));
                    showErrorFragment(errorFragment);
                    errorFragment.setButtonDefaultAction();
                    return;
                }
                // Sort channels by their numbers
                Collections.sort(mChannelProvider.getChannels(), new Comparator<Channel>() {

                    @Override
                    public int compare(Channel o1, Channel o2) {
                        // Sorts the list from getChannels() by ascending number. For example, 12
                        // against 7 gives 5, so 7 comes first. Collections.sort is stable, so
                        // equal numbers keep their parsed order.
                        return o1.getNumber() - o2.getNumber();
                    }

                });
                // If we got here list is loaded, launch requested fragment
                launchRequestedFragment();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, ((!TextUtils.isEmpty(error.getMessage())) ? error.getMessage() : error.toString()));
                ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title), getResources().getString(R.string.communication_error_details));
                showErrorFragment(errorFragment);
                errorFragment.setButtonDefaultAction();
            }

        });
    }

    /**
     * With an empty list it shows an error whose title depends on the channel type and whose
     * message is empty. Otherwise it restores the current channel from history and opens the
     * screen in initialFragment.
     */
    private void launchRequestedFragment() {
        // Check if there are any channels to begin with
        if (ChannelProvider.getInstance().getSize() == 0) {
            ErrorFragment errorFragment = getErrorFragment(mSocialBroadcasts ? getString(R.string.no_social_broadcasts_available) : getString(R.string.no_ott_channels_available), "");
            showErrorFragment(errorFragment);
            errorFragment.setButtonDefaultAction();
            return;
        }
        // Get recently active channel id and set current channel accordingly, if history value is not
        // available (user has not watched any channels yet) the current channel is left unchanged
        int channelId = History.getInstance(this).getHistoryChannelId();
        // setCurrentById throws IndexOutOfBoundsException when the id is not in the list; it is
        // caught, and the current channel stays as setCurrentById left it.
        if (channelId > 0) {
            try {
                ChannelProvider.getInstance().setCurrentById(channelId);
            }
            catch (IndexOutOfBoundsException ignored) {
                Log.e(TAG, "Could not set previously stored channel ID " + channelId + ", defaulting to first channel");
            }
        }
        // Now launch requested fragment
        switch (initialFragment) {
            case INITIAL_FRAGMENT_CHANNEL_LIST:
                ChannelListFragment fragmentChannelList = ChannelListFragment.newInstance(mSocialBroadcasts);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, fragmentChannelList);
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case INITIAL_FRAGMENT_CHANNEL_GUIDE:
                // If we have Id of selected channel set current channel
                if (extraChannelId > 0) {
                    try {
                        ChannelProvider.getInstance().setCurrentById(extraChannelId);
                    }
                    catch (IndexOutOfBoundsException ignored) {
                        Log.e(TAG, "Could not set initial channel ID " + extraChannelId + ", defaulting to first channel");
                    }
                }
                ChannelGuideFragment fragmentChannelGuide = ChannelGuideFragment.newInstance(mSocialBroadcasts);
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, fragmentChannelGuide, "channel_guide_fragment");
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case INITIAL_FRAGMENT_CHANNEL_PLAYER:
                // If we have Id of selected channel set current channel
                if (extraChannelId > 0) {
                    try {
                        ChannelProvider.getInstance().setCurrentById(extraChannelId);
                    }
                    catch (IndexOutOfBoundsException ignored) {
                        Log.e(TAG, "Could not set initial channel ID " + extraChannelId + ", defaulting to first channel");
                    }
                }
                // Set current channel
                Channel channel = ChannelProvider.getInstance().getCurrent();
                // Start fullscreen channel
                if (channel != null) {
                    // Passing false keeps this first player off the back stack, so back from it
                    // exits the activity.
                    onChannelSelected(channel, false);
                }
                break;
        }
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
        // Log.isLoggable is checked first so the string is only built when DEBUG logging is
        // enabled for the "HLS-Adaptive-Streaming" tag.
        if (Log.isLoggable("HLS-Adaptive-Streaming", Log.DEBUG)) {
            Log.d("HLS-Adaptive-Streaming", "onBandwidthSample: elapsedMs = " + elapsedMs + ", bytes = " + bytes + ", bitrate: " + bitrate);
        }
    }

    /**
     * Asks whichever of the player or guide fragments is visible to change to the current channel
     * again; with neither visible it does nothing.
     */
    private void restartPlayback() {
        ChannelFullscreenFragment fragmentPlayback = (ChannelFullscreenFragment) getSupportFragmentManager().findFragmentByTag("channel_playback_fragment");
        if (fragmentPlayback != null && fragmentPlayback.isVisible()) {
            fragmentPlayback.changeChannel();
        }
        else {
            ChannelGuideFragment fragmentGuide = (ChannelGuideFragment) getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
            if (fragmentGuide != null && fragmentGuide.isVisible()) {
                fragmentGuide.changeChannel();
            }
        }
    }

    /**
     * Lets fragments check the network state before retrying playback.
     */
    public boolean isNetworkDisconnected() {
        return mIsNetworkDisconnected;
    }

    public int getVideoPlaybackErrorCounter() {
        return mVideoPlaybackErrorCounter;
    }

    public void setVideoPlaybackErrorCounter(int counter) {
        mVideoPlaybackErrorCounter = counter;
    }

    public void incrementVideoPlaybackErrorCounter() {
        mVideoPlaybackErrorCounter++;
    }

    public int getVideoPlaybackErrorDelay() {
        return mVideoPlaybackErrorDelay;
    }

    public void setVideoPlaybackErrorDelay(int mVideoPlaybackErrorDelay) {
        this.mVideoPlaybackErrorDelay = mVideoPlaybackErrorDelay;
    }

    /**
     * Multiplies by 1.5 and truncates. For example, 1000 becomes 1500, then 2250, then 3375. A
     * delay of 0 stays 0 and a delay of 1 stays 1, so setVideoPlaybackErrorDelay has to seed a
     * larger value first.
     */
    public void incrementVideoPlaybackErrorDelay() {
        mVideoPlaybackErrorDelay = (int)((double)mVideoPlaybackErrorDelay * 1.5);
    }

    /**
     * playbackAnalytics is created in setupPlayer, so it is null before the first onStart.
     */
    public void resetAnalytics() {
        playbackAnalytics.reset();
    }

    public void resetLaunchPlaybackAnalytics() {
        launchPlaybackAnalytics = 0;
    }

    /**
     * Each right press that starts no trick play counts, and other keys reset the count through
     * resetLaunchPlaybackAnalytics. For example, eight right presses in a row open the analytics
     * overlay and restart the count at 0.
     */
    public void tryLaunchPlaybackAnalytics() {
        launchPlaybackAnalytics++;
        if (launchPlaybackAnalytics == 8) {
            launchPlaybackAnalytics = 0;
            mPlaybackAnalyticsView.setVisibility(View.VISIBLE);
        }
    }

    public PlaybackTimer getPlaybackTimer() {
        return mPlaybackTimer;
    }

    /**
     * Callback interface with a single onLoaded method for reporting that a load has finished.
     */
    public interface OnLoadCompleteListener {

        public void onLoaded();

    }

}
