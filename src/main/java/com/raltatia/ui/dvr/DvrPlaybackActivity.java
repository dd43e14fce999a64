/*
 * Plays one recording. onCreate reads the event id, onStart asks the server for that recording,
 * and a ready answer with an HLS address builds a fresh ExoPlayer in play. onStop cancels the
 * request and releases the player, keeping its position in mPlaybackPosition, so the next onStart
 * loads again and resumes there. The loading and error fragments take dvr_container, and any error
 * releases the player first. While a player exists, key events reach the player view before the
 * activity.
 */
package com.raltatia.ui.dvr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the recording named by "dvr_item_id" (the id of its event), from the HLS source of its
 * video, in ExoPlayer's player view and controller. A recording that is not ready shows an error.
 */
public class DvrPlaybackActivity extends BaseActivity {

    public static final String EXTRA_DVR_ITEM_ID = "dvr_item_id";

    // Simple logging tag
    private static final String TAG = DvrPlaybackActivity.class.getName();

    private Api mApi;
    /**
     * Event id from the intent. A value of 0 or less means there is nothing to play.
     */
    private int mDvrItemId;
    private PlayerView mPlayerView;
    private SimpleExoPlayer mSimpleExoPlayer;
    private LoadingFragment mLoadingFragment;
    /**
     * The position to return to when the player is rebuilt after a stop.
     */
    private long mPlaybackPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr_playback);
        mApi = Api.getInstance(getApplicationContext());
        mPlayerView = (PlayerView) findViewById(R.id.dvr_player_view);
        // Keeps the screen on for as long as this window is shown, not only during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mDvrItemId = getIntent().getIntExtra(EXTRA_DVR_ITEM_ID, 0);
        // Without a recording this screen hands over to the recordings and closes.
        if (mDvrItemId <= 0) {
            startActivity(new Intent(this, DvrLibraryActivity.class));
            // finish() doesn't stop onCreate from returning normally. The id check in onStart is
            // what keeps this path from loading.
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading on every start, not only in onCreate, rebuilds the player after onStop has
        // released it.
        if (mDvrItemId > 0) {
            loadDvr();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set current 'address'
        History.getInstance(this).setHistoryDvrLibraryPlayer(mDvrItemId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both the pending answer and the player go; releasePlayer saves the position first.
        mApi.cancelAll("Api:getDvr");
        releasePlayer();
    }

    /**
     * Keys go to the player view first: the D-pad shows the controller, and the media keys play,
     * pause and seek. Without a player (loading or error), keys go to the screen as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mSimpleExoPlayer == null) {
            return super.dispatchKeyEvent(event);
        }
        // The activity handles the key itself only when the player view didn't consume it.
        return mPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    private void loadDvr() {
        showLoadingFragment(getString(R.string.loading_dvr_item));
        // Ensures only one answer for this recording can be pending.
        mApi.cancelAll("Api:getDvr");
        mApi.getDvr(mDvrItemId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        Dvr dvr = ApiHelper.getDvrFromJson(response.getJSONObject("dvr"), true);
                        // Playable only when the recording is ready and has a video with a
                        // non-empty HLS address. A recording still in progress, or any other case,
                        // gets the not-ready error.
                        if (dvr.getStatus() == DvrStatus.READY && dvr.getVideo() != null
                                && !TextUtils.isEmpty(dvr.getVideo().getHlsUrl())) {
                            // The loading screen is removed before playback starts.
                            hideLoadingFragment();
                            play(dvr.getVideo().getHlsUrl());
                        } else {
                            showErrorFragment(getString(R.string.dvr_not_ready_title), getString(R.string.dvr_not_ready_message));
                        }
                    } else {
                        // For example, status 404 with title Not Found gives "404. Not Found",
                        // with the reason as the message.
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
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

    private void play(String url) {
        // A late answer for a finishing or destroyed activity builds no player.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Releases any earlier player, which also stores its position, so at most one player
        // exists.
        releasePlayer();

        mSimpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        mPlayerView.setPlayer(mSimpleExoPlayer);

        String userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        // HTTP requests carry a user agent built from the app name. DefaultDataSourceFactory wraps
        // it so non-HTTP URIs can load too.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, new DefaultHttpDataSourceFactory(userAgent));
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)));

        mSimpleExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // At the end the recording is left paused at its start.
                if (state == Player.STATE_ENDED && mSimpleExoPlayer != null) {
                    mSimpleExoPlayer.setPlayWhenReady(false);
                    mSimpleExoPlayer.seekTo(0);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(TAG, "Playback error", error);
                // Any playback failure swaps the player for the error screen, which also releases
                // it.
                showErrorFragment(getString(R.string.dvr_not_ready_title), getString(R.string.no_video_source));
            }
        });

        mSimpleExoPlayer.setMediaSource(mediaSource);
        mSimpleExoPlayer.prepare();
        // Seeks to the saved position, which is 0 on the first play, so a rebuilt player resumes
        // where the last one stopped.
        mSimpleExoPlayer.seekTo(mPlaybackPosition);
        mSimpleExoPlayer.setPlayWhenReady(true);
        // Focus on the player view lets it receive the keys that dispatchKeyEvent forwards.
        mPlayerView.requestFocus();
    }

    private void releasePlayer() {
        if (mSimpleExoPlayer != null) {
            // The position is read before release, and the view is detached so it holds no
            // released player.
            mPlaybackPosition = mSimpleExoPlayer.getCurrentPosition();
            mPlayerView.setPlayer(null);
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }
    }

    private void showLoadingFragment(String message) {
        if (mLoadingFragment == null) {
            mLoadingFragment = LoadingFragment.newInstance(message);
        }
        mLoadingFragment.setMessage(message);
        mLoadingFragment.setLogoHidden(true);
        mLoadingFragment.setTaglineHidden(true);
        mLoadingFragment.setAlternateMessage(true);
        // Added only when not already shown, so restarts reuse the same fragment.
        if (!mLoadingFragment.isAdded()) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.dvr_container, mLoadingFragment).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    private void hideLoadingFragment() {
        if (mLoadingFragment != null && mLoadingFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(mLoadingFragment).commitAllowingStateLoss();
        }
    }

    private void showErrorFragment(String title, CharSequence text) {
        // Releasing first means an error always ends playback and keeps its position.
        releasePlayer();
        ErrorFragment fragment = ErrorFragment.newInstance(title, text);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.dvr_container, fragment).commitAllowingStateLoss();
        fm.executePendingTransactions();
        // Runs after executePendingTransactions, once the fragment is attached.
        fragment.setButtonDefaultAction();
    }
}
