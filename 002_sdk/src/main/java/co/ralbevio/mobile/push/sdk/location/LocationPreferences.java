package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;
import android.location.Location;

import co.ralbevio.mobile.push.sdk.Preferences;

import java.util.Date;
import java.util.List;

/**
 * Location settings and the persisted reference area and geofence task state.
 */
public class LocationPreferences extends Preferences {
    private static final String ENABLE_LOCATIONS = "enableLocations";
    private static final String LOCATION_REQUESTED = "locationRequested";

    public static boolean isEnableLocations(Context context) {
        return getBoolean(context, ENABLE_LOCATIONS, false);
    }

    static LocationsState getCurrentLocationsState(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    static void setCurrentLocationsState(Context context, LocationsState locationsState) {
        throw new UnsupportedOperationException("pending");
    }

    static ReferenceArea getCurrentRefArea(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    static void setCurrentRefArea(Context context, ReferenceArea referenceArea) {
        throw new UnsupportedOperationException("pending");
    }

    static long getSyncInterval(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    static int getRefAreaRadius(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    static boolean isLocationRequested(Context context) {
        return getBoolean(context, LOCATION_REQUESTED, false);
    }

    static void setLocationRequested(Context context, boolean requested) {
        setBoolean(context, LOCATION_REQUESTED, requested);
    }

    /**
     * The area around the device whose geofences are kept: a fuzzed center, the real fix, a radius
     * in meters and the last sync time.
     */
    static class ReferenceArea {
        private final Location location;
        private final Location realLocation;
        private final int radius;
        private final Date lastSynched;

        ReferenceArea(Location location, Location realLocation, int radius, Date lastSynched) {
            this.location = location;
            this.realLocation = realLocation;
            this.radius = radius;
            this.lastSynched = lastSynched;
        }

        Location getLocation() {
            return location;
        }

        Location getRealLocation() {
            return realLocation;
        }

        int getRadius() {
            return radius;
        }

        Date getLastSynched() {
            return lastSynched;
        }
    }

    /**
     * The geofences waiting to be added or removed on the device and the round in progress.
     */
    static class LocationsState {

        LocationsState(Context context) {
            throw new UnsupportedOperationException("pending");
        }

        boolean isTaskActive() {
            throw new UnsupportedOperationException("pending");
        }

        void setIsTaskActive(boolean active) {
            throw new UnsupportedOperationException("pending");
        }

        List<String> getGeofencesToAdd() {
            throw new UnsupportedOperationException("pending");
        }

        List<String> getGeofencesToRemove() {
            throw new UnsupportedOperationException("pending");
        }

        void addTaskStarted() {
            throw new UnsupportedOperationException("pending");
        }

        void removeTaskStarted() {
            throw new UnsupportedOperationException("pending");
        }

        void taskCompleted() {
            throw new UnsupportedOperationException("pending");
        }

        void geofencesRemoved() {
            throw new UnsupportedOperationException("pending");
        }

        void geofencesAdded(String[] ids, boolean failed) {
            throw new UnsupportedOperationException("pending");
        }

        List<String> getCurrentGeofencesInTask() {
            throw new UnsupportedOperationException("pending");
        }

        Location getLastSearchLocation() {
            throw new UnsupportedOperationException("pending");
        }

        float getLastSearchRadius() {
            throw new UnsupportedOperationException("pending");
        }
    }
}
