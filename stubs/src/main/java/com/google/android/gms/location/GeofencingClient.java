// Stand-in for the GMS location library: keeps the registered geofences (per process) by request id; events are not produced.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private static final Map<String, Geofence> registered = new LinkedHashMap<>();

    public Task<Void> addGeofences(GeofencingRequest geofencingRequest, PendingIntent pendingIntent) {
        synchronized (registered) {
            // a geofence added again under the same id replaces the old one
            for (Geofence geofence : geofencingRequest.getGeofences()) {
                registered.put(geofence.getRequestId(), geofence);
            }
        }
        return completed();
    }

    public Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        synchronized (registered) {
            for (String id : geofenceRequestIds) {
                registered.remove(id);
            }
        }
        return completed();
    }

    /** The request ids registered now, in the order they were added. */
    public static List<String> getRegisteredGeofences() {
        synchronized (registered) {
            return new ArrayList<>(registered.keySet());
        }
    }

    private static Task<Void> completed() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
