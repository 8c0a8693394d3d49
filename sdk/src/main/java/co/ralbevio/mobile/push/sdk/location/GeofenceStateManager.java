/*
 * Tracks, for each geofence, whether the device is inside and has dwelled, and mirrors an
 * in-memory list into the geofence states table. The constructor reads the whole table once, and
 * getInstance keeps one manager per application context. Enter and dwell updates and
 * setActiveLocations take SYNC_OBJ, build or change states, and save each one with an insert that
 * replaces a clashing row. Readers go over the volatile list without the lock, which works because
 * every change to the list assigns a new one. normalize uses the entered states to pin a location
 * fix to a geofence center.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import co.ralbevio.mobile.push.sdk.db.DatabaseHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The states of the known geofences, kept across processes in the SDK database. Ids with and
 * without the "custom_" prefix name the same state, as the receivers use both.
 */
class GeofenceStateManager {
    private static final String TAG = "GeofenceStateManager";
    /**
     * Guards every change to the states and the table. The setters and setActiveLocations hold it
     * across the read, change and save of each state.
     */
    static final Object SYNC_OBJ = new Object();

    private static GeofenceStateManager instance;

    private final Context context;
    /**
     * Replaced, never changed in place, so a loop over it survives the setters.
     */
    volatile List<GeofenceState> geofenceStates;

    private GeofenceStateManager(Context context) {
        this.context = context;
        List<GeofenceState> states = new ArrayList<>();
        // Columns are read by position, so each getX index below must match the order of this
        // array; for example, enter_time is index 8 and dwelled is 7.
        try (Cursor cursor = getDatabase().query(DatabaseHelper.GEOFENCE_STATES_TABLE, new String[]{"id", "latitude", "longitude",
                "radius", "dwell_time", "active", "entered", "dwelled", "enter_time"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                GeofenceState state = new GeofenceState(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2),
                        cursor.getFloat(3), cursor.getLong(4), cursor.getInt(5) == 1);
                state.setEntered(cursor.getInt(6) == 1, cursor.getLong(8));
                state.setDwelled(cursor.getInt(7) == 1);
                states.add(state);
            }
        }
        geofenceStates = states;
    }

