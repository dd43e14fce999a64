/*
 * Loads the seekable positions for a trick-play session and tracks which one is selected. The
 * constructor either posts the no-index case to the main looper or queues a BifRequest. Both
 * routes end in onLoaded, which stores the positions, sets mAdvanced and mInitialised, and calls
 * the callback if the session is still started. After that, stepping, direct selection and time
 * lookup all work on the same unmodifiable list, and getSeekingPosition turns the selected index
 * back into a time.
 */
package com.raltatia.ui.seeking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.raltatia.ui.backend.Api;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state of one trick-play session: the positions the user can step through, each with the
 * time it stands for in ms from the start of the window, the selected position, and the automatic
 * fast-forward and rewind speeds (0 is off, 1 to 3 are x1 to x3).
 * <p>
 * The positions come from a BIF thumbnail index, fetched and parsed off the main thread. When
 * there is no index URL, or the index cannot be fetched or read, the positions are spaced every
 * DEFAULT_INTERVAL_MS across the window, without thumbnails, so that the time bar and the buttons
 * still work; isAdvanced() then returns false. Either way the callback runs once on the main
 * thread, if the session has not been stopped by then.
 * <p>
 * A session is started as soon as it is built. stop() and start() end and resume it; the loaded
 * positions are kept.
 */
public class TrickPlayHelper {

    private static final String TAG = TrickPlayHelper.class.getSimpleName();

    /**
     * Spacing of the positions made when there are no thumbnails.
     */
    private static final long DEFAULT_INTERVAL_MS = 10000;
    private static final int MAX_SPEED = 3;
    /**
     * Timeout for the single attempt made to fetch the index; BifRequest allows no retries.
     */
    private static final int INDEX_TIMEOUT_MS = 10000;

