// Stand-in for the GMS location library: keeps the registered geofences (per process) by request id, at most 100 as the library does; events are not produced.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private static final int MAX_GEOFENCES = 100;
    private static final Map<String, Geofence> registered = new LinkedHashMap<>();

    public Task<Void> addGeofences(GeofencingRequest geofencingRequest, PendingIntent pendingIntent) {
        synchronized (registered) {
            // a geofence added again under the same id replaces the old one
            Map<String, Geofence> after = new LinkedHashMap<>(registered);
            for (Geofence geofence : geofencingRequest.getGeofences()) {
                after.put(geofence.getRequestId(), geofence);
            }
            // a request that would leave more than 100 registered fails as a whole
            if (after.size() > MAX_GEOFENCES) {
                Task<Void> task = new Task<>();
                // Fails with a plain Exception that carries the code only in its message, whereas
                // the library fails the task with an ApiException whose status code is 1001.
                task.setException(new Exception(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES + ": too many geofences"));
                return task;
            }
            registered.putAll(after);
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