    /**
     * One manager per application, which is one per process.
     */
    static synchronized GeofenceStateManager getInstance(Context context) {
        // A different application context replaces the instance and reloads the table. Only the
        // application context is stored, never the caller's.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GeofenceStateManager(context.getApplicationContext());
        }
        return instance;
    }

    GeofenceState getGeofenceState(String id) {
        for (GeofenceState state : geofenceStates) {
            // Both sides are compared without the custom prefix, so "custom_7" finds a state
            // stored as "7" and the reverse. The first match in list order wins.
            if (bareId(state.getId()).equals(bareId(id))) {
                return state;
            }
        }
        return null;
    }

    /**
     * Entering starts the dwell clock; leaving stops it and clears dwell for the next visit.
     */
    void setGeofenceEntered(String id, boolean entered) {
        synchronized (SYNC_OBJ) {
            GeofenceState state = getOrAddState(id);
            // Entering stamps the current time in epoch millis; leaving stores -1.
            state.setEntered(entered, entered ? System.currentTimeMillis() : -1);
            if (!entered) {
                state.setDwelled(false);
            }
            // Saved while the lock is held, so the row matches the object.
            save(state);
        }
    }

    /**
     * A dwell that arrives without an enter also marks the state entered, so the exit is reported.
     */
    void setGeofenceDwelled(String id) {
        synchronized (SYNC_OBJ) {
            GeofenceState state = getOrAddState(id);
            // An earlier enter time is kept, so the dwell clock is not restarted.
            if (!state.isEntered()) {
                state.setEntered(true, System.currentTimeMillis());
            }
            state.setDwelled(true);
            save(state);
        }
    }

    /**
     * A fix inside an entered geofence is moved to its center. A fix outside all of them is left
     * as it is, so exits are still seen.
     */
    void normalize(Location location) {
        // Reads the list without SYNC_OBJ. The reference stays fixed for the loop, because changes
        // replace the list.
        for (GeofenceState state : geofenceStates) {
            Location center = new Location("");
            center.setLatitude(state.getLatitude());
            center.setLongitude(state.getLongitude());
            // Only active, entered states count. With overlapping geofences, the one earlier in
            // the list decides.
            if (state.isActive() && state.isEntered() && center.distanceTo(location) <= state.getRadius()) {
                Logger.d(TAG, "Location normalized to the center of " + state.getId(), "Loc", "Geo");
                location.setLatitude(state.getLatitude());
                location.setLongitude(state.getLongitude());
                return;
            }
        }
    }

    /**
     * The given locations become the active states; a state that stays keeps its progress and
     * the others are dropped. Returns the ids of the states it had before.
     */
    List<String> setActiveLocations(List<LocationApi> locations) {
        synchronized (SYNC_OBJ) {
            // Ids are collected before anything is replaced, so the caller gets the old set even
            // when the new one overlaps it.
            List<String> previousIds = new ArrayList<>();
            for (GeofenceState state : geofenceStates) {
                previousIds.add(state.getId());
            }
            List<GeofenceState> states = new ArrayList<>();
            SQLiteDatabase database = getDatabase();
            database.beginTransaction();
            try {
                // The table is emptied and refilled in one transaction, so an exception rolls back
                // to the old rows. geofenceStates is assigned only after endTransaction, so memory
                // is unchanged in that case too.
                database.delete(DatabaseHelper.GEOFENCE_STATES_TABLE, null, null);
                for (LocationApi location : locations) {
                    GeofenceState state = new GeofenceState(LocationManager.getRequestId(location), location.getLatitude(),
                            location.getLongitude(), location.getRadius(), location.getDwellTime(), true);
                    // Still searches the old list, because geofenceStates is replaced only below;
                    // matching ignores the custom prefix.
                    GeofenceState previous = getGeofenceState(state.getId());
                    if (previous != null) {
                        state.setEntered(previous.isEntered(), previous.getEnterTime());
                        state.setDwelled(previous.isDwelled());
                    }
                    states.add(state);
                    // Runs inside the open transaction, on the same database getDatabase returns.
                    save(state);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            geofenceStates = states;
            return previousIds;
        }
    }

    /**
     * An unknown id gets an inactive state, which location updates never check.
     */
    private GeofenceState getOrAddState(String id) {
        GeofenceState state = getGeofenceState(id);
        if (state == null) {
            // The id is kept in the form given, so a prefixed id becomes its own row until
            // setActiveLocations rewrites the table.
            state = new GeofenceState(id, 0, 0, 0, 0, false);
            // Copied and swapped, never added in place, so a reader looping over the old list is
            // not disturbed.
            List<GeofenceState> states = new ArrayList<>(geofenceStates);
            states.add(state);
            geofenceStates = states;
        }
        return state;
    }

    private void save(GeofenceState state) {
        ContentValues values = new ContentValues();
        values.put("id", state.getId());
        values.put("latitude", state.getLatitude());
        values.put("longitude", state.getLongitude());
        values.put("radius", state.getRadius());
        values.put("dwell_time", state.getDwellTime());
        values.put("active", state.isActive() ? 1 : 0);
        values.put("entered", state.isEntered() ? 1 : 0);
        values.put("dwelled", state.isDwelled() ? 1 : 0);
        values.put("enter_time", state.getEnterTime());
        // CONFLICT_REPLACE turns a clash on a unique column into a replacement of the old row, so
        // saving the same state again updates it instead of failing.
        getDatabase().insertWithOnConflict(DatabaseHelper.GEOFENCE_STATES_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    private static String bareId(String id) {
        // Strips the prefix once: "custom_abc" becomes "abc", and "abc" stays as it is.
        return id.startsWith(LocationManager.CUSTOM_PREFIX) ? id.substring(LocationManager.CUSTOM_PREFIX.length()) : id;
    }
}
