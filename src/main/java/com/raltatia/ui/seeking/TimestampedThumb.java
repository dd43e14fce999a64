/*
 * Stores a time and, optionally, a reference to a byte range in an array. getImage decodes that
 * range on every call and keeps no Bitmap.
 */
package com.raltatia.ui.seeking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One trick-play position: its time in ms from the start of the window, and the JPEG of its
 * thumbnail when the index had one. The JPEG is decoded only when the image is asked for, so a
 * long index costs its file size in memory and not its decoded size.
 */
public class TimestampedThumb {

    private final long mTimestampMs;
    /**
     * The array is held, not copied, so the thumbnails parsed from one index all share that
     * index's buffer.
     */
    private final byte[] mImageData;
    private final int mImageOffset;
    private final int mImageLength;

    /**
     * A position without a thumbnail.
     */
    public TimestampedThumb(long timestampMs) {
        this(timestampMs, null, 0, 0);
    }

    /**
     * A position whose JPEG is imageLength bytes of imageData from imageOffset on.
     */
    public TimestampedThumb(long timestampMs, byte[] imageData, int imageOffset, int imageLength) {
        mTimestampMs = timestampMs;
        mImageData = imageData;
        mImageOffset = imageOffset;
        mImageLength = imageLength;
    }

    public long getTimestamp() {
        return mTimestampMs;
    }

    /**
     * The decoded thumbnail, or null when there is none or it cannot be decoded.
     */
    public Bitmap getImage() {
        // A zero length, which parseBif produces when two index offsets are equal, yields null
        // without calling the decoder.
        if (mImageData == null || mImageLength <= 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(mImageData, mImageOffset, mImageLength);
    }
}
