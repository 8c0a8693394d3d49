// Stand-in for the GMS location library: keeps the current location request (per process); locations are not produced.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {

    private static LocationRequest currentRequest;
    private static PendingIntent currentIntent;

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        synchronized (FusedLocationProviderClient.class) {
            // Replaces any earlier request, even one made for another pending intent, whereas the
            // library keeps one request per pending intent.
            currentRequest = request;
            currentIntent = pendingIntent;
        }
        return completed();
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        synchronized (FusedLocationProviderClient.class) {
            // only the updates delivered to that pending intent stop
            if (pendingIntent != null && pendingIntent.equals(currentIntent)) {
                currentRequest = null;
                currentIntent = null;
            }
        }
        return completed();
    }

    /** The request updates are delivered for now, or null when none is active. */
    public static synchronized LocationRequest getCurrentRequest() {
        return currentRequest;
    }

    private static Task<Void> completed() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
