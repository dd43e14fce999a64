/*
 * Extends ExoPlayer's AdaptiveTrackSelection with debug logging of variant switches. After each
 * updateSelectedTrack, the selected index is compared with the last one seen, and a change is
 * logged with the format's bitrate and size. The nested Factory makes the player build this
 * subclass. It passes the track group, bandwidth meter and adaptation checkpoints through, while
 * every tuning value stays at the library default.
 */
package com.raltatia.ui.channel;

import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.Clock;
import com.google.common.collect.ImmutableList;
import com.raltatia.ui.application.MyApplication;

import java.util.List;

/**
 * ExoPlayer's adaptive track selection, which also logs each switch of the selected variant under
 * the "HLS-Adaptive-Streaming" tag (visible at DEBUG), next to the bandwidth samples the players
 * log there. The bandwidth meter comes from the player that uses the factory.
 */
public class AdaptiveTrackSelection extends com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection {

    /**
     * -1 is never a track index, so the first selection always counts as a change.
     */
    private int mLoggedIndex = -1;

    protected AdaptiveTrackSelection(TrackGroup group, int[] tracks, int type, BandwidthMeter bandwidthMeter,
                                     List<AdaptationCheckpoint> adaptationCheckpoints) {
        // Passes the library's default thresholds and bandwidth fraction with the system clock, so
        // adaptation behaves exactly as in the parent class.
        super(group, tracks, type, bandwidthMeter,
                DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS,
                DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS,
                DEFAULT_BANDWIDTH_FRACTION,
                DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE,
                adaptationCheckpoints,
                Clock.DEFAULT);
    }

    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs,
                                    List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators) {
        // The parent picks the track first, so the index read next is the one it just chose.
        super.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators);
        int selectedIndex = getSelectedIndex();
        if (selectedIndex != mLoggedIndex) {
            // The index is updated even when debug logging is off. If logging is turned on later,
            // only the next switch is reported, not the current track.
            mLoggedIndex = selectedIndex;
            // Checked before the message is built, so no string work happens on each call while
            // logging is off.
            if (Log.isLoggable(MyApplication.TAG_HLS_ADAPTIVE_STREAMING, Log.DEBUG)) {
                Format format = getSelectedFormat();
                Log.d(MyApplication.TAG_HLS_ADAPTIVE_STREAMING, "selected track " + selectedIndex + ": "
                        + format.bitrate + " bps, " + format.width + "x" + format.height);
            }
        }
    }

    /**
     * The no-argument factory the players hand to their DefaultTrackSelector.
     */
    public static class Factory extends com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory {

        public Factory() {
            super();
        }

        @Override
        protected com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection createAdaptiveTrackSelection(
                TrackGroup group, int[] tracks, int type, BandwidthMeter bandwidthMeter,
                ImmutableList<AdaptationCheckpoint> adaptationCheckpoints) {
            return new AdaptiveTrackSelection(group, tracks, type, bandwidthMeter, adaptationCheckpoints);
        }
    }
}
