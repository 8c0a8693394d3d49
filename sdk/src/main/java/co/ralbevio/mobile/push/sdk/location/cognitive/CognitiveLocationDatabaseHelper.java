/*
 * Gives access to stored custom locations. A process-wide helper, kept on the application context,
 * hands out CustomLocationAccess objects. These query the custom locations table of the shared SDK
 * database by id and turn the stored JSON into CustomLocation values.
 */
package co.ralbevio.mobile.push.sdk.location.cognitive;

import android.content.Context;
import android.database.Cursor;

import co.ralbevio.mobile.push.sdk.db.DatabaseHelper;
import co.ralbevio.mobile.push.sdk.location.MceGeofence;
import co.ralbevio.mobile.push.sdk.location.MceLocationJson;
import co.ralbevio.mobile.push.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store of custom locations, a table of the SDK database.
 */
public class CognitiveLocationDatabaseHelper {
    private static final String TAG = "CognitiveLocationDatabaseHelper";

    /**
     * Guarded by the synchronized getInstance and replaced whenever a different application
     * context is passed.
     */
    private static CognitiveLocationDatabaseHelper instance;

    /**
     * Always the application context, so the singleton keeps no activity alive.
     */
    private final Context context;

    private CognitiveLocationDatabaseHelper(Context context) {
        this.context = context;
    }

    /**
     * One helper per application, which is one per process.
     */
    public static synchronized CognitiveLocationDatabaseHelper getInstance(Context context) {
        // Contexts are compared by reference, so the instance is kept only for the very same
        // application context object.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CognitiveLocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public CustomLocationAccess getCustomLocationAccess() {
        // Returns a new access object on each call, sharing this helper's application context.
        return new CustomLocationAccess(context);
    }

    /**
     * Looks custom locations up by their bare id.
     */
    public static class CustomLocationAccess {
        private final Context context;

        private CustomLocationAccess(Context context) {
            this.context = context;
        }

        /**
         * Null when no custom location has this id or its row is unreadable.
         */
        public CustomLocation getInstance(String locationId) {
            try (Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query(DatabaseHelper.CUSTOM_LOCATIONS_TABLE,
                    new String[]{"location"}, "id = ?", new String[]{locationId}, null, null, null)) {
                // Only the first matching row is used.
                if (cursor.moveToFirst()) {
                    // locationFromJSON yields a plain MceGeofence, so its fields are copied into a
                    // CustomLocation. A missing key throws here and ends up as a null result.
                    MceGeofence location = MceLocationJson.locationFromJSON(new JSONObject(cursor.getString(0)));
                    return new CustomLocation(location.getId(), location.getLatitude(), location.getLongitude(),
                            location.getRadius(), location.getDwellTime());
                }
            } catch (JSONException e) {
                Logger.e(TAG, "Unreadable custom location " + locationId, e, "Loc", "Geo");
            }
            return null;
        }
    }
}
