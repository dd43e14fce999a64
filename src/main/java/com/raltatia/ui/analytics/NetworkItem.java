/*
 * Holds one load's row data. The DataSpec, data type and bitrate are fixed when the load starts.
 * Status, bytes loaded, load duration and error message are changed in place by NetworkAdapter as
 * later events arrive, and the adapter reads every field when it binds the row.
 */
package com.raltatia.ui.analytics;

import com.google.android.exoplayer2.upstream.DataSpec;

/**
 * One load in the analytics network list. The DataSpec is the one the player reported when the
 * load started; later events for the same load carry the same object, which is how the row is
 * found again.
 */
public class NetworkItem {

    private final DataSpec mDataSpec;
    private final int mDataType;
    /**
     * Boxed so that a load with no track format can be told apart from one whose format carries
     * Format.NO_VALUE.
     */
    private final Integer mBitrate;
    private Status mStatus;
    private long mBytesLoaded;
    private long mLoadDurationMs;
    /**
     * Not taken by the constructor, so it stays null until setError is called.
     */
    private String mError;

    /**
     * The bitrate is null when the load has no track format.
     */
    public NetworkItem(DataSpec dataSpec, int dataType, Integer bitrate, Status status, long bytesLoaded, long loadDurationMs) {
        mDataSpec = dataSpec;
        mDataType = dataType;
        mBitrate = bitrate;
        mStatus = status;
        mBytesLoaded = bytesLoaded;
        mLoadDurationMs = loadDurationMs;
    }

    public DataSpec getDataSpec() {
        return mDataSpec;
    }

    public int getDataType() {
        return mDataType;
    }

    public Integer getBitrate() {
        return mBitrate;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public long getBytesLoaded() {
        return mBytesLoaded;
    }

    public void setBytesLoaded(long bytesLoaded) {
        mBytesLoaded = bytesLoaded;
    }

    public long getLoadDurationMs() {
        return mLoadDurationMs;
    }

    public void setLoadDurationMs(long loadDurationMs) {
        mLoadDurationMs = loadDurationMs;
    }

    /**
     * The error message of a failed load, or null.
     */
    public String getError() {
        return mError;
    }

    public void setError(String error) {
        mError = error;
    }
}
