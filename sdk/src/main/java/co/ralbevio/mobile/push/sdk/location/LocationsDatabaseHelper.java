/*
 * Persists the current area's geofences in the shared SDK database, one row per geofence holding
 * its id and its JSON form from MceLocationJson. setGeofences swaps the whole set atomically, and
 * the reads turn each row's JSON back into an MceGeofence, skipping rows that no longer parse.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.ralbevio.mobile.push.sdk.db.DatabaseHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofences stored for the current reference area, in the SDK database.
 */
class LocationsDatabaseHelper {
    private static final String TAG = "LocationsDatabaseHelper";

    /**
     * Taken once per helper from the DatabaseHelper singleton; every call on this helper uses it.
     */
    private final SQLiteDatabase database;

    private LocationsDatabaseHelper(Context context) {
        database = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Each call builds a fresh helper; no instance is shared.
     */
    static LocationsDatabaseHelper geGeofencesDatabaseHelper(Context context) {
        return new LocationsDatabaseHelper(context);
    }

    void clear() {
        // A null where clause removes every row of the table.
        database.delete(DatabaseHelper.GEOFENCES_TABLE, null, null);
    }

    /**
     * Replaces the stored geofences with the ones given, in one transaction.
     */
    void setGeofences(List<MceGeofence> geofences) throws JSONException {
        database.beginTransaction();
        try {
            // Clearing inside the transaction means a JSONException from any geofence also rolls
            // back the delete, because setTransactionSuccessful is never reached. The previous set
            // then stays in place.
            clear();
            for (MceGeofence geofence : geofences) {
                ContentValues values = new ContentValues();
                values.put("id", geofence.getId());
                values.put("location", MceLocationJson.locationToJSON(geofence).toString());
                database.insert(DatabaseHelper.GEOFENCES_TABLE, null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Null when no geofence has this id.
     */
    MceGeofence getGeofence(String id) {
        // If several rows share the id, the first row returned wins.
        List<MceGeofence> geofences = query("id = ?", new String[]{id});
        return geofences.isEmpty() ? null : geofences.get(0);
    }

    List<MceGeofence> getGeofences() {
        return query(null, null);
    }

    private List<MceGeofence> query(String selection, String[] selectionArgs) {
        List<MceGeofence> geofences = new ArrayList<>();
        // Only the JSON column is read, and try-with-resources closes the cursor however the loop
        // ends.
        try (Cursor cursor = database.query(DatabaseHelper.GEOFENCES_TABLE, new String[]{"location"}, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    // A row that fails to parse is dropped, so the list can be shorter than the
                    // table.
                    geofences.add(MceLocationJson.locationFromJSON(new JSONObject(cursor.getString(0))));
                } catch (JSONException e) {
                    Logger.e(TAG, "Skipping unreadable stored geofence", e, "Loc", "Geo");
                }
            }
        }
        return geofences;
    }
}
