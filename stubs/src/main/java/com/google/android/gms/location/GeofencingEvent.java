// Stand-in for the GMS location library: a geofence event read from the extras of the intent that delivers it.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a geofence event back from the extras that putEvent writes, a method the library lacks; a
 * missing error code means no error, and each triggering geofence carries only its request id.
 */
public class GeofencingEvent {

    private static final String EXTRA_ERROR_CODE = "gms.geofence.error_code";
    private static final String EXTRA_TRANSITION = "gms.geofence.transition";
    private static final String EXTRA_REQUEST_IDS = "gms.geofence.request_ids";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> geofences = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            geofences = new ArrayList<>();
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    /** Writes an event (no error) into an intent, as the location service would deliver it. */
    public static Intent putEvent(Intent intent, int transition, String... requestIds) {
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putStringArrayListExtra(EXTRA_REQUEST_IDS, new ArrayList<>(List.of(requestIds)));
        return intent;
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
