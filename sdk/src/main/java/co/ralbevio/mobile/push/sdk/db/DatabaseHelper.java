/*
 * Opens one SQLite file for the SDK and creates its version-1 schema. The tables hold stored
 * events, queued tasks, applied attributes, geofences, custom locations and geofence states. Every
 * store gets the database through getInstance, so all of them share the one helper and its
 * connection. Provider exposes the same tables by name.
 */
package co.ralbevio.mobile.push.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's one database; the stores that must outlive the process keep their tables here.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mce.db";
    private static final int DATABASE_VERSION = 1;

    public static final String EVENTS_TABLE = "events";
    public static final String QUEUE_TABLE = "queue_tasks";
    public static final String ATTRIBUTES_TABLE = "attributes";
    public static final String GEOFENCES_TABLE = "geofences";
    public static final String CUSTOM_LOCATIONS_TABLE = "custom_locations";
    public static final String GEOFENCE_STATES_TABLE = "geofence_states";

    private static DatabaseHelper instance;

    private final Context context;

    /**
     * One helper per application, which is one per process.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // A new helper is made only on first use or when a different application context arrives.
        // Because application contexts are compared, an activity or service context reuses the
        // existing instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses them. The events store relies on this to
        // read rows in stored order and to delete by _id. request_id is NULL for events with no
        // waiting callback.
        db.execSQL("CREATE TABLE " + EVENTS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT NOT NULL, request_id TEXT)");
        db.execSQL("CREATE TABLE " + QUEUE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, queue TEXT NOT NULL, listener TEXT NOT NULL, extras TEXT)");
        // Making key the primary key lets an insert with CONFLICT_REPLACE replace an attribute in
        // place.
        db.execSQL("CREATE TABLE " + ATTRIBUTES_TABLE + " (key TEXT PRIMARY KEY, type TEXT NOT NULL, value TEXT)");
        // Locations are kept as their JSON (MceLocationJson), looked up by id.
        db.execSQL("CREATE TABLE " + GEOFENCES_TABLE + " (id TEXT PRIMARY KEY, location TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + CUSTOM_LOCATIONS_TABLE + " (id TEXT PRIMARY KEY, location TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + GEOFENCE_STATES_TABLE + " (id TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL,"
                + " dwell_time INTEGER, active INTEGER, entered INTEGER, dwelled INTEGER, enter_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
