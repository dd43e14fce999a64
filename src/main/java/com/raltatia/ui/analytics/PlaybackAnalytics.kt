/*
 * Turns ExoPlayer analytics callbacks into a live debugging dashboard: a timestamped event
 * console, a list of network requests, four MPAndroidChart charts, and two text views for track
 * details and player state. Each callback either appends a console line through toConsole, passes
 * load lifecycle data to the network adapter, or calls one of the chart helpers. The chart helpers
 * create their data object and datasets lazily, by fixed dataset index, and append one entry per
 * call. Shared state links the callbacks: onDownstreamFormatChanged sets currentBitrate for the
 * bitrate lines, onTracksChanged fills availableVideoTracks, which gates the bandwidth chart, and
 * startTime/startTimeMs anchor every timestamp and x value. reset() clears all of this so that the
 * next events rebuild the views from empty.
 */
package com.raltatia.ui.analytics

import android.graphics.Color
import android.os.SystemClock
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Surface
import android.view.View
import android.widget.TextView

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.raltatia.ui.R

import java.io.IOException
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Displays and stores events for the player
 *
 */
class PlaybackAnalytics(private val player: SimpleExoPlayer,
                        private val trackSelector: MappingTrackSelector,
                        private val bandwidthMeter: BandwidthMeter,
                        rootView: View

) : AnalyticsListener {

    /**
     * Bitrate of the last downstream format whose bitrate was known, in bits per second. It stays
     * 0 until such a format arrives, so the bitrate lines start at zero.
     */
    private var currentBitrate: Float = 0f
    /**
     * One Window instance reused by updateWindowSizeChart; getWindow fills it in place on every
     * call instead of allocating a new one.
     */
    private val window = Timeline.Window()
    /**
     * Wall-clock anchor paired with the elapsed-realtime anchor below. Together they convert an
     * event's realtimeMs into a wall-clock time for the console, and the elapsed anchor is also
     * the zero point for every chart x value. reset() sets both again.
     */
    private var startTime: Long = System.currentTimeMillis()
    private var startTimeMs: Long = SystemClock.elapsedRealtime()

    /**
     * Parses "#RRGGBB" into a color int by taking the low three bytes. For example "#DD2C00"
     * becomes 0xDD2C00, which gives r=221, g=44, b=0. A non-hex string makes toLong throw
     * NumberFormatException.
     */
    fun rgb(hex: String): Int = hex.replace("#", "").toLong(16).toInt().run {
        Color.rgb(shr(16) and 0xFF, shr(8) and 0xFF, shr(0) and 0xFF)
    }

    /**
     * Console timestamp pattern with a two-digit year and millisecond precision, fixed to
     * Locale.US so digits don't vary with the device locale.
     */
    private val consoleDateFormat: SimpleDateFormat = SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Backing adapter for the console list. It starts empty, and toConsole is the only place in
     * this class that adds to it.
     */
    private val consoleAdapter: ConsoleAdapter = ConsoleAdapter(rootView.context, arrayListOf<ConsoleItem>())

    /**
     * Runs during construction, so rootView must already contain this id. The vertical,
     * non-reversed layout puts the newest item at the bottom, which is where toConsole scrolls.
     */
    private val consoleRecylerView: RecyclerView = rootView.findViewById<RecyclerView>(R.id.analyticsConsole).apply {
        layoutManager = LinearLayoutManager(rootView.context, LinearLayoutManager.VERTICAL, false)
        adapter = consoleAdapter
    }

    /**
     * Backing adapter for the network request list. Rows are added in onLoadStarted and later
     * updated by dataSpec in the completed, canceled and error callbacks.
     */
    private val networkAdapter: NetworkAdapter = NetworkAdapter(rootView.context, arrayListOf<NetworkItem>())

    private val networkRecylerView: RecyclerView = rootView.findViewById<RecyclerView>(R.id.analyticsNetwork).apply {
        layoutManager = LinearLayoutManager(rootView.context, LinearLayoutManager.VERTICAL, false)
        adapter = networkAdapter
    }

    /**
     * Formats seconds with exactly two decimals and no grouping, so 1234.5 is shown as "1234.50".
     */
    private val timeFormat = NumberFormat.getInstance(Locale.US).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
        isGroupingUsed = false
    }

    /**
     * One decimal, used for the track legend labels; 2,500,000 bps / 1e6 is shown as "2.5".
     */
    private val bitrateFormat: NumberFormat = NumberFormat.getInstance(Locale.US).apply {
        minimumFractionDigits = 1
        maximumFractionDigits = 1
        isGroupingUsed = false
    }

    /**
     * Buffer health chart. The left (red) axis serves the buffer dataset, which keeps the default
     * LEFT dependency. The right (green) axis serves the bitrate dataset, which is explicitly set
     * to RIGHT. Both axes start at 0.
     */
    private val bufferHealthChart: LineChart = rootView.findViewById<LineChart>(R.id.bufferHealthChart).apply {
        xAxis.apply {
            position = XAxis.XAxisPosition.BOTTOM
            textColor = Color.WHITE
            setDrawAxisLine(true)
            setDrawGridLines(true)
        }
        axisLeft.apply {
            textColor = rgb("#DD2C00")
            setDrawAxisLine(true)
            axisMinimum = 0f
        }
        axisRight.apply {
            textColor = rgb("#4CAF50")
            setDrawAxisLine(true)
            axisMinimum = 0f
        }
        legend.textColor = Color.WHITE
        description.isEnabled = false
    }

    /**
     * Formats of the selected video tracks that their renderer fully handles. Each one becomes a
     * flat reference line in the bandwidth chart, and the list's order defines those lines'
     * dataset indices.
     */
    private var availableVideoTracks: ArrayList<Format> = arrayListOf()
    /**
     * Every bandwidth dataset plots against the left axis, so the right axis is disabled.
     */
    private val estimatedBandwidthChart: LineChart = rootView.findViewById<LineChart>(R.id.estimatedBandwidthChart).apply {
        xAxis.apply {
            position = XAxis.XAxisPosition.BOTTOM
            textColor = Color.WHITE
            setDrawAxisLine(true)
            setDrawGridLines(true)
        }

        axisLeft.apply {
            textColor = Color.WHITE
            setDrawAxisLine(true)
            axisMinimum = 0f
        }
        axisRight.isEnabled = false

        legend.textColor = Color.WHITE
        description.isEnabled = false
    }

    /**
     * Shows one stacked bar per update (playback position plus buffered duration), so the x axis
     * labels are hidden.
     */
    private val windowSizeChart: BarChart = rootView.findViewById<BarChart>(R.id.windowSizeChart).apply {
        xAxis.isEnabled = false
        axisLeft.textColor = Color.WHITE
        axisLeft.axisMinimum = 0f
        axisRight.isEnabled = false
        legend.textColor = Color.WHITE
        description.isEnabled = false
        setFitBars(true)

    }

    /**
     * Paired bars for each media load: bytes on the red left axis, duration on the green right
     * axis.
     */
    private val networkActivityChart: BarChart = rootView.findViewById<BarChart>(R.id.networkActivityChart).apply {
        xAxis.isEnabled = false
        axisLeft.apply {
            textColor = rgb("#DD2C00")
            setDrawAxisLine(true)
            axisMinimum = 0f
        }
        axisRight.apply {
            textColor = rgb("#4CAF50")
            setDrawAxisLine(true)
            axisMinimum = 0f
        }
        legend.textColor = Color.WHITE
        description.isEnabled = false
    }

    private val streamInfo: TextView = rootView.findViewById(R.id.analyticsStreamInfo)
    private val playerStatus: TextView = rootView.findViewById(R.id.analyticsPlayerStatus)

    /**
     * Converts the event time to wall-clock time as startTime + (realtimeMs - startTimeMs). For
     * example, startTime 1,000,000, startTimeMs 5,000 and realtimeMs 7,500 give 1,002,500. The
     * item is added first, so itemCount - 1 is the new line when the list scrolls.
     */
    private fun toConsole(eventTime: AnalyticsListener.EventTime, msg: String) {
        consoleAdapter.add(ConsoleItem("${consoleDateFormat.format(Date(startTime + (eventTime.realtimeMs - startTimeMs)))}: $msg"))
        consoleRecylerView.smoothScrollToPosition(consoleAdapter.itemCount - 1)
    }

    private fun updateBufferHealthChart(eventTime: AnalyticsListener.EventTime) {
        // After reset() the chart data is null, so a fresh LineData is created and attached here
        // before any dataset is added.
        val lineData: LineData = bufferHealthChart.data ?: LineData().also { bufferHealthChart.data = it }
        // Dataset 0 is the bitrate line. It must be created before index 1 because addEntry
        // targets datasets by position.
        if (lineData.getDataSetByIndex(0) == null) {
            lineData.addDataSet(LineDataSet(null, "Current Bitrate (mbps)").apply {
                lineWidth = 1f
                setDrawCircles(false)
                color = rgb("#4CAF50")
                setCircleColor(rgb("#2E7D32"))
                setDrawValues(false)
                axisDependency = YAxis.AxisDependency.RIGHT
            })
        }
        // x is in seconds since the anchor, and y is in mbps. For example, realtimeMs 12,500 with
        // startTimeMs 5,000 and bitrate 2,500,000 gives the point (7.5, 2.5).
        lineData.addEntry(Entry((eventTime.realtimeMs - startTimeMs) / 1000f, currentBitrate / 1000000f), 0)

        if (lineData.getDataSetByIndex(1) == null) {
            lineData.addDataSet(LineDataSet(null, "Buffer Health (sec)").apply {
                lineWidth = 2f
                circleRadius = 2f
                color = rgb("#DD2C00")
                setCircleColor(rgb("#BF360C"))
                setDrawValues(false)
            })
        }

        // Dataset 1 holds the total buffered duration, converted from ms to seconds, at the same x
        // as the bitrate point.
        lineData.addEntry(Entry((eventTime.realtimeMs - startTimeMs) / 1000f, eventTime.totalBufferedDurationMs / 1000f), 1)
        // LineData recomputes its bounds before the chart recalculates axes; without both calls
        // the new points would fall outside the drawn range.
        lineData.notifyDataChanged()
        bufferHealthChart.notifyDataSetChanged()
        // Caps the visible span at 60 x units, which are seconds here. The view is then moved
        // using a value derived from the total entry count across datasets.
        bufferHealthChart.setVisibleXRangeMaximum(60f)
        bufferHealthChart.moveViewTo((lineData.entryCount - 7).toFloat(), 50f, YAxis.AxisDependency.LEFT)
    }

    private fun updateEstimatedBandwidthChart(eventTime: AnalyticsListener.EventTime, bitrateEstimate: Long) {
        // Nothing is drawn until onTracksChanged has found at least one handled video track, so
        // bandwidth events before that are dropped.
        if (availableVideoTracks.isEmpty()) {
            return
        }

        val lineData: LineData = estimatedBandwidthChart.data ?: LineData().also { estimatedBandwidthChart.data = it }
        // Dataset indices are laid out as 0..n-1 for the track lines, n for the current bitrate
        // and n+1 for the estimate. With 3 tracks, lastIdx ends the loop at 2, then becomes 3 for
        // bitrate and 4 for the estimate.
        var lastIdx = 0
        for (i in 0 until availableVideoTracks.size) {
            lastIdx = i
            if (lineData.getDataSetByIndex(i) == null) {
                // The legend label comes from the track's bitrate, so 1,200,000 bps gives "1.2
                // mbps". Tracks are matched to datasets only by list position.
                lineData.addDataSet(LineDataSet(null, bitrateFormat.format(availableVideoTracks[i].bitrate / 1000000f) + " mbps").apply {
                    lineWidth = 1f
                    setDrawCircles(false)
                    color = rgb("#FFEB3B")
                    setCircleColor(rgb("#FFEB3B"))
                    setDrawValues(false)
                })
            }
            // Each call appends a point at the current time with the track's constant bitrate,
            // which draws a horizontal reference line.
            lineData.addEntry(Entry((eventTime.realtimeMs - startTimeMs) / 1000f, availableVideoTracks[i].bitrate / 1000000f), i)
        }

        lastIdx++
        if (lineData.getDataSetByIndex(lastIdx) == null) {
            lineData.addDataSet(LineDataSet(null, "Current Bitrate (mbps)").apply {
                lineWidth = 1f
                setDrawCircles(false)
                color = rgb("#4CAF50")
                setCircleColor(rgb("#2E7D32"))
                setDrawValues(false)
            })
        }
        // Same currentBitrate series as in the buffer chart. Here it keeps the default left axis.
        lineData.addEntry(Entry((eventTime.realtimeMs - startTimeMs) / 1000f, currentBitrate / 1000000f), lastIdx)

        lastIdx++
        if (lineData.getDataSetByIndex(lastIdx) == null) {
            lineData.addDataSet(LineDataSet(null, "Estimated Bandwidth (mbps)").apply {
                lineWidth = 2f
                circleRadius = 2f
                color = rgb("#DD2C00")
                setCircleColor(rgb("#BF360C"))
                setDrawValues(false)
            })
        }

        // The estimate is passed in by the caller: either the callback's own value or the meter's
        // current estimate. It is converted from bits per second to mbps.
        lineData.addEntry(Entry((eventTime.realtimeMs - startTimeMs) / 1000f, bitrateEstimate / 1000000f), lastIdx)

        lineData.notifyDataChanged()
        estimatedBandwidthChart.notifyDataSetChanged()
        estimatedBandwidthChart.setVisibleXRangeMaximum(60f)
        // Same viewport logic as the buffer chart: 60 seconds visible, with the view moved by
        // total entry count.
        estimatedBandwidthChart.moveViewTo((lineData.entryCount - 7).toFloat(), 50f, YAxis.AxisDependency.LEFT)

    }

    /**
     * Adds one stacked bar per timeline change or completed load, and relabels the legend with the
     * current live window duration.
     */
    private fun updateWindowSizeChart(eventTime: AnalyticsListener.EventTime) {
        if (windowSizeChart.data == null) {
            windowSizeChart.data = BarData()
        }

        // Stack order is position first, then buffer on top. For example, position 30,000 ms and
        // buffered 12,000 ms give [30, 12], a bar 42 high.
        val bufferedChunk = floatArrayOf(
                eventTime.currentPlaybackPositionMs / 1000f,
                eventTime.totalBufferedDurationMs / 1000f)

        // Stays 0 when there is no timeline or it has no windows, so the label then reads "0.00
        // sec".
        var windowSize = 0f

        eventTime.timeline?.run {
            if (windowCount > 0) {
                // Only window 0 is read; its duration becomes the legend value in seconds.
                getWindow(0, window)
                windowSize = (window.durationMs / 1000f)
            }
        }

        // On the first call the dataset is created holding its first bar at x 0. Later bars use
        // the pre-add entryCount as x, so the bars sit at 0, 1, 2 and so on.
        val dataset: IBarDataSet? = windowSizeChart.barData.getDataSetByIndex(0)
        if (dataset == null) {
            windowSizeChart.barData.addDataSet(BarDataSet(arrayListOf(BarEntry(0f, bufferedChunk)), "Live Window (${timeFormat.format(windowSize)} sec)").apply {
                stackLabels = arrayOf("playback position (sec)", "buffer size (sec)")
                colors = listOf(rgb("#4CAF50"), rgb("#dd2c00"))
                setValueTextColors(listOf(Color.WHITE))
                valueTextSize = 8f
            })
        } else {
            dataset.addEntry(BarEntry(dataset.entryCount.toFloat(), bufferedChunk))
            // The label is rewritten on every call, so the legend always shows the latest window
            // duration.
            dataset.label = "Live Window (${timeFormat.format(windowSize)} sec)"
        }

        windowSizeChart.barData.notifyDataChanged()
        windowSizeChart.notifyDataSetChanged()
        // Only 5 bars are visible at once; older bars scroll off to the left.
        windowSizeChart.setVisibleXRangeMaximum(5f)
        windowSizeChart.moveViewTo((windowSizeChart.barData.entryCount - 7).toFloat(), 50f, YAxis.AxisDependency.LEFT)
    }

    /**
     * Called only for completed media loads. Each call adds one bytes bar and one duration bar
     * that share an x index.
     */
    private fun updateNetworkActivity(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo) {

        if (networkActivityChart.data == null) {
            networkActivityChart.data = BarData()
            // With groupBars spacing (group 0.1, bar 0.02) and two datasets, each group is 2 ×
            // (0.43 + 0.02) + 0.1 = 1.0 wide, so each group fills one x unit.
            networkActivityChart.barData.barWidth = 0.43f
        }

        // Decimal megabytes, so 2,500,000 bytes gives 2.5.
        val mb = loadEventInfo.bytesLoaded / 1000000f
        // x is 1-based: the first bar is at 1, and later bars are at entryCount + 1 of the bytes
        // dataset. The duration bar reuses the same xAxi.
        var xAxi = 1f

        val bytesLoadedDataset: IBarDataSet? = networkActivityChart.barData.getDataSetByIndex(0)
        if (bytesLoadedDataset == null) {
            networkActivityChart.barData.addDataSet(BarDataSet(arrayListOf(BarEntry(xAxi, mb)), "Bytes loaded (MB)").apply {
                color = rgb("#dd2c00")
                setValueTextColors(listOf(rgb("#dd2c00")))
                valueTextSize = 8f
                axisDependency = YAxis.AxisDependency.LEFT
            })
        } else {
            xAxi = bytesLoadedDataset.entryCount + 1f
            bytesLoadedDataset.addEntry(BarEntry(xAxi, mb))
        }

        // Load duration in seconds. The duration dataset is assumed to have the same count as the
        // bytes dataset, because its x comes from the bytes dataset.
        val dur = loadEventInfo.loadDurationMs / 1000f
        val loadTimeDataset: IBarDataSet? = networkActivityChart.barData.getDataSetByIndex(1)
        if (loadTimeDataset == null) {
            networkActivityChart.barData.addDataSet(BarDataSet(arrayListOf(BarEntry(xAxi, dur)), "Load duration (seconds)").apply {
                color = rgb("#4CAF50")
                setValueTextColors(listOf(rgb("#4CAF50")))
                valueTextSize = 8f
                axisDependency = YAxis.AxisDependency.RIGHT
            })
        } else {
            loadTimeDataset.addEntry(BarEntry(xAxi, dur))
        }

        // Lays out both datasets side by side, entry by entry, starting from x 0 with the spacing
        // described above. This must follow the additions so the new pair is positioned too.
        networkActivityChart.groupBars(0f, 0.1f, 0.02f)
        networkActivityChart.barData.notifyDataChanged()
        networkActivityChart.notifyDataSetChanged()
        networkActivityChart.setVisibleXRangeMaximum(5f)
        networkActivityChart.moveViewTo((networkActivityChart.barData.entryCount - 7).toFloat(), 50f, YAxis.AxisDependency.LEFT)
    }

    /**
     * Rebuilds the whole stream text from scratch by walking renderers, then track groups, then
     * tracks. If there is no mapped track info yet, the text becomes empty.
     */
    private fun updateStreamDetails() {
        var info = ""

        trackSelector.currentMappedTrackInfo?.run {
            for (rendererIndex in 0 until rendererCount) {

                val trackGroups = getTrackGroups(rendererIndex)
                // The player's current selection for this renderer. It can be null when the
                // renderer has nothing selected, which leaves every track unmarked and disabled.
                val trackSelectionArray = player.currentTrackSelections[rendererIndex] as ExoTrackSelection?

                if (trackGroups.length > 0) {
                    // Renderers without track groups produce no output at all.
                    info += "Renderer:$rendererIndex, type=${getRendererTypeString(player.getRendererType(rendererIndex))}\n"

                    for (groupIndex in 0 until trackGroups.length) {
                        val group = trackGroups[groupIndex]
                        // Adaptive support is only meaningful with at least two tracks, so smaller
                        // groups show "N/A".
                        info += "   Group:${groupIndex}, adaptive_supported=${getAdaptiveSupportString(group.length, getAdaptiveSupport(rendererIndex, groupIndex, false))}\n"

                        for (trackIndex in 0 until group.length) {
                            // "[X]" marks the track whose position within the selection equals the
                            // selection's selectedIndex. "enabled" is YES only when the selection
                            // targets this exact group instance and contains the track.
                            info += "      ${if (trackSelectionArray != null && trackSelectionArray.selectedIndex == trackSelectionArray.indexOf(trackIndex)) {
                                "[X]"
                            } else {
                                "[  ]"
                            }} Track:$trackIndex, enabled=${if (trackSelectionArray?.trackGroup === group && trackSelectionArray?.indexOf(trackIndex) != C.INDEX_UNSET) "YES" else "NO"}, supported=${getFormatSupportString(getTrackSupport(rendererIndex, groupIndex, trackIndex))}, ${Format.toLogString(group.getFormat(trackIndex))}\n"
                        }
                    }
                }
            }
        }

        // The text is replaced, not appended, so each call shows only the current state.
        streamInfo.text = info
    }

    /**
     * Custom track types at or above TRACK_TYPE_CUSTOM_BASE show their number; any other unmatched
     * value shows "?".
     */
    private fun getTrackTypeString(trackType: Int): String {
        return when {
            trackType == C.TRACK_TYPE_VIDEO -> "video"
            trackType == C.TRACK_TYPE_AUDIO -> "audio"
            trackType == C.TRACK_TYPE_TEXT -> "text"
            trackType == C.TRACK_TYPE_METADATA -> "metadata"
            trackType == C.TRACK_TYPE_NONE -> "none"
            trackType == C.TRACK_TYPE_DEFAULT -> "default"
            trackType >= C.TRACK_TYPE_CUSTOM_BASE -> "custom ($trackType)"
            else -> "?"
        }
    }

    /**
     * Milliseconds to seconds with two decimals, so 1500 gives "1.50". C.TIME_UNSET gives "?".
     */
    private fun getTimeString(timeMs: Long): String {
        return if (timeMs == C.TIME_UNSET) "?" else timeFormat.format((timeMs.toFloat() / 1000f).toDouble())
    }

    /**
     * Unmatched renderer types show "?".
     */
    private fun getRendererTypeString(rendererType: Int): String {
        return when (rendererType) {
            C.TRACK_TYPE_AUDIO -> "AUDIO"
            C.TRACK_TYPE_VIDEO -> "VIDEO"
            C.TRACK_TYPE_TEXT -> "TEXT"
            C.TRACK_TYPE_METADATA -> "METADATA"
            C.TRACK_TYPE_NONE -> "NONE (DUMMY OR EMPTY)"
            C.TRACK_TYPE_DEFAULT -> "DEFAULT"
            C.TRACK_TYPE_UNKNOWN -> "UNKNOWN"
            else -> "?"
        }
    }

    /**
     * Compares the whole support value to each constant; any value matching none of them shows
     * "UNKNOWN".
     */
    private fun getFormatSupportString(formatSupport: Int): String {
        return when (formatSupport) {
            RendererCapabilities.FORMAT_HANDLED -> "YES"
            RendererCapabilities.FORMAT_EXCEEDS_CAPABILITIES -> "NO_EXCEEDS_CAPABILITIES"
            RendererCapabilities.FORMAT_UNSUPPORTED_DRM -> "NO_UNSUPPORTED_DRM"
            RendererCapabilities.FORMAT_UNSUPPORTED_SUBTYPE -> "NO_UNSUPPORTED_TYPE"
            RendererCapabilities.FORMAT_UNSUPPORTED_TYPE -> "NO"
            else -> "UNKNOWN"
        }
    }
    /**
     * trackCount is checked before adaptiveSupport, so single-track groups never show an adaptive
     * status.
     */
    private fun getAdaptiveSupportString(trackCount: Int, adaptiveSupport: Int): String {
        return if (trackCount < 2) {
            "N/A"
        } else when (adaptiveSupport) {
            RendererCapabilities.ADAPTIVE_SEAMLESS -> "YES"
            RendererCapabilities.ADAPTIVE_NOT_SEAMLESS -> "YES_NOT_SEAMLESS"
            RendererCapabilities.ADAPTIVE_NOT_SUPPORTED -> "NO"
            else -> "UNKNOWN"
        }
    }

    /**
     * AUTO_TRANSITION is shown as "PERIOD_TRANSITION"; unmatched reasons show "?".
     */
    private fun getDiscontinuityReasonString(reason: Int): String {
        return when (reason) {
            Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> "PERIOD_TRANSITION"
            Player.DISCONTINUITY_REASON_SEEK -> "SEEK"
            Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT -> "SEEK_ADJUSTMENT"
            Player.DISCONTINUITY_REASON_INTERNAL -> "INTERNAL"
            else -> "?"
        }
    }

    /**
     * The decoder callbacks below only log. Their counters and timing arguments go unused, apart
     * from the decoder name and format.
     */
    override fun onDecoderDisabled(eventTime: AnalyticsListener.EventTime, trackType: Int, decoderCounters: DecoderCounters) {
        toConsole(eventTime, "onDecoderDisabled -> ${getTrackTypeString(trackType)}")
    }

    override fun onDecoderEnabled(eventTime: AnalyticsListener.EventTime, trackType: Int, decoderCounters: DecoderCounters) {
        toConsole(eventTime, "onDecoderEnabled -> ${getTrackTypeString(trackType)}")
    }

    override fun onDecoderInitialized(eventTime: AnalyticsListener.EventTime, trackType: Int, decoderName: String, initializationDurationMs: Long) {
        toConsole(eventTime, "onDecoderInitialized -> ${getTrackTypeString(trackType)}, $decoderName")
    }

    override fun onDecoderInputFormatChanged(eventTime: AnalyticsListener.EventTime, trackType: Int, format: Format) {
        toConsole(eventTime, "onDecoderInputFormatChanged -> ${getTrackTypeString(trackType)}, ${Format.toLogString(format)}")
    }

    /**
     * Only formats with a known bitrate update currentBitrate. The stream text and both line
     * charts are then refreshed at once, so the bitrate lines step at this event's time.
     */
    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {

        mediaLoadData?.trackFormat?.run {
            if (bitrate != Format.NO_VALUE) {
                currentBitrate = bitrate.toFloat()
                updateStreamDetails()
                updateEstimatedBandwidthChart(eventTime, bandwidthMeter.bitrateEstimate)
                updateBufferHealthChart(eventTime)
            }
        }
    }

    override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {
        toConsole(eventTime, "onAudioSessionId -> $audioSessionId")
    }

    override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {
        toConsole(eventTime, "onAudioUnderrun -> bufferSize: $bufferSize, bufferSizeMs: $bufferSizeMs, elapsedSinceLastFeedMs: $elapsedSinceLastFeedMs")
    }

    /**
     * elapsedMs goes through getTimeString, so 1500 ms appears as "1.50 sec".
     */
    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        toConsole(eventTime, "onDroppedVideoFrames -> $droppedFrames dropped frames in ${getTimeString(elapsedMs)} sec")
    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        toConsole(eventTime, "onVideoSizeChanged -> $width x $height")
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, surface: Any, renderTimeMs: Long) {
        toConsole(eventTime, "onRenderedFirstFrame -> $surface")
    }

    /**
     * Uses the estimate carried by the callback rather than reading the meter again.
     */
    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        updateEstimatedBandwidthChart(eventTime, bitrateEstimate)
    }

    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {
        toConsole(eventTime, "onSeekStarted")
    }

    override fun onSeekProcessed(eventTime: AnalyticsListener.EventTime) {
        toConsole(eventTime, "onSeekProcessed")
    }

    /**
     * STATE_ENDED and any other value fall to "UNKNOWN". READY is shown as "PLAYING" whatever
     * playWhenReady is.
     */
    override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {
        val state = when (playbackState) {
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_READY -> "PLAYING"
            else -> "UNKNOWN"
        }
        playerStatus.text = "STATE: $state"
        toConsole(eventTime, "state changed -> $state")
    }

    /**
     * Logs the message, then hands the request's dataSpec and the exception to the network
     * adapter, so the matching row can be updated.
     */
    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
        toConsole(eventTime, "onLoadError -> ${error?.message}")
        loadEventInfo?.dataSpec?.run {
            networkAdapter.error(this, error)
        }
    }

    /**
     * Records the cancellation together with the bytes and duration reached so far. Nothing is
     * logged to the console for it.
     */
    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        loadEventInfo?.dataSpec?.run {
            networkAdapter.update(this, Status.CANCELLED, loadEventInfo.bytesLoaded, loadEventInfo.loadDurationMs )
        }
    }

    /**
     * After updating the request row, a completed load refreshes the bandwidth, buffer and window
     * charts. Only media data adds network bars, so other data types don't add bars.
     */
    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        loadEventInfo.dataSpec?.run {
            networkAdapter.update(this, Status.COMPLETED, loadEventInfo.bytesLoaded, loadEventInfo.loadDurationMs )
        }
        updateEstimatedBandwidthChart(eventTime, bandwidthMeter.bitrateEstimate)
        updateBufferHealthChart(eventTime)
        updateWindowSizeChart(eventTime)
        mediaLoadData?.run {
            if (dataType == C.DATA_TYPE_MEDIA) {
                updateNetworkActivity(eventTime, loadEventInfo)
            }
        }
    }

    override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        toConsole(eventTime, "onUpstreamDiscarded -> ${Format.toLogString(mediaLoadData?.trackFormat)}")
    }

    /**
     * Each load start adds one row keyed by its dataSpec. The bitrate is null when the load has no
     * track format. The list then scrolls to the new row.
     */
    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        loadEventInfo.dataSpec?.run {
            networkAdapter.add(NetworkItem(this, mediaLoadData.dataType, mediaLoadData.trackFormat?.bitrate, Status.STARTED, loadEventInfo.bytesLoaded, loadEventInfo.loadDurationMs))
            networkRecylerView.smoothScrollToPosition(networkAdapter.itemCount - 1)
        }
    }

    /**
     * Types other than renderer, unexpected and source all show "UNKNOWN ERROR".
     */
    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: ExoPlaybackException) {
        val errorString = when (error?.type) {
            ExoPlaybackException.TYPE_RENDERER -> "RENDERER ERROR"
            ExoPlaybackException.TYPE_UNEXPECTED -> "UNEXPECTED ERROR"
            ExoPlaybackException.TYPE_SOURCE -> "SOURCE ERROR"
            else -> "UNKNOWN ERROR"
        }
        toConsole(eventTime, "onPlayerError -> $errorString: ${error?.message}")
    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
        toConsole(eventTime, "onMetadata -> ${metadata!!}")
    }

    /**
     * Every timeline change adds a bar, so the window chart also grows while the live window
     * updates.
     */
    override fun onTimelineChanged(eventTime: AnalyticsListener.EventTime, reason: Int) {
        updateWindowSizeChart(eventTime)
    }

    /**
     * Besides collecting formats, this is where availableVideoTracks first becomes non-empty,
     * which enables the bandwidth chart. The stream text and both line charts are then refreshed.
     */
    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

        // Collects the formats of selected video tracks that are fully handled by their renderer.
        // A format already listed is not added again, so the list is only cleared by reset().
        trackSelector.currentMappedTrackInfo?.run {
            for (i in 0 until rendererCount) {
                if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                    val trackGroups = getTrackGroups(i)
                    val trackSelectionArray = trackSelections?.get(i)

                    if (trackGroups.length > 0) {
                        for (j in 0 until trackGroups.length) {
                            val group = trackGroups[j]
                            for (k in 0 until group.length) {
                                // The identity check (===) ties the selection to this group
                                // instance, and indexOf != INDEX_UNSET means the track is part of
                                // that selection.
                                if (trackSelectionArray?.trackGroup === group && trackSelectionArray?.indexOf(k) != C.INDEX_UNSET) {
                                    val format = group.getFormat(k)
                                    if (getTrackSupport(i, j, k) == RendererCapabilities.FORMAT_HANDLED && !availableVideoTracks.contains(format)) {
                                        availableVideoTracks.add(format)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The stream text is rebuilt here because selections changed, not only formats.
        updateStreamDetails()

        updateEstimatedBandwidthChart(eventTime, bandwidthMeter.bitrateEstimate)
        updateBufferHealthChart(eventTime)
    }

    override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
        toConsole(eventTime, "onLoadingChanged -> $isLoading")
    }

    override fun onRepeatModeChanged(eventTime: AnalyticsListener.EventTime, repeatMode: Int) {
        toConsole(eventTime, "onRepeatModeChanged")
    }

    override fun onShuffleModeChanged(eventTime: AnalyticsListener.EventTime, shuffleModeEnabled: Boolean) {
        toConsole(eventTime, "onShuffleModeChanged")
    }

    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, reason: Int) {
        toConsole(eventTime, "onPositionDiscontinuity -> ${getDiscontinuityReasonString(reason)}")
    }

    /**
     * Re-anchors both clocks, so chart x values restart at 0 and console times stay consistent. It
     * clears both lists and replaces the track list. Nulling the chart data makes each helper
     * recreate its data and datasets in index order on the next event, and invalidate() redraws
     * the charts as empty right away.
     */
    fun reset() {
        startTime = System.currentTimeMillis()
        startTimeMs = SystemClock.elapsedRealtime()
        consoleAdapter.reset()
        networkAdapter.reset()
        playerStatus.text = ""
        streamInfo.text = ""
        availableVideoTracks = arrayListOf()
        bufferHealthChart.data = null
        bufferHealthChart.invalidate()
        estimatedBandwidthChart.data = null
        estimatedBandwidthChart.invalidate()
        windowSizeChart.data = null
        windowSizeChart.invalidate()
        networkActivityChart.data = null
        networkActivityChart.invalidate()
    }
}
