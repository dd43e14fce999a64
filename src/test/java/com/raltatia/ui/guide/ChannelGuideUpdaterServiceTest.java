/*
 * Checks the channel guide updater service against the test backend. Before each test a receiver
 * starts collecting the service's local guide-updated broadcasts, and the provider is seeded with
 * one video programme (id 7, with a pending recording) and one radio song. Each test runs the
 * service until it stops itself, then reads the broadcasts and the content provider back. The
 * first test expects the video row and its recording to give way to the server's schedule while
 * the song stays. The second expects a failed fetch to leave both rows untouched and to send no
 * broadcast.
 */
package com.raltatia.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatia.ui.AppTestCase;
import com.raltatia.ui.backend.Api;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The guide's updater: what it stores from the server's schedule, and what it leaves alone. */
public class ChannelGuideUpdaterServiceTest extends AppTestCase {

    /** The guide's own query: its projection over the events joined with their recordings. */
    private static final String[] GUIDE = {"id", "channel_id", "name", "description", "start", "end", "img", "ppv", "ticket", "status"};

    /**
     * Filled by the receiver registered in listen. The tests count its entries: exactly one means
     * one announced update, and none means the service announced nothing.
     */
    private final List<Intent> mUpdates = new ArrayList<>();
    /**
     * The current time in whole seconds, the unit of the rows' start and end columns. Both seeded
     * events run from mNow to mNow + 600, so they overlap any window that contains now.
     */
    private final long mNow = System.currentTimeMillis() / 1000;

