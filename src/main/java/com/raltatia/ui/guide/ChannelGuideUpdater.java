/*
 * Spaces channel guide syncs an hour apart through a process-wide singleton. shouldSync reports
 * whether an hour of elapsed realtime has passed since the last sync call, and sync records the
 * time before starting ChannelGuideUpdaterService. The gap holds only if callers check shouldSync
 * before calling sync.
 */
package com.raltatia.ui.guide;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ChannelGuideUpdater {

    private long mLastSynced = -1;
    private static final int TIMEOUT = 3600 * 1000;
    private static ChannelGuideUpdater mInstance;

    public static synchronized ChannelGuideUpdater getInstance() {
        if (null == mInstance) {
            mInstance = new ChannelGuideUpdater();
        }
        return mInstance;
    }

    public boolean shouldSync() {
        long time = SystemClock.elapsedRealtime();
        // -1 means no sync has happened yet. After a sync at 10,000,000 ms, shouldSync turns true
        // from 13,600,000 ms onward; elapsedRealtime also counts time spent in deep sleep.
        return mLastSynced == -1 || mLastSynced <= time - TIMEOUT;
    }

    public void sync(Context context) {
        // The time is recorded before the service starts, so even a sync that fails waits out the
        // full hour.
        mLastSynced = SystemClock.elapsedRealtime();
        context.startService(new Intent(context, ChannelGuideUpdaterService.class));
    }
}
