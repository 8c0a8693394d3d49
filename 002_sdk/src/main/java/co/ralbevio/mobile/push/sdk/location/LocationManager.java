package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;
import android.location.Location;

import co.ralbevio.mobile.push.sdk.wi.AlarmScheduler;

import java.util.Collection;
import java.util.List;

/**
 * Keeps the device's location tasks, the reference area and the nearby geofences in step.
 */
public class LocationManager {

    static List<LocationApi> getLocations(Context context, Collection<String> ids) {
        throw new UnsupportedOperationException("pending");
    }

    static LocationApi getLocation(Context context, String id) {
        throw new UnsupportedOperationException("pending");
    }

    static void syncCurrentReferenceArea(Context context, LocationPreferences.ReferenceArea referenceArea, Location location) throws Exception {
        throw new UnsupportedOperationException("pending");
    }

    static void registerNearbyLocations(Context context, Location location) {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * While locations are on, keeps the location updates requested, the reference area sync
     * scheduled and the geofence rounds going; otherwise removes a remaining request. async moves
     * the work off the caller's thread.
     */
    public static void verifyLocationTasks(final Context context, boolean async) {
        if (async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    verifyLocationTasks(context, false);
                }
            }).start();
            return;
        }
        if (LocationPreferences.isEnableLocations(context)) {
            if (!LocationPreferences.isLocationRequested(context)) {
                LocationBroadcastReceiver.startLocationUpdates(context);
            }
            new AlarmScheduler(context).schedule(new LocationSyncAlarmListener(), false, false);
            GeofencesManager.getInstance(context).ensureGeofenceOperations();
        } else if (LocationPreferences.isLocationRequested(context)) {
            LocationBroadcastReceiver.stopLocationUpdates(context);
        }
    }
}
