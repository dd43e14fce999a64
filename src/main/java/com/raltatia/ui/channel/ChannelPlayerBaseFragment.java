/*
 * Plays a channel stream inside a fragment. On resume it binds the host's shared player to the
 * view and loads the current channel's details from the API. The result either becomes an error
 * screen or a stream URL handed to the player. Loading runs changeChannel, then (through network
 * callbacks) doChannelChange and doOnCurrentEvent, which checks ticket, liveness and URL before
 * playChannelStream starts the stream and installs a player listener. That listener handles
 * buffering, audio focus, error retries with growing delays, and an idle timeout that shows a
 * prompt and later pauses playback. The Handler runnables for preview cutoff, membership prompt,
 * error retry, timeout and pause share this state and are cancelled on pause and on each channel
 * change; digit input builds a channel number that is dispatched when complete or after three
 * seconds without input.
 */
package com.raltatia.ui.channel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.AudioFocusHelper;
import com.raltatia.ui.helper.ChannelChanger;
import com.raltatia.ui.helper.TextTracksHelper;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.notify.PlaybackTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChannelPlayerBaseFragment extends Fragment implements MediaSourceEventListener, AudioFocusHelper.AudioFocusAwarePlayer
{
    private static final String TAG = ChannelPlayerBaseFragment.class.getSimpleName();

    /**
     * Log tag for the verbose media-source and player traces; every use is wrapped in
     * Log.isLoggable, so these lines only print when this tag is enabled at DEBUG level.
     */
    private static final String TAG_ADAPTIVE_MEDIA_SOURCE = "AdaptiveMediaSource";

    /**
     * Set in onAttach only when the context is a ChannelActivity; most callbacks check it for
     * null, destroyed or finishing before touching views or resources.
     */
    protected ChannelActivity mChannelActivity;
    /**
     * The host's player controller; onAttach requires the context to implement it and throws
     * otherwise.
     */
    protected SimpleExoPlayerControl mSimpleExoPlayerControl;
    protected PlayerView mChannelPlayerView;
    /**
     * Created in onActivityCreated, so handleDigit relies on that having run; it accumulates typed
     * digits into a requested channel number.
     */
    protected ChannelChanger mChannelChanger;
    protected ImageView mRadioPlayer;
    protected TextView mRequestedChannel;
    /**
     * Protected and not assigned in this class; changeChannelByRequest skips notifying when it is
     * null.
     */
    protected OnChannelNumberRequestedListener mChannelNumberRequestedListener;

    /**
     * Process-wide singleton; its getCurrent is reread at each step, so every step acts on
     * whatever channel is current at that moment.
     */
    private ChannelProvider mChannelProvider = ChannelProvider.getInstance();
    /**
     * Countdown for digit entry; replaced on every digit so only the countdown of the last digit
     * can fire.
     */
    private Timer mChannelChangerTimer;
    /**
     * Owned by the activity and shared; this fragment starts it for each non-preview stream and
     * stops it on every error screen.
     */
    private PlaybackTimer mPlaybackTimer;
    private ProgressBar mBuffering;
    private AudioFocusHelper mAudioFocusHelper;
    private TextView mPlaybackError;

    /**
     * Each delayed action is kept as a Runnable next to its own Handler so it can be removed on
     * its own; the Handlers bind to the looper of the thread that constructs the fragment, and
     * their runnables run there.
     */
    private Runnable mPreviewStreamRunnable;
    private Handler mPreviewStreamHandler = new Handler();

    private Runnable mRequiredMembershipRunnable;
    private Handler mRequiredMembershipHandler = new Handler();

    private Runnable mVideoPlaybackErrorRunnable;
    private Handler mVideoPlaybackErrorHandler = new Handler();

    private ViewGroup mPlayerTimeoutContainer;
    private Button mPlayerTimeoutOption;
    private Runnable mPlayerTimeoutRunnable;
    private Handler mPlayerTimeoutHandler = new Handler();

    private ViewGroup mPlayerPausedContainer;
    private Button mPlayerPausedOption;
    private Runnable mPlayerPausedRunnable;
    private Handler mPlayerPausedHandler = new Handler();

    /**
     * When true, setupPlayerTimeout arms the idle timer; it becomes true only after a non-radio,
     * non-preview stream reaches READY or is found already playing, and is cleared before each new
     * stream and on each player error.
     */
    private boolean mShouldPlayerTimeout = false;
    /**
     * True while the timeout prompt is visible; setupPlayerTimeout uses it to decide whether a
     * call dismissed that prompt.
     */
    private boolean mIsPlayerTimeout = false;
    /**
     * True while the paused prompt is visible and playWhenReady has been set to false; clearing it
     * through resetPlayerPaused resumes playback.
     */
    private boolean mIsPlayerPaused = false;

    /**
     * Keeps registration and unregistration paired, since Android throws IllegalArgumentException
     * when unregistering a receiver that is not registered.
     */
    private boolean mAudioNoisyReceiverRegistered = false;
    private final static IntentFilter AUDIO_NOISY_INTENT_FILTER = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Fires when audio output is about to move away from headphones; it acts only if isPlaying
     * reports true and then delegates to pause(), whose effect comes from subclasses that override
     * it.
     */
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered with this receiver lists only this action, so the check just
            // rejects any other intent delivered here.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // pause audio on ACTION_AUDIO_BECOMING_NOISY
                if (isPlaying()) {
                    pause();
                }
            }
        }
    };

    /**
     * Runs before any view exists: binds the player controller, the host activity and its playback
     * timer, creates the audio focus helper, and registers the noisy receiver that onDetach later
     * removes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement the controller interface is rethrown with a
            // message naming the context.
            mSimpleExoPlayerControl = (SimpleExoPlayerControl) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SimpleExoPlayerControl");
        }

        if (context instanceof ChannelActivity) {
            mChannelActivity = (ChannelActivity) context;
        }

        mPlaybackTimer = mChannelActivity.getPlaybackTimer();

        // The helper gets this fragment as its player, so focus changes come back through
        // isPlaying, play, pause, stop and setVolume below.
        mAudioFocusHelper = new AudioFocusHelper(mChannelActivity, this);

        // registers the broadcast receiver that listens for when headphones are unplugged
        registerAudioNoisyReceiver();
    }

    /**
     * Undoes onAttach in order: no more media source events, receiver removed, then audio focus
     * released.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // stop providing media source event events
        mSimpleExoPlayerControl.cancelMediaSourceEventListeners();

        unregisterAudioNoisyReceiver();

        // free audio focus
        mAudioFocusHelper.abandonAudioFocus();
    }

    /**
     * Looks up the player, radio artwork, spinner, error label and channel-number views, and fills
     * both idle prompts with their texts. Both prompt buttons call setupPlayerTimeout, which
     * dismisses whichever prompt is showing and rearms the idle timer.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mChannelPlayerView = view.findViewById(R.id.channel_player);
        // The built-in controls are turned off; this fragment drives the player itself.
        mChannelPlayerView.setUseController(false);

        mRadioPlayer = view.findViewById(R.id.radio_channel_player);
        mBuffering = view.findViewById(R.id.buffering);
        mPlaybackError = view.findViewById(R.id.playback_error);
        mRequestedChannel = view.findViewById(R.id.requested_channel);

        // Each text is looked up by key in these preferences and falls back to the bundled string
        // resource when the key is absent.
        SharedPreferences dictionaryPreferences = mChannelActivity.getSharedPreferences("DictionaryPreferences", Context.MODE_PRIVATE);

        mPlayerTimeoutContainer = view.findViewById(R.id.player_timeout_container);
        TextView playerTimeoutMessage = view.findViewById(R.id.player_timeout_message);
        playerTimeoutMessage.setText(
                dictionaryPreferences.getString("player_timeout_message", getString(R.string.player_timeout_message))
        );
        mPlayerTimeoutOption = view.findViewById(R.id.player_timeout_option);
        mPlayerTimeoutOption.setText(
                dictionaryPreferences.getString("player_timeout_option", getString(R.string.player_timeout_option))
        );
        // While the timeout prompt is showing, setupPlayerTimeout hides it, cancels the pending
        // pause and starts a fresh timeout period.
        mPlayerTimeoutOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupPlayerTimeout();
            }
        });

        mPlayerPausedContainer = view.findViewById(R.id.player_paused_container);
        TextView playerPausedMessage = view.findViewById(R.id.player_paused_message);
        playerPausedMessage.setText(
                dictionaryPreferences.getString("player_paused_message", getString(R.string.player_paused_message))
        );
        mPlayerPausedOption = view.findViewById(R.id.player_paused_option);
        mPlayerPausedOption.setText(
                dictionaryPreferences.getString("player_paused_option", getString(R.string.player_paused_option))
        );
        // While the paused prompt is showing, setupPlayerTimeout hides it and sets playWhenReady
        // back to true through resetPlayerPaused.
        mPlayerPausedOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupPlayerTimeout();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mChannelChanger = new ChannelChanger();
    }

    /**
     * Each resume rebinds the player to this fragment's view and reloads the current channel,
     * which may take the fast path when the same URL is still loaded.
     */
    @Override
    public void onResume() {
        super.onResume();

        // stop providing media source event events
        mSimpleExoPlayerControl.cancelMediaSourceEventListeners();

        // start providing media source event events
        mSimpleExoPlayerControl.setMediaSourceEventListener(this);

        SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();

        // set the PlayerView player
        mChannelPlayerView.setPlayer(player);

        // Runs last so the view already has the player when playback starts.
        changeChannel();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The cancelled tags must match the tags the Api class puts on these requests; Volley does
        // not deliver responses for cancelled requests, so no callback from them runs after pause.
        Api api = Api.getInstance(mChannelActivity);
        api.getRequestQueue().cancelAll("Api:getChannel");
        api.getRequestQueue().cancelAll("Api:getRadioChannel");
        api.getRequestQueue().cancelAll("Api:getCurrentEvent");

        // stop providing media source event events
        mSimpleExoPlayerControl.cancelMediaSourceEventListeners();

        // All five delayed actions are removed so none fires while paused; onResume schedules them
        // again through changeChannel and playback as needed.
        if (mPreviewStreamRunnable != null) {
            mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
        }

        if (mRequiredMembershipRunnable != null) {
            mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
        }

        if (mVideoPlaybackErrorRunnable != null) {
            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
        }

        if (mPlayerTimeoutRunnable != null) {
            mPlayerTimeoutHandler.removeCallbacks(mPlayerTimeoutRunnable);
        }

        if (mPlayerPausedRunnable != null) {
            mPlayerPausedHandler.removeCallbacks(mPlayerPausedRunnable);
        }
    }

    /**
     * Hides only the error label; the player or radio view is shown again by doOnCurrentEvent or
     * playPreviewStream.
     */
    protected void hideErrorLayoutElements() {
        mPlaybackError.setVisibility(View.GONE);
    }

    @Nullable
    private Channel getCurrentChannel()
    {
        Channel channel;

        try {
            channel = mChannelProvider.getCurrent();
        } catch (IndexOutOfBoundsException e) {
            // this should not fail here
            channel = null;
        }

        return channel;
    }

    /**
     * No-argument form used by onResume and by the error retry; no load-complete callback is sent.
     */
    public void changeChannel() {
        changeChannel(null);
    }

    public void changeChannel(final ChannelActivity.OnLoadCompleteListener listener)
    {
        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
            return;
        }

        // Clears the old message and the membership, preview and retry timers of the previous
        // channel; the idle timeout is reset later by playChannelStream.
        hideErrorLayoutElements();

        // cancel any previous required membership prompt
        if (mRequiredMembershipRunnable != null) {
            mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
        }

        // cancel any previous preview stream kept for too long
        if (mPreviewStreamRunnable != null) {
            mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
        }

        // cancel any previous video playback errors
        if (mVideoPlaybackErrorRunnable != null) {
            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
        }

        final Channel channel = getCurrentChannel();
        if (channel == null) {
            return;
        }

        // Fast path: with an error counter of 0 and a matching previous playback URL, the fields
        // stored by the last fetch (live flag, membership, URL) are reused. After any error the
        // counter is above 0, so the details are always refetched.
        if (mChannelActivity.getVideoPlaybackErrorCounter() == 0 && isPreviousUri(channel.getUrl())) {
            doChannelChange(listener);
            return;
        }

        final Api api = Api.getInstance(mChannelActivity);
        // Drops stale detail requests so a slow response for an earlier channel cannot update its
        // Channel object and start playback after a quick change.
        api.getRequestQueue().cancelAll("Api:getChannel");
        api.getRequestQueue().cancelAll("Api:getRadioChannel");

        if (channel.isRadio()) {
            api.getRadioChannel(
                channel.getId(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // The response arrives asynchronously, so the activity may be finishing by
                        // now; in that case nothing is shown.
                        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
                            return;
                        }

                        int httpResponseCode;
                        try {
                            // The JSON body carries its own "status" field; only 200 counts as
                            // success, and a missing field is treated as an API error.
                            httpResponseCode = response.getInt("status");
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                            showErrorScreen(
                                    getResources().getText(R.string.playback_api_error).toString()
                            );
                            return;
                        }

                        if (httpResponseCode == 200) {
                            JSONObject radio; // radio channel information

                            try {
                                // Both the "radio" object and its "live" flag are required; either
                                // one missing shows the API error message.
                                radio = response.getJSONObject("radio");
                                channel.setLive(radio.getBoolean("live"));
                            } catch (JSONException e) {
                                Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                                showErrorScreen(
                                        getResources().getText(R.string.playback_api_error).toString()
                                );
                                return;
                            }

                            String url;
                            try {
                                // A missing stream gets its own message, separate from the API
                                // error, so an unknown-source case can be told apart.
                                url = radio.getString("stream");
                            } catch (JSONException e) {
                                Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                                showErrorScreen(
                                        getResources().getText(R.string.playback_unknown_sources).toString()
                                );
                                return;
                            }
                            channel.setUrl(url);

                            // this will handle channel change - request current/next event from server if needed
                            doOnCurrentEvent(listener);
                        } else {
                            // Unlike the TV branch, a non-200 radio response always shows the
                            // generic communication message and ignores any "reason" field.
                            Log.e(TAG, "Failed to load radio channel details from API: received HTTP response code " + String.valueOf(httpResponseCode));
                            showErrorScreen(
                                    getResources().getText(R.string.communication_error_details).toString()
                            );
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Network error: " + error.toString());
                        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
                            return;
                        }
                        // A network failure replaces the screen with the network error message;
                        // there is no retry from here.
                        showErrorScreen(
                                getResources().getText(R.string.playback_network_error).toString()
                        );
                    }
                }
            );
        } else {
            api.getChannel(
                channel.getId(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
                            return;
                        }

                        int httpResponseCode;
                        try {
                            httpResponseCode = response.getInt("status");
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                            showErrorScreen(
                                    getResources().getText(R.string.playback_api_error).toString()
                            );
                            return;
                        }

                        if (httpResponseCode == 200) {
                            // channel information
                            JSONObject obj;
                            try {
                                // The live flag is stored before the access check, so it is kept
                                // even when the subscription screen is shown.
                                obj = response.getJSONObject("channel");
                                channel.setLive(obj.getBoolean("live"));

                                // Premium without a subscription: server message or bundled text,
                                // an operator id of -1 when absent, a free preview only when
                                // "free_preview" equals "yes", its timeout in seconds, and an
                                // empty preview URL when none is sent. Example:
                                // "free_preview":"yes" with a timeout of 60 gives a 60-second
                                // preview. A "free_preview" key without "free_preview_timeout"
                                // throws and ends as the API error screen instead.
                                if (obj.getBoolean("premium") && !obj.getBoolean("has_subscription")) {
                                    Log.e(TAG, "Trying to access a premium channel without a subscription");
                                    String errorMessage;
                                    if (obj.has("no_subscription_message")) {
                                        errorMessage = obj.getString("no_subscription_message");
                                    } else {
                                        errorMessage = getResources().getText(R.string.premium_channel_access_denied).toString();
                                    }
                                    int operatorId = -1;
                                    if (obj.has("subscription_available_packages")) {
                                        operatorId = obj.getInt("subscription_available_packages");
                                    }
                                    if (obj.has("free_preview")) {
                                        channel.setFreePreview(obj.getString("free_preview").equals("yes") ? true : false);
                                        channel.setFreePreviewTimeout(obj.getInt("free_preview_timeout"));
                                    } else {
                                        channel.setFreePreview(false);
                                        channel.setFreePreviewTimeout(0);
                                    }
                                    String previewStreamUrl = "";
                                    if (obj.has("preview_hls_stream")) {
                                        previewStreamUrl = obj.getString("preview_hls_stream");
                                    }
                                    showSubscriptionErrorScreen(errorMessage, operatorId, previewStreamUrl);
                                    // Returning here leaves the channel's URL, stretching and
                                    // membership fields as they were before this response.
                                    return;
                                }

                            } catch (JSONException e) {
                                Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                                showErrorScreen(
                                        getResources().getText(R.string.playback_api_error).toString()
                                );
                                return;
                            }

                            String url;
                            try {
                                // Multicast is preferred and HLS is the fallback. Example: sources
                                // {"hls": "..."} makes the first lookup throw and the second
                                // succeed. A missing "sources" object fails both lookups and shows
                                // the unknown-sources message.
                                url = obj.getJSONObject("sources").getString("multicast");
                            } catch (JSONException e) {
                                try {
                                    url = obj.getJSONObject("sources").getString("hls");
                                } catch (JSONException e1) {
                                    Log.e(TAG, "Failed to load channel details from API: " + e1.toString());
                                    showErrorScreen(
                                            getResources().getText(R.string.playback_unknown_sources).toString()
                                    );
                                    return;
                                }
                            }
                            channel.setUrl(url);

                            String stretching;
                            // When the key is absent the channel keeps whatever stretching it
                            // already had; only a JSONException sets "uniform".
                            try {
                                if (obj.has("stretching")) {
                                    stretching = obj.getString("stretching");
                                    channel.setStretching(stretching);
                                }
                            } catch (JSONException e) {
                                channel.setStretching("uniform");
                            }

                            // check if user is already logged in
                            try {
                                // Membership data is applied only for logged-out users and needs
                                // all four fields. A missing field sets membership off, even if
                                // earlier setters in this block already ran. The timeout is in
                                // seconds and is multiplied by 1000 when scheduled.
                                if (!api.isLoggedIn()) {
                                    channel.setRequiredMembership(obj.getString("membership_required").equals("yes") ? true : false);
                                    channel.setRequiredMembershipTimeout(obj.getInt("membership_required_timeout"));
                                    channel.setRequiredMembershipTitle(obj.getString("membership_required_message"));
                                    channel.setRequiredMembershipInfo(obj.getString("membership_required_info"));
                                } else {
                                    channel.setRequiredMembership(false);
                                }
                            } catch (JSONException e) {
                                channel.setRequiredMembership(false);
                            }

                            try {
                                // A missing "cdn" object leaves the previous flag unchanged; a
                                // "cdn" without a readable "peering" value turns it off.
                                if (obj.has("cdn")) {
                                    channel.setPeer5(obj.getJSONObject("cdn").getBoolean("peering"));
                                }
                            } catch (JSONException e) {
                                channel.setPeer5(false);
                            }

                            // this will handle channel change - request current/next event from server if needed
                            doChannelChange(listener);
                        } else {
                            // A server "reason" text replaces the bundled message; if it cannot be
                            // read as a string, the bundled text is kept.
                            String errorMessage = getResources().getText(R.string.communication_error_details).toString();
                            if (response.has("reason")) {
                                try {
                                    errorMessage = response.getString("reason");
                                } catch (JSONException e) { }
                            }
                            showErrorScreen(errorMessage);
                            Log.e(TAG, "Failed to load channel details from API: received HTTP response code " + String.valueOf(httpResponseCode) + " - " + errorMessage);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Network error: " + error.toString());
                        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
                            return;
                        }
                        showErrorScreen(
                                getResources().getText(R.string.playback_network_error).toString()
                        );
                    }
                }
            );
        }
    }

    /**
     * Base behaviour ignores operatorId. showErrorScreen stops playback and hides the player
     * before the preview starts; in the reverse order the error screen would stop the preview at
     * once. playPreviewStream shows the player view again while the error label stays visible.
     */
    protected void showSubscriptionErrorScreen(String errorMessage, int operatorId, String previewStreamUrl) {
        showErrorScreen(errorMessage);
        playPreviewStream(previewStreamUrl);
    }

    private void doChannelChange(final ChannelActivity.OnLoadCompleteListener listener)
    {
        final Channel channel = mChannelProvider.getCurrent();

        // check if the current/upcoming event details need to be loaded
        if (channel.isRadio()) {
            doOnCurrentEvent(listener);
        } else {
            Event currentEvent = channel.getCurrentEvent();
            if (currentEvent != null && currentEvent.isCurrent()) {
                doOnCurrentEvent(listener);
            } else {
                Api api = Api.getInstance(mChannelActivity);
                api.getRequestQueue().cancelAll("Api:getCurrentEvent");
                // The callback's channel argument is not used: doOnCurrentEvent rereads the
                // provider, so if the user changed channel in the meantime it acts on the newer
                // channel.
                api.loadCurrentEvent(channel, new OnCurrentEventListener() {
                    @Override
                    public void onCurrentEvent(Channel channel) {
                        doOnCurrentEvent(listener);
                    }
                });
            }
        }
    }

    private void doOnCurrentEvent(final ChannelActivity.OnLoadCompleteListener listener)
    {
        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
            return;
        }

        final Channel channel = mChannelProvider.getCurrent();

        if (!channel.isRadio()) {
            Event currentEvent = channel.getCurrentEvent();
            // Blocks only TV events that are current, marked pay-per-view and lack a ticket; a
            // missing or past event plays normally.
            if (currentEvent != null && currentEvent.isCurrent() && currentEvent.isPpv() && !currentEvent.hasTicket()) {
                Log.e(TAG, "Trying to access a PPV event without a valid ticket");
                showErrorScreen(
                    getResources().getText(R.string.ppv_program_ticket_required).toString()
                );
                if (null != listener) {
                    listener.onLoaded();
                }
                return;
            }
        }

        // The live flag comes from the latest detail fetch, or from an earlier one when
        // changeChannel took the fast path.
        if (!channel.isLive()) {
            showErrorScreen(
                getResources().getText(R.string.playback_channel_offline).toString()
            );
            if (null != listener) {
                listener.onLoaded();
            }
            return;
        }

        String url = channel.getUrl();
        if (url == null) {
            showErrorScreen(
                getResources().getText(R.string.playback_unknown_sources).toString()
            );
            if (null != listener) {
                listener.onLoaded();
            }
            return;
        }

        // The listener is notified before the stream starts, so onLoaded means the details were
        // resolved, not that video is playing.
        if (null != listener) {
            listener.onLoaded();
        }

        // play stream
        playChannelStream(channel, url, false);

        // Radio hides the video surface and shows the radio artwork; video does the reverse.
        if (channel.isRadio()) {
            mChannelPlayerView.setVisibility(View.GONE);
            mRadioPlayer.setVisibility(View.VISIBLE);
        } else {
            mChannelPlayerView.setVisibility(View.VISIBLE);
            mRadioPlayer.setVisibility(View.GONE);
        }

        // cancel any previous required membership prompt
        if (mRequiredMembershipRunnable != null) {
            // Cancelled again here because the fast path in changeChannel reaches this point too
            // and the channel may have changed.
            mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
        }

        // If this channel id is already in the session list, the prompt is shown at once.
        // Otherwise it is scheduled after the channel's timeout and the id is added when it fires.
        // The list is held by the Application object, so it outlives this fragment. Example: a
        // timeout of 120 is posted as 120000 ms.
        if (channel.isRequiredMembership()) {
            if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
                return;
            }

            // do not show required membership prompt if already shown once during current application session
            MyApplication myApplication = (MyApplication) mChannelActivity.getApplication();
            final ArrayList<Integer> expiredRequiredMembershipTimeouts = myApplication.getExpiredRequiredMembershipTimeouts();
            if (expiredRequiredMembershipTimeouts.contains(channel.getId())) {
                Log.d(TAG, "Showing required membership prompt, as the timeout expired");

                // membership required prompt
                showRequiredMembershipScreen(
                        channel.getRequiredMembershipTitle(),
                        channel.getRequiredMembershipInfo()
                );
            } else {
                mRequiredMembershipRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Showing required membership screen, as the timeout expired");

                        // membership required prompt
                        showRequiredMembershipScreen(
                                channel.getRequiredMembershipTitle(),
                                channel.getRequiredMembershipInfo()
                        );

                        // mark the timeout as expired
                        expiredRequiredMembershipTimeouts.add(channel.getId());
                    }
                };
                // The seconds are turned into milliseconds with int arithmetic before posting.
                mRequiredMembershipHandler.postDelayed(mRequiredMembershipRunnable, channel.getRequiredMembershipTimeout() * 1000);
            }
        }
    }

    /**
     * Hook for subclasses that draw the prompt; the base class only logs.
     */
    protected void showRequiredMembershipScreen(String message, String moreInfo) {
        Log.d(TAG, "Required membership screen should be overridden in child classes");
    }

    protected void playChannelStream(final Channel channel, final String url, final boolean isPreviewMode)
    {
        final SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (player == null) {
            return;
        }

        if (isPreviewMode) {
            Log.d(TAG, "Loading preview HLS stream " + url);
        } else {
            Log.d(TAG, "Changing channel to " + url);
        }

        // cancel any previous player timeout
        mShouldPlayerTimeout = false;
        // With the flag cleared, setupPlayerTimeout only cleans up: it hides any prompt, resumes a
        // paused player, and cancels both runnables without arming a new timeout.
        setupPlayerTimeout();

        // start playback timer
        if (!isPreviewMode) {
            mPlaybackTimer.start();
        }

        // prepare the player with the updated data source
        boolean playbackActive = player.getPlayWhenReady() && player.getPlaybackState() == ExoPlayer.STATE_READY;
        if (isPreviousUri(url) && playbackActive) {
            Log.d(TAG, "Requested URL is the same with the previous playback URL, nothing to do ...");

            // if radio or previewing, player timeout is not needed
            if (!channel.isRadio() && !isPreviewMode) {
                mShouldPlayerTimeout = true;
                setupPlayerTimeout();
            }
        } else {
            mChannelActivity.resetAnalytics();

            // The spinner shows at once; the listener hides it on READY.
            mBuffering.setVisibility(View.VISIBLE);
            if (channel.isRadio()) {
                mSimpleExoPlayerControl.playRadioStream(url);
            } else {
                // The second argument is true only while the activity's error counter is 0; the
                // retries from onPlayerError always pass false.
                mSimpleExoPlayerControl.playLiveStream(url, mChannelActivity.getVideoPlaybackErrorCounter() > 0 ? false : true);
            }

            mSimpleExoPlayerControl.setExoPlayerEventListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onTimelineChanged");
                    }
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onTracksChanged");
                    }

                    // disable text tracks by default
                    TextTracksHelper textTracksHelper = mSimpleExoPlayerControl.getTextTracksHelper();
                    textTracksHelper.disableTextTracks();

                    if (!channel.isRadio() && !isPreviewMode) {
                        if (textTracksHelper.hasTextTracks()) {
                            Channel currentChannel = mChannelProvider.getCurrent();
                            if (currentChannel != null && mChannelActivity != null && !mChannelActivity.isFinishing() && !mChannelActivity.isDestroyed()) {
                                textTracksHelper.autoEnableTextTrack(mChannelActivity, currentChannel.getId());
                            }
                        }

                        // Hook that runs after each track change for regular TV, whether or not
                        // text tracks exist.
                        updateSubtitleButton();
                    }
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "loading [" + isLoading + "]");
                    }
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "state: " + getStateString(playbackState));
                    }
                    if (playbackState == ExoPlayer.STATE_BUFFERING) {
                        mBuffering.setVisibility(View.VISIBLE);
                    }
                    // Reaching READY resets the error counter and delay to 0, so the next failure
                    // starts the retry ladder from the first step.
                    if (playbackState == ExoPlayer.STATE_READY) {
                        mChannelActivity.setVideoPlaybackErrorCounter(0);
                        mChannelActivity.setVideoPlaybackErrorDelay(0);

                        mBuffering.setVisibility(View.GONE);

                        // if radio or previewing, player timeout is not needed
                        if (!channel.isRadio() && !isPreviewMode) {
                            // The timeout is armed once per stream, on the first READY. Later
                            // READY transitions after rebuffering find the flag already set, so
                            // they do not restart the idle period.
                            if (!mShouldPlayerTimeout) {
                                mShouldPlayerTimeout = true;
                                setupPlayerTimeout();
                            }
                        }

                        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
                            return;
                        }

                        // request audio focus
                        if (player.getPlayWhenReady()) {
                            // if we fail to acquire audio focus, we need to stop the player
                            if (!mAudioFocusHelper.requestAudioFocus()) {
                                player.setPlayWhenReady(false);
                            }
                        } else {
                            if (!mAudioFocusHelper.shouldPlayOnAudioFocus()) {
                                mAudioFocusHelper.abandonAudioFocus();
                            }
                        }
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onRepeatModeChanged");
                    }
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onShuffleModeEnabledChanged");
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // cancel any previous player timeout
                    mShouldPlayerTimeout = false;
                    setupPlayerTimeout();

                    String errorMessage;
                    String errorDetails;
                    // Each ExoPlaybackException getter must match its type, since a getter for
                    // another type throws IllegalStateException. The message falls back to
                    // toString when getMessage is null.
                    switch (error.type) {
                        case ExoPlaybackException.TYPE_SOURCE:
                            IOException sourceException = error.getSourceException();
                            errorMessage = "SOURCE ERROR: " + (sourceException.getMessage() != null ? sourceException.getMessage() : sourceException.toString());
                            errorDetails = sourceException.toString();
                            Log.e(TAG, errorMessage, sourceException);
                            break;

                        case ExoPlaybackException.TYPE_RENDERER:
                            Exception rendererException = error.getRendererException();
                            errorMessage = "RENDERER ERROR: " + (rendererException.getMessage() != null ? rendererException.getMessage() : rendererException.toString());
                            errorDetails = rendererException.toString();
                            Log.e(TAG, errorMessage, rendererException);
                            break;

                        default:
                            RuntimeException unexpectedException = error.getUnexpectedException();
                            errorMessage = "UNEXPECTED ERROR: " + (unexpectedException.getMessage() != null ? unexpectedException.getMessage() : unexpectedException.toString());
                            errorDetails = unexpectedException.toString();
                            Log.e(TAG, errorMessage, unexpectedException);
                            break;
                    }

                    if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
                        return;
                    }

                    mChannelActivity.incrementVideoPlaybackErrorCounter();

                    mBuffering.setVisibility(View.VISIBLE);

                    if (mChannelActivity == null || mChannelActivity.isNetworkDisconnected()) {
                        // do nothing
                    } else if (mChannelActivity.getVideoPlaybackErrorCounter() <= 2) {
                        Log.w(TAG, "playback error counter is " + mChannelActivity.getVideoPlaybackErrorCounter() + ", retrying after 5 seconds with the same URL ...");

                        // cancel any previous runnable
                        if (mVideoPlaybackErrorRunnable != null) {
                            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                        }
                        // create and run video playback error runnable
                        mVideoPlaybackErrorRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The retry goes through runOnUiThread, which runs it at once when
                                // the Handler's looper is already the main thread.
                                mChannelActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (channel.isRadio()) {
                                            mSimpleExoPlayerControl.playRadioStream(url);
                                        } else {
                                            // Retries always pass false as the second argument,
                                            // matching the non-zero error counter.
                                            mSimpleExoPlayerControl.playLiveStream(url, false);
                                        }
                                    }
                                });
                            }
                        };
                        mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, 5000);
                    } else if (isPreviewMode) {
                        Log.w(TAG, "preview HLS stream playback error");
                        mBuffering.setVisibility(View.GONE);
                    } else {
                        SharedPreferences dictionaryPreferences = mChannelActivity.getSharedPreferences("DictionaryPreferences", Context.MODE_PRIVATE);
                        String errorToast = dictionaryPreferences.getString("channel_playback_error", getString(R.string.channel_playback_error));
                        Toast.makeText(mChannelActivity, errorToast, Toast.LENGTH_LONG).show();

                        // start the video playback error delay with 10 seconds
                        if (mChannelActivity.getVideoPlaybackErrorDelay() == 0) {
                            mChannelActivity.setVideoPlaybackErrorDelay(10000);
                        } else {
                            mChannelActivity.incrementVideoPlaybackErrorDelay();
                        }

                        Log.w(TAG, "playback error counter is " + mChannelActivity.getVideoPlaybackErrorCounter() + ", retrying after " + (mChannelActivity.getVideoPlaybackErrorDelay() / 1000) + " seconds, reloading channel details from server ...");

                        // cancel any previous runnable
                        if (mVideoPlaybackErrorRunnable != null) {
                            mVideoPlaybackErrorHandler.removeCallbacks(mVideoPlaybackErrorRunnable);
                        }
                        // create and run video playback error runnable
                        mVideoPlaybackErrorRunnable = new Runnable() {
                            @Override
                            public void run() {
                                mChannelActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Because the error counter is above 0, changeChannel
                                        // skips its fast path and refetches the channel details,
                                        // which may bring a new URL.
                                        changeChannel();
                                    }
                                });
                            }
                        };
                        mVideoPlaybackErrorHandler.postDelayed(mVideoPlaybackErrorRunnable, mChannelActivity.getVideoPlaybackErrorDelay());

                        // send playback error report to API
                        SharedPreferences loginPreferences = mChannelActivity.getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);
                        String username = loginPreferences.getString("username", "<guest>");
                        Api api = Api.getInstance(mChannelActivity.getApplicationContext());
                        api.reportPlaybackError(
                                username,
                                PlaybackTimer.getInstance(mChannelActivity).getDeviceNotifier().getDeviceId(),
                                PlaybackTimer.getInstance(mChannelActivity).getDeviceNotifier().getDeviceName(),
                                url,
                                "channel",
                                channel.getId(),
                                mChannelActivity.getVideoPlaybackErrorCounter(),
                                errorMessage,
                                errorDetails,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {}
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.e(TAG, "Could not sent playback error report: " + error.toString());
                                    }
                                }
                        );
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onPositionDiscontinuity: " + reason);
                    }
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onPlaybackParametersChanged");
                    }
                }

                @Override
                public void onSeekProcessed() {
                    if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
                        Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onSeekProcessed");
                    }
                }
            });
        }
    }

    /**
     * No-op in the base class; subclasses refresh their subtitle control after each track change.
     */
    protected void updateSubtitleButton() {

    }

    /**
     * Plays only when a free preview is enabled with a positive timeout. If this channel's preview
     * already expired this session, playback is stopped and nothing plays. Otherwise it plays in
     * preview mode, with no playback timer and no idle timeout, then schedules a stop. Example: a
     * timeout of 30 stops after 30000 ms and adds the id, so the next attempt only stops playback.
     */
    protected void playPreviewStream(String streamUrl) {
        final Channel channel = mChannelProvider.getCurrent();
        if (!channel.isFreePreview() || channel.getFreePreviewTimeout() <= 0) {
            Log.d(TAG, "Skipping preview stream playback because it was disabled from admin");
            return;
        }

        // do not show the preview stream if already shown once during current application session
        MyApplication myApplication = (MyApplication) mChannelActivity.getApplication();
        final ArrayList<Integer> expiredPreviewChannels = myApplication.getExpiredPreviewChannels();
        if (expiredPreviewChannels.contains(channel.getId())) {
            Log.d(TAG, "Skipping preview stream playback because it already played this session");
            stopPlayback();
            return;
        }

        playChannelStream(channel, streamUrl, true);
        // Shown again because the preceding error screen hid the player view.
        mChannelPlayerView.setVisibility(View.VISIBLE);

        // cancel any previous preview stream kept for too long
        if (mPreviewStreamRunnable != null) {
            mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
        }

        // prepare stream that should be stopped in channel.getFreePreviewTimeout() seconds
        mPreviewStreamRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Stopping preview stream after " + channel.getFreePreviewTimeout() + " seconds and mark channel preview as expired");

                // stop playing the preview HLS stream
                stopPlayback();

                // mark the preview as expired
                expiredPreviewChannels.add(channel.getId());
            }
        };

        // schedule stopping the preview HLS stream in channel.getFreePreviewTimeout() seconds
        mPreviewStreamHandler.postDelayed(mPreviewStreamRunnable, channel.getFreePreviewTimeout() * 1000);
    }

    private boolean isPreviousUri(final String url)
    {
        String previousPlaybackUrl = mSimpleExoPlayerControl.getPreviousPlaybackUrl();
        return Utils.isPreviousUri(previousPlaybackUrl, url);
    }

    /**
     * stop() halts playback without releasing the player, so the same player instance can be
     * prepared again; with no player this is a no-op.
     */
    protected void stopPlayback() {
        SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (player == null) {
            return;
        }

        player.stop();
    }

    /**
     * Playback is stopped before the views change, so audio from the failed channel ends together
     * with the switch to the message. The spinner and radio artwork are hidden too, so only the
     * label remains. The idle timeout and pending runnables are left as they are.
     */
    protected void showErrorScreen(String message) {
        // stop playback of current channel
        stopPlayback();

        // stop playback timer
        mPlaybackTimer.stop();

        // hide media player
        mChannelPlayerView.setVisibility(View.GONE);

        // hide buffering icon if visible
        mBuffering.setVisibility(View.GONE);

        // hide radio player if visible
        mRadioPlayer.setVisibility(View.GONE);

        // update text content to the provided message
        mPlaybackError.setText(message);

        // show error label
        mPlaybackError.setVisibility(View.VISIBLE);
    }

    public void handleDigit(int digit) {
        // ChannelChanger signals a digit it rejects with IllegalArgumentException; that digit is
        // logged and changes nothing on screen.
        try {
            mChannelChanger.handle(digit);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "invalid digit: " + e.toString());
            return;
        }

        mRequestedChannel.setText(mChannelChanger.getRequestedChannelNumberFormatted());
        mRequestedChannel.setVisibility(View.VISIBLE);

        // Example: pressing 1 then 2 shows "12". If the changer is not complete yet, three seconds
        // without another digit dispatch 12.
        if (mChannelChanger.isComplete()) {
            changeChannelByRequest();
        } else {
            setChannelChangerTimer();
        }
    }

    /**
     * java.util.Timer runs its task on its own background thread, hence runOnUiThread. Cancelling
     * first keeps only one countdown alive.
     */
    private void setChannelChangerTimer() {
        cancelChannelChangerTimer();

        mChannelChangerTimer = new Timer();
        mChannelChangerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mChannelActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeChannelByRequest();
                    }
                });
            }
        },3000);
    }

    /**
     * Cancelling ends the timer's thread; setting the field to null marks that no countdown is
     * pending.
     */
    private void cancelChannelChangerTimer() {
        if (mChannelChangerTimer != null) {
            mChannelChangerTimer.cancel();
            mChannelChangerTimer = null;
        }
    }

    /**
     * The overlay stays visible after a successful request until this is called.
     */
    public void hideChannelChanger() {
        mRequestedChannel.setVisibility(View.GONE);
    }

    private void changeChannelByRequest() {
        // The countdown is cancelled first, since a completed number may arrive before it fires.
        // The listener receives the number and does the actual lookup. When the changer throws
        // IndexOutOfBoundsException, "not found" appears after 0.5 s and the overlay hides after 3
        // s. Reset always runs, so the next digit starts a new number.
        cancelChannelChangerTimer();

        try {
            int requestedChannelNumber = mChannelChanger.getRequestedChannelNumber();
            if (mChannelNumberRequestedListener != null) {
                mChannelNumberRequestedListener.onChannelNumberRequested(requestedChannelNumber);
            }
        } catch (IndexOutOfBoundsException e) {
            Timer notFoundTimer = new Timer();
            notFoundTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mChannelActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRequestedChannel.setText("not found");
                        }
                    });
                    // Each one-shot Timer cancels itself after firing so its thread ends.
                    notFoundTimer.cancel();
                }
            }, 500);

            Timer hideTimer = new Timer();
            hideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mChannelActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRequestedChannel.setVisibility(View.GONE);
                        }
                    });
                    hideTimer.cancel();
                }
            }, 3000);
        }

        mChannelChanger.reset();
    }

    // start MediaSourceEventListener

    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        // Every MediaSourceEventListener callback from here down only logs, and only when the
        // adaptive tag is enabled at DEBUG; none changes playback state.
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onMediaPeriodCreated");
        }
    }

    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onMediaPeriodReleased");
        }
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            // The media interval is printed only when its start time is known; otherwise only the
            // requested URI is logged.
            if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> " + loadEventInfo.dataSpec.uri);
            } else {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadStarted ==> " + loadEventInfo.dataSpec.uri);
            }
        }
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                // Bytes are formatted in short units with the platform Formatter; the load
                // duration is printed as a getTimeString clock string.
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE,
                        "onLoadCompleted for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + ": loaded " +
                                Formatter.formatShortFileSize(mChannelActivity, loadEventInfo.bytesLoaded) + " in " + getTimeString(loadEventInfo.loadDurationMs) + " seconds" +
                                " ==> " + loadEventInfo.dataSpec.uri
                );
            } else {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCompleted: loaded " + Formatter.formatShortFileSize(mChannelActivity, loadEventInfo.bytesLoaded) + " in " + getTimeString(loadEventInfo.loadDurationMs) + " seconds ==> " + loadEventInfo.dataSpec.uri);
            }
        }
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> " + loadEventInfo.dataSpec.uri);
            } else {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "onLoadCanceled ==> " + loadEventInfo.dataSpec.uri);
            }
        }
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        if (Log.isLoggable(TAG_ADAPTIVE_MEDIA_SOURCE, Log.DEBUG)) {
            if (mediaLoadData.mediaStartTimeMs != C.TIME_UNSET) {
                Log.d(TAG_ADAPTIVE_MEDIA_SOURCE, "adaptive media source onLoadError for interval " + getTimeString(mediaLoadData.mediaStartTimeMs) + " - " + getTimeString(mediaLoadData.mediaEndTimeMs) + " ==> " + loadEventInfo.dataSpec.uri);
            } else {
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

    /**
     * Splits milliseconds into hours, minutes, seconds and remainder by subtracting each part.
     * Example: 3723456 gives "01:02:03.456", and 65000 gives "01:05.000". An unset time prints
     * "?". Locale.US keeps the digits ASCII.
     */
    private static String getTimeString(long timeMs) {
        if (timeMs == C.TIME_UNSET) {
            return "?";
        }

        long hours = TimeUnit.MILLISECONDS.toHours(timeMs);
        timeMs -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs);
        timeMs -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs);
        timeMs -= TimeUnit.SECONDS.toMillis(seconds);

        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, timeMs);
        }

        return String.format(Locale.US, "%02d:%02d.%03d", minutes, seconds, timeMs);
    }

    // end MediaSourceEventListener

    public boolean setupPlayerTimeout() {
        // Dismisses whichever prompt is showing: the timeout prompt is hidden, or the paused
        // prompt is hidden and playback resumes. It returns true when one was dismissed. Both
        // runnables are then cancelled, and a new timeout is posted only while
        // mShouldPlayerTimeout is set. The application's timeout value is used directly as
        // milliseconds by postDelayed.
        boolean wasPlayerTimeout = false;

        if (mIsPlayerTimeout) {
            wasPlayerTimeout = true;
            resetPlayerTimeout();
        } else if (mIsPlayerPaused) {
            wasPlayerTimeout = true;
            resetPlayerPaused();
        }

        cancelPlayerTimeout();

        // The reset above runs even while the activity is going away; only arming a new timeout is
        // skipped.
        if (mChannelActivity == null || mChannelActivity.isDestroyed() || mChannelActivity.isFinishing()) {
            return false;
        }

        if (mShouldPlayerTimeout) {
            mPlayerTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    handlePlayerTimeout();
                }
            };

            mPlayerTimeoutHandler.postDelayed(
                mPlayerTimeoutRunnable,
                ((MyApplication) mChannelActivity.getApplication()).getPlayerTimeout()
            );
        }

        return wasPlayerTimeout;
    }

    /**
     * Removes both the pending timeout and the pending pause, so neither prompt appears after
     * this.
     */
    private void cancelPlayerTimeout() {
        if (mPlayerTimeoutRunnable != null) {
            mPlayerTimeoutHandler.removeCallbacks(mPlayerTimeoutRunnable);
        }
        if (mPlayerPausedRunnable != null) {
            mPlayerPausedHandler.removeCallbacks(mPlayerPausedRunnable);
        }
    }

    /**
     * Shows the timeout prompt with focus on its button, then gives the user 30000 ms (30 s) to
     * answer before handlePlayerPaused stops playback.
     */
    protected void handlePlayerTimeout() {
        mIsPlayerTimeout = true;
        mPlayerTimeoutContainer.setVisibility(View.VISIBLE);
        mPlayerTimeoutOption.requestFocus();

        mPlayerPausedRunnable = new Runnable() {
            @Override
            public void run() {
                handlePlayerPaused();
            }
        };
        mPlayerPausedHandler.postDelayed(mPlayerPausedRunnable, 30000);
    }

    protected void resetPlayerTimeout() {
        mIsPlayerTimeout = false;
        mPlayerTimeoutContainer.setVisibility(View.GONE);
    }

    /**
     * Swaps the timeout prompt for the paused prompt. Playback is halted with playWhenReady false,
     * so the stream stays prepared, unlike stopPlayback. The flags and views change even when no
     * player exists.
     */
    protected void handlePlayerPaused() {
        mIsPlayerTimeout = false;
        mPlayerTimeoutContainer.setVisibility(View.GONE);

        mIsPlayerPaused = true;
        mPlayerPausedContainer.setVisibility(View.VISIBLE);
        mPlayerPausedOption.requestFocus();

        // stop playback of current channel
        SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(false);
    }

    /**
     * Reverses handlePlayerPaused: the prompt is hidden and playWhenReady is set to true on the
     * still-prepared player.
     */
    protected void resetPlayerPaused() {
        mIsPlayerPaused = false;
        mPlayerPausedContainer.setVisibility(View.GONE);

        // resume playback of current channel
        SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(true);
    }

    private void registerAudioNoisyReceiver() {
        // Needs the activity as the registering context; the flag stops a second registration of
        // the same receiver.
        if (mChannelActivity != null && !mAudioNoisyReceiverRegistered) {
            mChannelActivity.registerReceiver(mAudioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mChannelActivity != null && mAudioNoisyReceiverRegistered) {
            mChannelActivity.unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    @Override
    public boolean isPlaying() {
        SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();
        if (player != null) {
            return player.getPlayWhenReady();
        }

        return false;
    }

    /**
     * play, pause and stop have empty bodies here; the focus helper and the noisy receiver reach
     * them, so their effect comes from subclasses that override them.
     */
    @Override
    public void play() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void setVolume(float volume) {
        // Volume changes that arrive while the activity is finishing or destroyed, or while the
        // fragment is not added, are ignored.
        if (mChannelActivity != null && !mChannelActivity.isDestroyed() && !mChannelActivity.isFinishing() && isAdded()) {
            SimpleExoPlayer player = mSimpleExoPlayerControl.getSimpleExoPlayer();
            if (player != null) {
                player.setVolume(volume);
            }
        }
    }

    private String getStateString(int state) {
        // Label for the debug trace; any state outside the four known constants prints "UNKNOWN".
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                return "BUFFERING";
            case ExoPlayer.STATE_ENDED:
                return "ENDED";
            case ExoPlayer.STATE_IDLE:
                return "IDLE";
            case ExoPlayer.STATE_READY:
                return "READY";
            default:
                return "UNKNOWN";
        }
    }
}