    private static final byte[] BIF_MAGIC = {(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a};
    private static final int BIF_HEADER_SIZE = 64;
    private static final int BIF_INDEX_ENTRY_SIZE = 8;
    private static final long BIF_INDEX_END = 0xffffffffL;
    /**
     * A timestamp multiplier of 0 in the header means timestamps are in seconds.
     */
    private static final long BIF_DEFAULT_MULTIPLIER_MS = 1000;

    public interface Callback {
        void onReady(TrickPlayHelper helper);
    }

    private final long mPositionInFirstPeriodMs;
    private final long mWindowDurationMs;
    private final Callback mCallback;

    /**
     * Empty until onLoaded runs, so every query made before the callback sees no positions.
     */
    private List<TimestampedThumb> mThumbs = Collections.emptyList();
    private boolean mAdvanced = false;
    private boolean mInitialised = false;
    /**
     * True from construction, so the callback fires unless stop() is called before loading ends.
     */
    private boolean mStarted = true;
    /**
     * An index into mThumbs, not a time; it is not reset when the positions load.
     */
    private long mCurrentPosition = 0;
    private int mFastForwardSpeed = 0;
    private int mRewindSpeed = 0;

    /**
     * positionInFirstPeriodMs and windowDurationMs describe the player's window when trick play
     * opens. indexUrl may be null.
     */
    public TrickPlayHelper(Context context, String indexUrl, long positionInFirstPeriodMs, long windowDurationMs, Callback callback) {
        mPositionInFirstPeriodMs = positionInFirstPeriodMs;
        mWindowDurationMs = windowDurationMs;
        mCallback = callback;

        if (indexUrl == null || indexUrl.isEmpty()) {
            // Posted rather than called directly, so the callback never runs inside the
            // constructor and always comes after the caller holds the new helper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onLoaded(null);
                }
            });
            return;
        }

        BifRequest request = new BifRequest(indexUrl, new Response.Listener<List<TimestampedThumb>>() {
            @Override
            public void onResponse(List<TimestampedThumb> thumbs) {
                onLoaded(thumbs);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Could not load the thumbnail index: " + error.toString());
                // Any fetch or parse failure, including a ParseError from BifRequest, is logged
                // and then handled like a missing URL.
                onLoaded(null);
            }
        });
        request.setTag(TAG);
        Api.getInstance(context).getRequestQueue().add(request);
    }

    private void onLoaded(List<TimestampedThumb> thumbs) {
        // An empty index counts as none, so it also falls back to even positions.
        if (thumbs != null && !thumbs.isEmpty()) {
            mThumbs = Collections.unmodifiableList(thumbs);
            mAdvanced = true;
        } else {
            mThumbs = Collections.unmodifiableList(getEvenPositions());
            mAdvanced = false;
        }
        // Without any position there is nothing to seek to, so the session stays uninitialised.
        mInitialised = !mThumbs.isEmpty();

        // When the session is stopped, the positions are still stored but no callback is made, and
        // start() does not make one later; a resumed session must check isInitialised itself.
        if (mStarted) {
            mCallback.onReady(this);
        }
    }

    /**
     * Positions every DEFAULT_INTERVAL_MS from 0 to the window duration. None when the duration
     * is unknown.
     */
    private List<TimestampedThumb> getEvenPositions() {
        List<TimestampedThumb> positions = new ArrayList<>();
        // A zero or negative duration leaves the list empty, which keeps the session
        // uninitialised.
        if (mWindowDurationMs > 0) {
            // Includes the duration itself: a 25000 ms window gives 0, 10000 and 20000, and a
            // 30000 ms window adds 30000 as a fourth position.
            for (long time = 0; time <= mWindowDurationMs; time += DEFAULT_INTERVAL_MS) {
                positions.add(new TimestampedThumb(time));
            }
        }
        return positions;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        mStarted = true;
    }

    /**
     * Only clears the flag. Positions and selection stay, and a load that finishes afterwards is
     * stored without a callback.
     */
    public void stop() {
        mStarted = false;
    }

    /**
     * True once positions are loaded. It stays true after stop().
     */
    public boolean isInitialised() {
        return mInitialised;
    }

    /**
     * True when the positions have thumbnails from the index.
     */
    public boolean isAdvanced() {
        return mAdvanced;
    }

    public boolean isAutomatic() {
        return mFastForwardSpeed > 0 || mRewindSpeed > 0;
    }

    public int getFastForwardSpeed() {
        return mFastForwardSpeed;
    }

    public void setFastForwardSpeed(int speed) {
        mFastForwardSpeed = clampSpeed(speed);
    }

    public int getRewindSpeed() {
        return mRewindSpeed;
    }

    public void setRewindSpeed(int speed) {
        mRewindSpeed = clampSpeed(speed);
    }

    private static int clampSpeed(int speed) {
        // For example, 5 becomes 3 and -2 becomes 0, keeping speeds within 0 to 3.
        return Math.max(0, Math.min(MAX_SPEED, speed));
    }

    /**
     * The index of the selected position.
     */
    public long getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Selects a position. An index outside the list selects its nearest end.
     */
    public void setCurrentPosition(long position) {
        // With no positions the only value kept is 0, which getSeekingPosition handles by
        // returning 0.
        if (mThumbs.isEmpty()) {
            mCurrentPosition = 0;
        } else {
            // With 5 positions, 7 selects 4 and -1 selects 0; this clamp is what stops fastForward
            // and rewind at the ends.
            mCurrentPosition = Math.max(0, Math.min(mThumbs.size() - 1, position));
        }
    }

    /**
     * Steps one position forward, stopping at the last.
     */
    public void fastForward() {
        setCurrentPosition(mCurrentPosition + 1);
    }

    /**
     * Steps one position back, stopping at the first.
     */
    public void rewind() {
        setCurrentPosition(mCurrentPosition - 1);
    }

    /**
     * The index of the last position at or before timeMs, or -1 when there is none.
     */
    public int getThumbPositionForTime(long timeMs) {
        // Binary search that relies on timestamps rising along the list, as the even positions do;
        // parseBif keeps the file's order.
        int low = 0;
        int high = mThumbs.size() - 1;
        int found = -1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            // A match moves low past it to look for a later one, so the last qualifying index
            // wins. With times 0, 10000 and 20000, 15000 gives 1, 25000 gives 2 and -1 gives -1.
            if (mThumbs.get(middle).getTimestamp() <= timeMs) {
                found = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return found;
    }

    public List<TimestampedThumb> getThumbs() {
        return mThumbs;
    }

    /**
     * The time of the selected position in ms from the start of the window, or 0 when there are
     * no positions.
     */
    public long getSeekingPosition() {
        if (mThumbs.isEmpty()) {
            return 0;
        }
        // The cast stays in range because setCurrentPosition keeps the index below the list size.
        return mThumbs.get((int) mCurrentPosition).getTimestamp();
    }

    /**
     * The window's position in its first period when trick play opened, in ms.
     */
    public long getPositionInFirstPeriod() {
        return mPositionInFirstPeriodMs;
    }

    /**
     * Reads a BIF file: the 8-byte magic, then little-endian 32-bit version, image count and
     * timestamp multiplier (ms) at bytes 8, 12 and 16, and from byte 64 an index of (timestamp,
     * offset) pairs, one per image plus a last one whose timestamp is 0xffffffff and whose offset
     * is the end of the last image. Image i is the JPEG from its offset to the next one.
     */
    static List<TimestampedThumb> parseBif(byte[] data) throws IOException {
        if (data == null || data.length < BIF_HEADER_SIZE) {
            throw new IOException("The thumbnail index is too short");
        }
        for (int i = 0; i < BIF_MAGIC.length; i++) {
            if (data[i] != BIF_MAGIC[i]) {
                throw new IOException("The thumbnail index is not a BIF file");
            }
        }

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Each field is read as unsigned by masking to the low 32 bits, so values of 2^31 and
        // above stay positive.
        long version = buffer.getInt(8) & 0xffffffffL;
        long count = buffer.getInt(12) & 0xffffffffL;
        long multiplier = buffer.getInt(16) & 0xffffffffL;
        if (multiplier == 0) {
            multiplier = BIF_DEFAULT_MULTIPLIER_MS;
        }

        // The index has count entries plus the closing one: for count 3 it needs bytes up to 64 +
        // 4 × 8 = 96. The sum is computed in long so that a huge count cannot wrap.
        long indexEnd = BIF_HEADER_SIZE + (count + 1) * BIF_INDEX_ENTRY_SIZE;
        // Passing this check also bounds count well below the file length, so the int casts below
        // cannot overflow.
        if (indexEnd > data.length) {
            throw new IOException("The thumbnail index holds fewer entries than its count of " + count);
        }

        List<TimestampedThumb> thumbs = new ArrayList<>((int) count);
        for (int i = 0; i < count; i++) {
            int entry = BIF_HEADER_SIZE + i * BIF_INDEX_ENTRY_SIZE;
            long timestamp = buffer.getInt(entry) & 0xffffffffL;
            long offset = buffer.getInt(entry + 4) & 0xffffffffL;
            // Read from the following entry, which exists even for the last image because the
            // closing entry comes after it.
            long nextOffset = buffer.getInt(entry + BIF_INDEX_ENTRY_SIZE + 4) & 0xffffffffL;

            // A closing marker before count entries means the header's count is larger than the
            // index.
            if (timestamp == BIF_INDEX_END) {
                throw new IOException("The thumbnail index ends after " + i + " of " + count + " images");
            }
            // Images must lie after the index, in non-decreasing order and inside the file; equal
            // offsets give an empty image.
            if (offset < indexEnd || nextOffset < offset || nextOffset > data.length) {
                throw new IOException("Image " + i + " of the thumbnail index lies outside the file");
            }

            // Timestamp 7 with multiplier 1000 gives 7000 ms; the image refers into data without
            // copying it.
            thumbs.add(new TimestampedThumb(timestamp * multiplier, data, (int) offset, (int) (nextOffset - offset)));
        }

        // The entry right after the last image must be the closing marker; any entries beyond it
        // are not read.
        long last = buffer.getInt(BIF_HEADER_SIZE + (int) count * BIF_INDEX_ENTRY_SIZE) & 0xffffffffL;
        if (last != BIF_INDEX_END) {
            throw new IOException("The thumbnail index does not end after " + count + " images");
        }

        Log.d(TAG, "Thumbnail index version " + version + ": " + count + " images, " + multiplier + " ms per timestamp unit");
        return thumbs;
    }

    /**
     * Fetches the index and parses it on Volley's network thread, so that only the result reaches
     * the main thread.
     */
    private static class BifRequest extends Request<List<TimestampedThumb>> {

        private final Response.Listener<List<TimestampedThumb>> mListener;

        BifRequest(String url, Response.Listener<List<TimestampedThumb>> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            mListener = listener;
            // Not cached, so each session fetches the index again.
            setShouldCache(false);
            // A 10 s timeout and 0 retries, so one failed attempt goes straight to the error
            // listener.
            setRetryPolicy(new DefaultRetryPolicy(INDEX_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        protected Response<List<TimestampedThumb>> parseNetworkResponse(NetworkResponse response) {
            try {
                return Response.success(parseBif(response.data), HttpHeaderParser.parseCacheHeaders(response));
            } catch (IOException e) {
                // A malformed index becomes a ParseError, which Volley hands to the error listener
                // and so to the even-position fallback.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(List<TimestampedThumb> response) {
            mListener.onResponse(response);
        }
    }
}
