package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;
import android.location.Location;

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

    public static void verifyLocationTasks(Context context, boolean async) {
        throw new UnsupportedOperationException("pending");
    }
}
