/*
 * Declares the contract between the channel-screen fragments and the activity that owns the
 * player. It has no behaviour of its own, so what each call does depends entirely on the
 * implementing activity, including whether a new listener replaces the previous one and how a
 * stream URL is handled.
 */
package com.raltatia.ui.channel;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.raltatia.ui.helper.TextTracksHelper;

/**
 * Implemented by the activity that owns the single player of the channel screens. Fragments play
 * streams through it and swap the listeners that receive the player and media source events,
 * without holding the player themselves.
 */
public interface SimpleExoPlayerControl {

    /**
     * The player, or null once it has been released.
     */
    SimpleExoPlayer getSimpleExoPlayer();

    TextTracksHelper getTextTracksHelper();

    /**
     * The URL of the stream last handed to the player, or null before the first one.
     */
    String getPreviousPlaybackUrl();

    void playLiveStream(String url, boolean isMultiVariant);

    void playRadioStream(String url);

    void setExoPlayerEventListener(Player.EventListener eventListener);

    void setMediaSourceEventListener(MediaSourceEventListener mediaSourceEventListener);

    void cancelMediaSourceEventListeners();
}
