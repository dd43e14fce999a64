/*
 * Exposes the channel guide SQLite database through content URIs for events, requests, dvrs and a
 * last_modified summary. sURIMatcher turns each URI into a code. query, getType, insert,
 * bulkInsert, delete and update switch on that code to pick a table and, for item paths, add an id
 * condition taken from the last path segment; unmatched codes throw IllegalArgumentException.
 * Every operation gets its database from the ChannelGuideDbHelper created in onCreate. Event
 * listings are left-joined with dvrs, and bulkInsert writes batches of events or dvrs rows inside
 * one transaction.
 */
package com.raltatia.ui.guide;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ChannelGuideContentProvider extends ContentProvider {

    /**
     * Every URI below and every match is built from this authority, and Android routes these URIs
     * here only if it equals the authority declared for the provider.
     */
    private static final String AUTHORITY = "com.tuboxtv.live.guide.contentprovider";
    public static final Uri CONTENT_URI_EVENTS = Uri.parse("content://" + AUTHORITY + "/events");

    public static final Uri CONTENT_URI_REQUESTS = Uri.parse("content://" + AUTHORITY + "/requests");
    public static final Uri CONTENT_URI_DVRS = Uri.parse("content://" + AUTHORITY + "/dvrs");

    /**
     * This URI returns one aggregate row over the events table rather than individual events.
     */
    public static final Uri CONTENT_URI_LAST_MODIFIED = Uri.parse("content://" + AUTHORITY + "/last_modified");

    private ChannelGuideDbHelper mChannelGuideDbHelper;

    public static final String CONTENT_TYPE_EVENTS = "vnd.android.cursor.dir/events";
    public static final String CONTENT_ITEM_TYPE_EVENTS = "vnd.android.cursor.item/event";
    public static final String CONTENT_TYPE_REQUESTS = "vnd.android.cursor.dir/requests";
    public static final String CONTENT_ITEM_TYPE_REQUESTS = "vnd.android.cursor.item/request";
    public static final String CONTENT_TYPE_DVRS = "vnd.android.cursor.dir/dvrs";
    public static final String CONTENT_ITEM_TYPE_DVRS = "vnd.android.cursor.item/dvr";

    /**
     * Match codes only need to differ from each other and from UriMatcher.NO_MATCH.
     */
    private static final int ALL_EVENTS = 10;
    private static final int EVENT_ID = 20;
    private static final int ALL_REQUESTS = 30;
    private static final int REQUEST_ID = 40;
    private static final int ALL_DVRS = 50;
    private static final int DVR_ID = 60;
    private static final int LAST_MODIFIED = 70;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, "events", ALL_EVENTS);
        // "#" matches digits only, so a path such as events/abc does not match and is rejected
        // with IllegalArgumentException.
        sURIMatcher.addURI(AUTHORITY, "events/#", EVENT_ID);
        sURIMatcher.addURI(AUTHORITY, "requests", ALL_REQUESTS);
        sURIMatcher.addURI(AUTHORITY, "requests/#", REQUEST_ID);
        sURIMatcher.addURI(AUTHORITY, "dvrs", ALL_DVRS);
        sURIMatcher.addURI(AUTHORITY, "dvrs/#", DVR_ID);
        sURIMatcher.addURI(AUTHORITY, "last_modified", LAST_MODIFIED);
    }

    @Override
    public boolean onCreate() {
        mChannelGuideDbHelper = new ChannelGuideDbHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (sURIMatcher.match(uri)) {
            case ALL_EVENTS:
                // The LEFT JOIN keeps events that have no dvrs row, with NULL dvrs columns. It
                // matches dvrs rows by event_id.
                queryBuilder.setTables("events LEFT JOIN dvrs ON events.id = dvrs.event_id");
                break;
            case EVENT_ID:
                // Queries the events table alone, without the join. The segment is numeric because
                // "#" matched it, so events/100000012 adds the condition id=100000012.
                queryBuilder.appendWhere("id=" + uri.getLastPathSegment());
                queryBuilder.setTables("events");
                break;
            case ALL_REQUESTS:
                queryBuilder.setTables("requests");
                break;
            case REQUEST_ID:
                queryBuilder.appendWhere("id=" + uri.getLastPathSegment());
                queryBuilder.setTables("requests");
                break;
            case ALL_DVRS:
                queryBuilder.setTables("dvrs");
                break;
            case DVR_ID:
                // DVR items are keyed by the event they belong to, so dvrs/5 is the row whose
                // event_id is 5.
                queryBuilder.appendWhere("event_id=" + uri.getLastPathSegment());
                queryBuilder.setTables("dvrs");
                break;
            case LAST_MODIFIED:
                queryBuilder.setTables("events");
                Map<String, String> projectionMap = new HashMap<String, String>();
                // The projection map rewrites each requested name into its aggregate, and a null
                // projection selects all four. The aggregates collapse the table into one row; for
                // example, ids 3, 7 and 100000012 give min_id 3, max_id 100000012 and cnt 3.
                projectionMap.put("modified", "MAX(modified) AS modified");
                projectionMap.put("min_id", "MIN(id) AS min_id");
                projectionMap.put("max_id", "MAX(id) AS max_id");
                projectionMap.put("cnt", "COUNT(id) AS cnt");
                queryBuilder.setProjectionMap(projectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Reads use the writable database as well.
        SQLiteDatabase db = mChannelGuideDbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for change notifications on the exact URI it was queried with.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // last_modified has no case here, so it throws like any unknown URI.
        switch (sURIMatcher.match(uri)) {
            case ALL_EVENTS:
                return CONTENT_TYPE_EVENTS;
            case EVENT_ID:
                return CONTENT_ITEM_TYPE_EVENTS;
            case ALL_REQUESTS:
                return CONTENT_TYPE_REQUESTS;
            case REQUEST_ID:
                return CONTENT_ITEM_TYPE_REQUESTS;
            case ALL_DVRS:
                return CONTENT_TYPE_DVRS;
            case DVR_ID:
                return CONTENT_ITEM_TYPE_DVRS;
            default:
                throw new IllegalArgumentException("Unknown URI: "+uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only collection URIs accept single inserts; item URIs fall to the default case and
        // throw.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = mChannelGuideDbHelper.getWritableDatabase();
        String path;
        long id;
        switch (uriType) {
            case ALL_EVENTS:
                path = "events";
                // SQLiteDatabase.insert returns -1 on failure, which then appears in the returned
                // path.
                id = db.insert("events", null, values);
                break;
            case ALL_REQUESTS:
                path = "requests";
                id = db.insert("requests", null, values);
                break;
            case ALL_DVRS:
                path = "dvrs";
                id = db.insert("dvrs", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: "+uri);
        }
        // The result is a relative path such as "events/42", with no scheme or authority, built
        // from the row id that insert returned.
        return Uri.parse(path + "/" + id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        SQLiteDatabase database = mChannelGuideDbHelper.getWritableDatabase();
        switch (sURIMatcher.match(uri)) {
            case ALL_EVENTS:
                try {
                    database.beginTransaction();
                    // INSERT OR REPLACE replaces a row that conflicts on a unique key instead of
                    // failing the batch. purchase_url is not among the columns, so this path never
                    // writes it.
                    String sql = "INSERT OR REPLACE INTO events ("
                            + "id, "
                            + "channel_id, "
                            + "channel_type, "
                            + "name, "
                            + "description, "
                            + "start, "
                            + "end, "
                            + "img, "
                            + "ppv, "
                            + "ticket, "
                            + "modified"
                            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    // The statement is compiled once and rebound for each row, with clearBindings
                    // first so no value carries over from the previous row.
                    SQLiteStatement statement = database.compileStatement(sql);
                    for (ContentValues cv : values) {
                        statement.clearBindings();
                        // Every key must be present. getAsLong returns null for a missing key, and
                        // unboxing it throws; bindString also rejects null. Any such exception
                        // skips setTransactionSuccessful and rolls back the whole batch.
                        statement.bindLong(1, cv.getAsLong("id"));
                        statement.bindLong(2, cv.getAsLong("channel_id"));
                        statement.bindString(3, cv.getAsString("channel_type"));
                        statement.bindString(4, cv.getAsString("name"));
                        statement.bindString(5, cv.getAsString("description"));
                        statement.bindLong(6, cv.getAsLong("start"));
                        statement.bindLong(7, cv.getAsLong("end"));
                        statement.bindString(8, cv.getAsString("img"));
                        // Booleans are stored as 1 or 0; a missing ppv or ticket value throws when
                        // unboxed.
                        if (cv.getAsBoolean("ppv")) {
                            statement.bindLong(9, 1);
                        } else {
                            statement.bindLong(9, 0);
                        }
                        if (cv.getAsBoolean("ticket")) {
                            statement.bindLong(10, 1);
                        } else {
                            statement.bindLong(10, 0);
                        }
                        statement.bindLong(11, cv.getAsLong("modified"));
                        statement.executeInsert();
                    }
                    statement.close();
                    // Marked successful only after every row has been written, so endTransaction
                    // commits all of the rows or none of them.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                break;

            case ALL_DVRS:
                try {
                    database.beginTransaction();
                    String sql = "INSERT OR REPLACE INTO dvrs ("
                            + "event_id, "
                            + "status"
                            + ") VALUES (?, ?)";
                    SQLiteStatement statement = database.compileStatement(sql);
                    for (ContentValues cv : values) {
                        statement.clearBindings();
                        // dvrs rows are keyed by event_id, and a repeat of the same event replaces
                        // its status under OR REPLACE.
                        statement.bindLong(1, cv.getAsLong("event_id"));
                        statement.bindString(2, cv.getAsString("status"));
                        statement.executeInsert();
                    }
                    statement.close();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Returns the number of ContentValues passed in rather than a count read back from the
        // database. Any row that fails throws instead of returning.
        return values.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase database = mChannelGuideDbHelper.getWritableDatabase();
        int rowsDeleted;
        switch (uriType) {
            case ALL_EVENTS:
                // Collection deletes pass the caller's selection through unchanged, and a null
                // selection deletes every event.
                rowsDeleted = database.delete("events", selection, selectionArgs);
                break;
            case EVENT_ID:
                String eventId = uri.getLastPathSegment();
                // Item deletes join the id with the caller's selection using AND. For example,
                // events/7 with "start > ?" becomes "id = 7 AND start > ?", and selectionArgs are
                // passed only in that branch.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = database.delete(
                            "events",
                            "id = " + eventId,
                            null);
                } else {
                    rowsDeleted = database.delete(
                            "events",
                            "id = " + eventId + " AND " + selection,
                            selectionArgs);
                }
                break;
            case ALL_REQUESTS:
                rowsDeleted = database.delete("requests", selection, selectionArgs);
                break;
            case REQUEST_ID:
                String requestId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = database.delete(
                            "requests",
                            "id = " + requestId,
                            null);
                } else {
                    rowsDeleted = database.delete(
                            "requests",
                            "id = " + requestId + " AND " + selection,
                            selectionArgs);
                }
                break;
            case ALL_DVRS:
                rowsDeleted = database.delete("dvrs", selection, selectionArgs);
                break;
            case DVR_ID:
                String dvrId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // dvrs items match on event_id, just as query does for DVR_ID.
                    rowsDeleted = database.delete(
                            "dvrs",
                            "event_id = " + dvrId,
                            null);
                } else {
                    rowsDeleted = database.delete(
                            "dvrs",
                            "event_id = " + dvrId + " AND " + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase database = mChannelGuideDbHelper.getWritableDatabase();
        int rowsUpdated;
        switch (uriType) {
            case ALL_EVENTS:
                // Updates mirror delete: collection URIs use the caller's selection as given, and
                // a null selection updates every row.
                rowsUpdated = database.update("events", values, selection, selectionArgs);
                break;
            case EVENT_ID:
                String eventId = uri.getLastPathSegment();
                // The id condition is combined with any caller selection through AND, exactly as
                // in delete.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = database.update(
                            "events",
                            values,
                            "id = " + eventId,
                            null);
                } else {
                    rowsUpdated = database.update(
                            "events",
                            values,
                            "id = " + eventId + " AND " + selection,
                            selectionArgs);
                }
                break;
            case ALL_REQUESTS:
                rowsUpdated = database.update("requests", values, selection, selectionArgs);
                break;
            case REQUEST_ID:
                String requestId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = database.update(
                            "requests",
                            values,
                            "id = " + requestId,
                            null);
                } else {
                    rowsUpdated = database.update(
                            "requests",
                            values,
                            "id = " + requestId + " AND " + selection,
                            selectionArgs);
                }
                break;
            case ALL_DVRS:
                rowsUpdated = database.update("dvrs", values, selection, selectionArgs);
                break;
            case DVR_ID:
                String dvrId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // A DVR item is updated by event_id, so dvrs/5 changes the row for event 5.
                    rowsUpdated = database.update(
                            "dvrs",
                            values,
                            "event_id = " + dvrId,
                            null);
                } else {
                    rowsUpdated = database.update(
                            "dvrs",
                            values,
                            "event_id = " + dvrId + " AND " + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: "+uri);
        }
        return rowsUpdated;
    }
}
