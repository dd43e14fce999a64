/*
 * Applies the same forwarding to MediaSourceEventListener load and format events: each callback
 * passes its arguments unchanged to an optional target and does nothing when the target is null.
 * setEventListener can replace or clear the target while the proxy stays registered.
 */
package com.raltatia.ui.channel;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

class MediaSourceEventListenerProxy implements MediaSourceEventListener
{
    /**
     * The current target, which may be null; every callback checks it before forwarding.
     */
    @Nullable
    private MediaSourceEventListener eventListener;

    MediaSourceEventListenerProxy( @Nullable MediaSourceEventListener eventListener )
    {
        this.eventListener = eventListener;
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData)
    {
        if( eventListener != null )
        {
            eventListener.onLoadStarted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData)
    {
        if( eventListener != null )
        {
            eventListener.onLoadCompleted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData)
    {
        if( eventListener != null )
        {
            eventListener.onLoadCanceled(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }
    }

    /**
     * The IOException and the wasCanceled flag go to the target as given, and no error is raised
     * or logged here when the target is null.
     */
    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled)
    {
        if( eventListener != null )
        {
            eventListener.onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, error, wasCanceled);
        }
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData)
    {
        if( eventListener != null )
        {
            eventListener.onUpstreamDiscarded(windowIndex, mediaPeriodId, mediaLoadData);
        }
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData)
    {
        if( eventListener != null )
        {
            eventListener.onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData);
        }
    }

    @Nullable
    MediaSourceEventListener getEventListener()
    {
        return eventListener;
    }

    /**
     * Package-private, so only classes in this package can swap the target; the change applies
     * from the next callback.
     */
    void setEventListener(@Nullable MediaSourceEventListener eventListener)
    {
        this.eventListener = eventListener;
    }
}
