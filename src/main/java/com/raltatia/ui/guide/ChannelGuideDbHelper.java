/*
 * Creates the guide's SQLite database on first open, with the events, dvrs and requests tables and
 * indexes on the start and end of events. When DATABASE_VERSION rises, it drops all three tables
 * and builds them again empty. SQLiteOpenHelper decides which of the two runs, based on the stored
 * version.
 */
package com.raltatia.ui.guide;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local guide database behind ChannelGuideContentProvider.
 * <ul>
 * <li>events: one programme per row. start and end are Unix seconds; ppv and ticket are 1 or 0;
 * channel_type is "radio" for the now-playing songs that RadioSongUpdaterService writes and
 * "video" for the schedule that ChannelGuideUpdaterService writes; modified is the Unix time the
 * row was written (0 for songs); purchase_url is only set for songs.</li>
 * <li>dvrs: the recording status of an event, keyed by its event_id.</li>
 * <li>requests: the time spans the guide has asked the server for.</li>
 * </ul>
 * The guide reads events LEFT JOIN dvrs with unqualified column names, so apart from event_id
 * the dvrs table has no column named like one in events, and status only exists in dvrs.
 * The data is a cache of the server's, so an upgrade drops it and starts again.
 */
public class ChannelGuideDbHelper extends SQLiteOpenHelper {

    private static final String TAG = ChannelGuideDbHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "channel_guide.db";
    /**
     * Raising this makes the next open run onUpgrade, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * id is the server's event id rather than a local counter, so an event written twice lands on
     * the same key.
     */
    private static final String CREATE_EVENTS = "CREATE TABLE events ("
            + "id INTEGER PRIMARY KEY, "
            + "channel_id INTEGER NOT NULL, "
            + "channel_type TEXT NOT NULL, "
            + "name TEXT NOT NULL, "
            + "description TEXT NOT NULL DEFAULT '', "
            + "start INTEGER NOT NULL, "
            + "end INTEGER NOT NULL, "
            + "img TEXT NOT NULL DEFAULT '', "
            + "purchase_url TEXT NOT NULL DEFAULT '', "
            + "ppv INTEGER NOT NULL DEFAULT 0, "
            + "ticket INTEGER NOT NULL DEFAULT 0, "
            + "modified INTEGER NOT NULL DEFAULT 0"
            + ")";

    /**
     * These indexes serve time-range reads and deletes, such as removing rows whose start is
     * before a bound.
     */
    private static final String CREATE_EVENTS_START_INDEX = "CREATE INDEX events_start ON events (start)";
    private static final String CREATE_EVENTS_END_INDEX = "CREATE INDEX events_end ON events (end)";

    /**
     * event_id is the primary key, so each event has at most one status row.
     */
    private static final String CREATE_DVRS = "CREATE TABLE dvrs ("
            + "event_id INTEGER PRIMARY KEY, "
            + "status TEXT NOT NULL"
            + ")";

    /**
     * With AUTOINCREMENT, ids only grow, so each recorded span gets a new row rather than reusing
     * an old id.
     */
    private static final String CREATE_REQUESTS = "CREATE TABLE requests ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "start INTEGER NOT NULL, "
            + "end INTEGER NOT NULL, "
            + "modified INTEGER NOT NULL DEFAULT 0"
            + ")";

    public ChannelGuideDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_EVENTS);
        db.execSQL(CREATE_EVENTS_START_INDEX);
        db.execSQL(CREATE_EVENTS_END_INDEX);
        db.execSQL(CREATE_DVRS);
        db.execSQL(CREATE_REQUESTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The tables are dropped before onCreate so its CREATE statements don't meet existing
        // tables.
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS dvrs");
        db.execSQL("DROP TABLE IF EXISTS requests");
        onCreate(db);
    }
}
