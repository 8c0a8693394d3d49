/*
 * Exposes the SDK database's tables through a content provider. The last path segment of the URI
 * picks the table, and projection, selection, arguments and sort order go straight to SQLite. Each
 * call gets the database through DatabaseHelper, so onCreate opens nothing.
 */
package co.ralbevio.mobile.push.sdk.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's content provider over its database: content://authority/table reaches one of the
 * database's tables. Selections take their values as arguments.
 */
public class Provider extends ContentProvider {
    private static final List<String> TABLES = Arrays.asList(DatabaseHelper.EVENTS_TABLE, DatabaseHelper.QUEUE_TABLE,
            DatabaseHelper.ATTRIBUTES_TABLE, DatabaseHelper.GEOFENCES_TABLE, DatabaseHelper.CUSTOM_LOCATIONS_TABLE,
            DatabaseHelper.GEOFENCE_STATES_TABLE);

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String getTable(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return DatabaseHelper.getInstance(getContext()).getReadableDatabase()
                .query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Every table is typed as a directory of rows, for example vnd.android.cursor.dir/events.
        return "vnd.android.cursor.dir/" + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = DatabaseHelper.getInstance(getContext()).getWritableDatabase().insert(getTable(uri), null, values);
        // SQLite returns -1 when the insert fails, which is reported as null. Otherwise the new
        // row id is appended, so a URI ending in events becomes one ending in events/7.
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return DatabaseHelper.getInstance(getContext()).getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return DatabaseHelper.getInstance(getContext()).getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
    }
}
