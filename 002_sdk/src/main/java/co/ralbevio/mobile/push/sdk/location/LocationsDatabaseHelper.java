package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;

/**
 * The geofences stored for the current reference area.
 */
class LocationsDatabaseHelper {

    static LocationsDatabaseHelper geGeofencesDatabaseHelper(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    void clear() {
        throw new UnsupportedOperationException("pending");
    }
}
