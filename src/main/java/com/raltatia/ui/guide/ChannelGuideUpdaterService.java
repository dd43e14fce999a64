/*
 * Runs one guide refresh on the IntentService worker thread. A RequestFuture turns the Api
 * callback into a blocking wait of up to 30 seconds. The answer is then parsed fully into
 * ContentValues for events and dvrs before any write, so a bad answer leaves the database
 * untouched. Only after that does it clear and refill through ChannelGuideContentProvider, record
 * the span in requests and send the broadcast.
 */
package com.raltatia.ui.guide;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.Event;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Refreshes the local guide from the server: the schedule of all channels from the current
 * half-hour slot for the next SYNC_DURATION seconds. Within that span the stored schedule is
 * replaced by the server's, together with the recording status of each event; the radio songs are
 * kept. Then CHANNEL_GUIDE_UPDATED is sent locally with the span as "from" and "duration", in
 * Unix seconds. A failed request or an error answer changes nothing and sends nothing.
 * IntentService runs one refresh at a time on its worker thread, which waits for the answer.
 */
public class ChannelGuideUpdaterService extends IntentService {

    private static final String TAG = ChannelGuideUpdaterService.class.getName();
    public static final String ACTION_CHANNEL_GUIDE_UPDATED = "com.raltatia.ui.service.CHANNEL_GUIDE_UPDATED";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_DURATION = "duration";

    /**
     * One day of schedule, so that paging the guide forward finds programmes until the next
     * hourly refresh.
     */
    private static final int SYNC_DURATION = 24 * 3600;
    private static final int TIMEOUT_SECONDS = 30;
    private static final String CHANNEL_TYPE_VIDEO = "video";
    private static final String CHANNEL_TYPE_RADIO = "radio";

    public ChannelGuideUpdaterService() {
        super("channel-guide-updater-service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int from = Utils.getMinFromTs();
        // The span ends 86,400 seconds later. For example, a from of 1,000,000 gives a to of
        // 1,086,400.
        int to = from + SYNC_DURATION;

        // The future serves as both the success and error listener, so get either returns the
        // answer or throws ExecutionException.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        Api.getInstance(this).getEvents(from, to, future, future);

        JSONObject response;
        try {
            // Blocking here is possible because onHandleIntent runs off the main thread.
            response = future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Channel guide update interrupted");
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            return;
        } catch (ExecutionException | TimeoutException e) {
            Log.e(TAG, "Could not load the channel guide: " + e.toString());
            return;
        }

        List<ContentValues> events = new ArrayList<>();
        List<ContentValues> dvrs = new ArrayList<>();
        // One Unix-seconds timestamp shared by every row this refresh writes.
        int modified = (int) (System.currentTimeMillis() / 1000);

        try {
            if (response.getInt("status") != 200) {
                Log.e(TAG, "Could not load the channel guide: " + response.optString("title") + ": " + response.optString("reason"));
                return;
            }

            JSONArray items = response.getJSONArray("events");
            for (int i = 0; i < items.length(); i++) {
                try {
                    JSONObject item = items.getJSONObject(i);
                    // A JSONException from this item, or from its channel_id, skips only this
                    // event.
                    Event event = ApiHelper.getEventFromJson(item);

                    ContentValues values = new ContentValues();
                    values.put("id", event.getId());
                    values.put("channel_id", item.getInt("channel_id"));
                    values.put("channel_type", CHANNEL_TYPE_VIDEO);
                    values.put("name", event.getName());
                    values.put("description", event.getDescription());
                    values.put("start", event.getStart());
                    // The end is stored, not the duration. For example, a start of 3600 with a
                    // duration of 1800 gives an end of 5400.
                    values.put("end", event.getStart() + event.getDuration());
                    values.put("img", event.getImageUrl());
                    // Booleans go into the INTEGER columns as 1 or 0.
                    values.put("ppv", event.isPpv());
                    values.put("ticket", event.hasTicket());
                    values.put("modified", modified);
                    events.add(values);

                    // Only events that have a status get a dvrs row.
                    String status = getDvrStatusString(event);
                    if (status != null) {
                        ContentValues dvr = new ContentValues();
                        dvr.put("event_id", event.getId());
                        dvr.put("status", status);
                        dvrs.add(dvr);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Skipped loading event: " + e.toString());
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not read the channel guide: " + e.toString());
            return;
        }

        ContentResolver resolver = getContentResolver();

        // The span's schedule is replaced, and older programmes go with it. Recording states of
        // events no longer stored are dropped, so a state the server no longer reports goes too.
        resolver.delete(ChannelGuideContentProvider.CONTENT_URI_EVENTS,
                "channel_type != ? AND start < ?",
                new String[]{CHANNEL_TYPE_RADIO, String.valueOf(to)});
        // Must follow the events delete so the subquery no longer finds the removed programmes.
        // The new states are inserted only afterwards, so none of them are caught by it.
        resolver.delete(ChannelGuideContentProvider.CONTENT_URI_DVRS,
                "event_id NOT IN (SELECT id FROM events)",
                null);
        // An empty list inserts nothing, and the refresh still records its span and broadcasts.
        resolver.bulkInsert(ChannelGuideContentProvider.CONTENT_URI_EVENTS, events.toArray(new ContentValues[0]));
        resolver.bulkInsert(ChannelGuideContentProvider.CONTENT_URI_DVRS, dvrs.toArray(new ContentValues[0]));

        // Each successful refresh records its span, even when the span held no events.
        ContentValues request = new ContentValues();
        request.put("start", from);
        request.put("end", to);
        request.put("modified", modified);
        resolver.insert(ChannelGuideContentProvider.CONTENT_URI_REQUESTS, request);

        Log.d(TAG, "Channel guide updated with " + events.size() + " events");

        Intent broadcastIntent = new Intent(ACTION_CHANNEL_GUIDE_UPDATED);
        broadcastIntent.putExtra(EXTRA_FROM, from);
        // Receivers get the span's end as from plus duration.
        broadcastIntent.putExtra(EXTRA_DURATION, SYNC_DURATION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The stored form of an event's recording status, as the guide reads it back, or null when
     * the event has none.
     */
    private static String getDvrStatusString(Event event) {
        // Checked first because switching on a null enum throws NullPointerException.
        if (event.getDvrStatus() == null) {
            return null;
        }
        switch (event.getDvrStatus()) {
            case PENDING:
                return "pending";
            case RECORDING:
                return "recording";
            case READY:
                // The stored words are not the enum names: READY is kept as "finished".
                return "finished";
            case FAILED:
                return "failed";
            default:
                // A status outside these four stores no dvrs row.
                return null;
        }
    }
}
