/*
 * Wraps the events table. Events are inserted as JSON text with an optional request id and read
 * back in _id order. They are deleted either by request id or up to the newest row last read. Each
 * instance remembers that newest row, so the same instance must call getAllEvents before
 * removeAllEvents.
 */
package co.ralbevio.mobile.push.sdk.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.db.DatabaseHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The stored events waiting to be sent, one row each, kept as event JSON.
 */
class EventsDataAccess {
    private static final String TAG = "EventsDataAccess";

    private final SQLiteDatabase database;
    // The newest row getAllEvents read, so that removeAllEvents leaves later rows stored.
    private long lastReadId = -1;

    /**
     * Throws IOException when the database cannot be opened.
     */
    EventsDataAccess(Context context) throws IOException {
        try {
            // The database is opened once per instance. An SQLite failure here is turned into an
            // IOException.
            database = DatabaseHelper.getInstance(context).getWritableDatabase();
        } catch (SQLiteException e) {
            throw new IOException("Events database unavailable", e);
        }
    }

    /**
     * In the order they were stored. A row that no longer parses is logged and skipped.
     */
    ArrayList<DbEvent> getAllEvents() {
        ArrayList<DbEvent> events = new ArrayList<DbEvent>();
        try (Cursor cursor = database.query(DatabaseHelper.EVENTS_TABLE, new String[]{"event", "request_id", "_id"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                // The id is recorded before parsing. A row skipped as unreadable therefore still
                // counts as read, and removeAllEvents deletes it.
                lastReadId = cursor.getLong(2);
                try {
                    events.add(new DbEvent(EventJson.fromJSON(new JSONObject(cursor.getString(0))), cursor.getString(1)));
                } catch (Exception e) {
                    Logger.e(TAG, "Skipping unreadable stored event", e, "Evt");
                }
            }
        }
        return events;
    }

    /**
     * Removes the events getAllEvents read; an event stored after that stays.
     */
    void removeAllEvents() {
        // Example: rows 1 to 5 are read and row 6 is stored meanwhile; deleting _id <= 5 keeps row
        // 6. Before any read, lastReadId is -1 and nothing matches, because ids start at 1.
        database.delete(DatabaseHelper.EVENTS_TABLE, "_id <= ?", new String[]{String.valueOf(lastReadId)});
    }

    void removeEvent(String requestId) {
        // Takes back the event that one sendEvent stored under its request id.
        database.delete(DatabaseHelper.EVENTS_TABLE, "request_id = ?", new String[]{requestId});
    }

    void addEvent(Event event) {
        addEvent(event, null);
    }

    /**
     * The request id names a callback waiting for this event to be sent.
     */
    void addEvent(Event event, String requestId) {
        try {
            ContentValues values = new ContentValues();
            values.put("event", EventJson.toJSON(event).toString());
            values.put("request_id", requestId);
            // Errors while serializing or inserting are logged here and never reach the caller.
            database.insert(DatabaseHelper.EVENTS_TABLE, null, values);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to store event " + event, e, "Evt");
        }
    }

    static DbEvent toDbEvent(Event event) {
        // No request id, so no callback waits for this event.
        return new DbEvent(event, null);
    }

    /**
     * A stored event; the request id names a waiting callback and is null for plain stored events.
     */
    static class DbEvent {
        private final Event event;
        private final String requestId;

        DbEvent(Event event, String requestId) {
            this.event = event;
            this.requestId = requestId;
        }

        Event getEvent() {
            return event;
        }

        String getRequestId() {
            return requestId;
        }
    }
}
