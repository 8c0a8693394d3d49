package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;
import android.location.Location;

import java.util.List;

/**
 * The states of the known geofences, kept across processes.
 */
class GeofenceStateManager {
    static final Object SYNC_OBJ = new Object();

    List<GeofenceState> geofenceStates;

    static GeofenceStateManager getInstance(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    GeofenceState getGeofenceState(String id) {
        throw new UnsupportedOperationException("pending");
    }

    void setGeofenceEntered(String id, boolean entered) {
        throw new UnsupportedOperationException("pending");
    }

    void setGeofenceDwelled(String id) {
        throw new UnsupportedOperationException("pending");
    }

    void normalize(Location location) {
        throw new UnsupportedOperationException("pending");
    }
}
