/*
 * Forwards every ExoPlayer Player.EventListener callback unchanged to a replaceable target
 * listener, and drops the event when no target is set. One proxy instance can stay registered with
 * a player while setEventListener swaps or clears the real receiver.
 */
package com.raltatia.ui.channel;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

class ExoPlayerEventListenerProxy implements Player.EventListener
{
    /**
     * The current target; it may be null at any time, so each callback checks it before
     * forwarding.
     */
    @Nullable
    private Player.EventListener eventListener;

    ExoPlayerEventListenerProxy(@Nullable Player.EventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
    {
        if( eventListener != null )
        {
            eventListener.onTimelineChanged(timeline, manifest, reason);
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
    {
        if( eventListener != null )
        {
            eventListener.onTracksChanged(trackGroups, trackSelections);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {
        if( eventListener != null )
        {
            eventListener.onLoadingChanged(isLoading);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        if( eventListener != null )
        {
            eventListener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode)
    {
        if( eventListener != null )
        {
            eventListener.onRepeatModeChanged(repeatMode);
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
    {
        if( eventListener != null )
        {
            eventListener.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }
    }

    /**
     * Playback errors are forwarded like any other event, and with no target they go unreported by
     * this proxy.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
        if( eventListener != null )
        {
            eventListener.onPlayerError(error);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason)
    {
        if( eventListener != null )
        {
            eventListener.onPositionDiscontinuity(reason);
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
    {
        if( eventListener != null )
        {
            eventListener.onPlaybackParametersChanged(playbackParameters);
        }
    }

    @Override
    public void onSeekProcessed()
    {
        if( eventListener != null )
        {
            eventListener.onSeekProcessed();
        }
    }

    @Nullable
    public Player.EventListener getEventListener()
    {
        return eventListener;
    }

    /**
     * A new target takes effect from the next callback; events already delivered are not replayed
     * to it.
     */
    public void setEventListener( @Nullable Player.EventListener eventListener )
    {
        this.eventListener = eventListener;
    }
}