    @Before
    public void listen() {
        // Registered in the @Before step, so the broadcast of every test's updater run is captured
        // from the start.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mUpdates.add(intent);
            }
        }, new IntentFilter("com.raltatia.ui.service.CHANNEL_GUIDE_UPDATED"));
        // A stored programme in the span and a radio song, each as their writers store them.
        ContentValues video = event(7, 1, "video", "Old news");
        // The song sits on channel 50, outside channels 1 to 10 whose schedule is checked below,
        // and keeps a large id of its own.
        ContentValues song = event(100000050, 50, "radio", "A song");
        // Both rows go in through the content provider, so they land in the same tables the guide
        // query joins.
        app.getContentResolver().bulkInsert(ChannelGuideContentProvider.CONTENT_URI_EVENTS, new ContentValues[]{video, song});
        // A recording row tied to event 7 by event_id with status pending. The guide projection
        // reads it back as its status column.
        ContentValues dvr = new ContentValues();
        dvr.put("event_id", 7);
        dvr.put("status", "pending");
        app.getContentResolver().bulkInsert(ChannelGuideContentProvider.CONTENT_URI_DVRS, new ContentValues[]{dvr});
    }

    /**
     * Fills every column this test gives an event row: a ten-minute slot starting now, an empty
     * description and img, and ppv, ticket and modified all zero.
     */
    private ContentValues event(int id, int channelId, String type, String name) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("channel_id", channelId);
        values.put("channel_type", type);
        values.put("name", name);
        values.put("description", "");
        values.put("start", mNow);
        values.put("end", mNow + 600);
        values.put("img", "");
        values.put("ppv", 0);
        values.put("ticket", 0);
        values.put("modified", 0);
        return values;
    }

    /**
     * Starts the service once with startId 1 and waits until it has called stopSelf. It then pumps
     * a little longer, so that work queued behind the stop is done before assertions read the
     * broadcasts and rows.
     */
    private ServiceController<ChannelGuideUpdaterService> runUpdater() {
        ServiceController<ChannelGuideUpdaterService> service = Robolectric.buildService(ChannelGuideUpdaterService.class,
                new Intent(app, ChannelGuideUpdaterService.class)).create().startCommand(0, 1);
        waitFor("the update", () -> shadowOf(service.get()).isStoppedBySelf());
        pump(50);
        return service;
    }

    /**
     * Ordered by start, so consecutive rows of one channel can be compared end to start.
     */
    private Cursor guide(String selection, String... args) {
        return app.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_EVENTS, GUIDE, selection, args, "start ASC");
    }

    @Test
    public void replacesTheStoredDayKeepsRadioSongsAndStoresTheUsersRecordingsAndTickets() {
        // Storing a username and a fresh session token in the API preferences makes the fetch a
        // logged-in one, which is what brings in the user's recordings and tickets.
        String token = backend.openSession("alice");
        app.getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE).edit().putString("username", "alice").putString("token", token).commit();
        runUpdater();

        // The one successful run sends exactly one broadcast, carrying the stored window as from
        // and duration in seconds.
        assertEquals(1, mUpdates.size());
        int from = mUpdates.get(0).getIntExtra("from", 0);
        int duration = mUpdates.get(0).getIntExtra("duration", 0);
        // The window starts at or before now, less than half an hour (1800 s) earlier, and spans
        // at least two hours (7200 s). For example, with mNow = 1000000 a from of 999000 passes,
        // since 1000 < 1800.
        assertTrue(from <= mNow && mNow - from < 1800 && duration >= 7200);
        // Of the two seeded ids only the song remains. Event 7 lay inside the replaced span, so
        // the single row's name (index 2) must be the song's.
        try (Cursor c = guide("id IN (7, 100000050)")) {
            assertTrue(c.moveToFirst());
            assertEquals("A song", c.getString(2));
            assertEquals(1, c.getCount());
        }
        // Replacing event 7 also removed the recording row that pointed at it.
        try (Cursor c = app.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_DVRS, null, "event_id = 7", null, null)) {
            assertEquals(0, c.getCount());
        }
        // Every channel's day is stored back to back.
        for (int channel = 1; channel <= 10; channel++) {
            // Selects rows overlapping the half-open window [from, from + duration): they end
            // after it opens and start before it closes.
            try (Cursor c = guide("channel_id = ? AND end > ? AND start < ?", String.valueOf(channel), String.valueOf(from), String.valueOf(from + duration))) {
                assertTrue(c.moveToFirst());
                // The first row starts no later than the window, leaving no gap at its front.
                assertTrue(c.getInt(4) <= from);
                // Each row's start (index 4) must equal the previous row's end (index 5), so there
                // are no gaps or overlaps. end is re-read after every moveToNext.
                for (int end = c.getInt(5); c.moveToNext(); end = c.getInt(5)) {
                    assertEquals(end, c.getInt(4));
                }
                // The last row reaches at least the window's end.
                assertTrue(c.moveToLast() && c.getInt(5) >= from + duration);
            }
        }
        // Alice records the match on channel 2 and holds a ticket for the fight on channel 6.
        try (Cursor c = guide("channel_id = 2 AND name = 'Match of the Week'")) {
            while (c.moveToNext()) {
                // Expected status from the times: not started yet is pending, started but not
                // ended is recording, otherwise finished. For example, start = mNow + 60 expects
                // pending.
                String status = c.getInt(4) > mNow ? "pending" : c.getInt(5) > mNow ? "recording" : "finished";
                assertEquals(status, c.getString(9));
            }
        }
        try (Cursor c = guide("channel_id = 6")) {
            // The fight row has ppv (index 7) and ticket (index 8) both set, and a null status
            // because nothing records it.
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(7));
            assertEquals(1, c.getInt(8));
            assertEquals(null, c.getString(9));
        }
        // The summary of the stored guide reads by its column names.
        try (Cursor c = app.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_LAST_MODIFIED, new String[]{"cnt", "max_id"}, null, null, null);
             Cursor all = guide(null)) {
            assertTrue(c.moveToFirst());
            // The summary's cnt must equal the number of rows the guide query returns. Reading it
            // by name makes a renamed column fail with an exception.
            assertEquals(all.getCount(), c.getInt(c.getColumnIndexOrThrow("cnt")));
        }
    }

    @Test
    public void aFailedFetchChangesNothingAndSendsNothing() {
        // Without schedules in the backend data, the service's fetch fails.
        backend.data().remove("schedules");
        runUpdater();

        // No broadcast was sent, both seeded rows survive, and event 7's recording still reads
        // pending.
        assertTrue(mUpdates.isEmpty());
        try (Cursor c = guide("id IN (7, 100000050)")) {
            assertEquals(2, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("pending", c.getString(9));
        }
    }
}
