/*
 * Turns a now-playing song intent into a guide event row for a radio channel and announces the
 * change inside the app. onHandleIntent reads the channel id and song details from string extras
 * and builds one synthetic event. It looks that event up in ChannelGuideContentProvider's events
 * table, then updates the row if it exists or inserts it if not. Last, it sends
 * ACTION_RADIO_SONG_CHANGED carrying only the channel id. IntentService handles intents one at a
 * time on a single worker thread, so this lookup-then-write pair does not interleave with another
 * intent sent to this service.
 */
package com.raltatia.ui.fcm;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.Utils;

public class RadioSongUpdaterService extends IntentService {

    private static final String TAG = RadioSongUpdaterService.class.getName();
    /**
     * Action of the local broadcast sent after each song is stored. EXTRA_CHANNEL_ID arrives as a
     * string extra but is broadcast as an int, so receivers must use getIntExtra and read the song
     * details back from the provider.
     */
    public static final String ACTION_RADIO_SONG_CHANGED = "com.raltatia.ui.service.RADIO_SONG_CHANGED";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST = "artist";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PURCHASE_URL = "purchase_url";

    public RadioSongUpdaterService() {
        // Name given to the IntentService worker thread.
        super("radio-song-updater-service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // create an event with the now playing song for the requested channel
        int channelId = Integer.parseInt(intent.getStringExtra(EXTRA_CHANNEL_ID));
        String title = intent.getStringExtra(EXTRA_TITLE);
        String artist = intent.getStringExtra(EXTRA_ARTIST);
        String url = intent.getStringExtra(EXTRA_URL);
        String purchaseUrl = intent.getStringExtra(EXTRA_PURCHASE_URL);
        // A missing title or artist is concatenated as the text "null", both here and in the
        // stored name.
        Log.d(TAG, "radio song changed for channel " + channelId + ": " + artist + " - " + title + " => " + purchaseUrl);

        // use a different event id range so that there is no collision with real events
        int eventId = 100_000_000 + channelId;

        // set all of the values, using the url, title, and an empty description
        ContentValues values = new ContentValues();
        // The window starts at Utils.getMinFromTs() and ends 2 * 3600 = 7200 units later; for
        // example, a start of 1000 gives an end of 8200.
        int startTs = Utils.getMinFromTs();
        // The id is 100_000_000 + channelId, so channel 12 gives event 100000012. Each channel
        // therefore has exactly one row, and every new song overwrites it.
        values.put("id", eventId);
        values.put("channel_id", channelId);
        values.put("channel_type", "radio");
        values.put("name", artist + " - " + title);
        values.put("description", "");
        values.put("start", startTs);
        values.put("end", startTs + 2 * 3600);
        // Null image and purchase URLs are stored as empty strings rather than NULL.
        values.put("img", url == null ? "" : url);
        values.put("purchase_url", purchaseUrl == null ? "" : purchaseUrl);
        values.put("ppv", false);
        values.put("ticket", true);
        values.put("modified", 0);


        // Looks up by id to choose between update and insert. The provider's events/# path filters
        // on the events table alone, without the dvrs join.
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, eventId),
                new String[]{"id"},
                null,
                null,
                null);

        // A null cursor is treated like an empty one and leads to an insert.
        if (null != c && c.getCount() > 0) {
            // event already exists, do an update
            getContentResolver().update(
                    ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, eventId),
                    values, null, null);
        } else {
            // insert the new event
            getContentResolver().insert(
                    ChannelGuideContentProvider.CONTENT_URI_EVENTS,
                    values);
        }

        // The cursor is closed only after the write and only when the query returned one.
        if (null != c) {
            c.close();
        }

        // broadcast the song change for this channel
        Intent broadcastIntent = new Intent(ACTION_RADIO_SONG_CHANGED);
        broadcastIntent.putExtra(EXTRA_CHANNEL_ID, channelId);
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(RadioSongUpdaterService.this).sendBroadcast(broadcastIntent);
    }
}
