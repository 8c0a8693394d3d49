/*
 * Stores location settings and state as preference values: two flags, plus a reference area and a
 * locations state kept as JSON strings. getCurrentLocationsState and setCurrentLocationsState copy
 * a whole LocationsState to and from JSON, so callers in LocationManager read it, change it and
 * write it back under GeofencesManager.GEOFENCE_OPERATIONS_SYNC. LocationsState keeps the ids
 * waiting to be added or removed and the ids of the round in progress. A round copies its waiting
 * list into currentGeofencesInTask when it starts, takes those ids off the waiting list when it
 * ends, and taskCompleted resets it. Unreadable stored data gives a fresh or null value instead of
 * an error.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;
import android.location.Location;

import co.ralbevio.mobile.push.sdk.MceServerUrl;
import co.ralbevio.mobile.push.sdk.Preferences;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location settings and the persisted reference area and geofence task state.
 */
public class LocationPreferences extends Preferences {
    private static final String TAG = "LocationPreferences";
    private static final String ENABLE_LOCATIONS = "enableLocations";
    private static final String LOCATION_REQUESTED = "locationRequested";
    private static final String LOCATIONS_STATE = "locationsState";
    private static final String REFERENCE_AREA = "referenceArea";
    // A day between syncs of the same area, and an area of 10 km around the device.
    private static final long SYNC_INTERVAL = 24 * 60 * 60 * 1000L;
    /**
     * Meters, the same unit as ReferenceArea's radius; LocationManager also uses it as the search
     * radius when every location fits.
     */
    private static final int REF_AREA_RADIUS = 10000;

    /**
     * baseUrl/dla/1.0/apps/appKey/users/userId/channels/channelId/geofences, read on each call.
     */
    static final GeofencesUrl URL = new GeofencesUrl();

    public static boolean isEnableLocations(Context context) {
        // Off until set.
        return getBoolean(context, ENABLE_LOCATIONS, false);
    }

    public static void setEnableLocations(Context context, boolean enabled) {
        setBoolean(context, ENABLE_LOCATIONS, enabled);
    }

    /**
     * A fresh state when none is stored or the stored one is unreadable.
     */
    static LocationsState getCurrentLocationsState(Context context) {
        // Fields are filled one by one into a new state. On a missing key or a wrong type, the
        // partly filled state is thrown away and a blank one is returned.
        LocationsState state = new LocationsState(context);
        String stored = getString(context, LOCATIONS_STATE, null);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                addAll(state.geofencesToAdd, json.getJSONArray("toAdd"));
                addAll(state.geofencesToRemove, json.getJSONArray("toRemove"));
                addAll(state.currentGeofencesInTask, json.getJSONArray("inTask"));
                state.addTask = json.getBoolean("addTask");
                state.taskActive = json.getBoolean("taskActive");
                state.lastSearchLocation = LocationUtil.locationFromJSON(json.getJSONObject("lastSearchLocation"));
                // JSON holds the radius as a double; it is narrowed back to float here.
                state.lastSearchRadius = (float) json.getDouble("lastSearchRadius");
            } catch (JSONException e) {
                Logger.e(TAG, "Dropping unreadable locations state", e, "Loc", "Geo");
                return new LocationsState(context);
            }
        }
        return state;
    }

    static void setCurrentLocationsState(Context context, LocationsState locationsState) {
        try {
            // Writes the same keys getCurrentLocationsState reads. A JSONException is only logged,
            // so the previously stored state stays in place.
            setString(context, LOCATIONS_STATE, new JSONObject()
                    .put("toAdd", new JSONArray(locationsState.geofencesToAdd))
                    .put("toRemove", new JSONArray(locationsState.geofencesToRemove))
                    .put("inTask", new JSONArray(locationsState.currentGeofencesInTask))
                    .put("addTask", locationsState.addTask)
                    .put("taskActive", locationsState.taskActive)
                    .put("lastSearchLocation", LocationUtil.locationToJSON(locationsState.lastSearchLocation))
                    .put("lastSearchRadius", locationsState.lastSearchRadius).toString());
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to store the locations state", e, "Loc", "Geo");
        }
    }

    /**
     * Null when no area is stored or the stored one is unreadable.
     */
    static ReferenceArea getCurrentRefArea(Context context) {
        String stored = getString(context, REFERENCE_AREA, null);
        try {
            // A missing value returns null before any parsing.
            return stored == null ? null : LocationUtil.refAreaFromJSON(new JSONObject(stored));
        } catch (JSONException e) {
            Logger.e(TAG, "Dropping unreadable reference area", e, "Loc", "Geo");
            return null;
        }
    }

    static void setCurrentRefArea(Context context, ReferenceArea referenceArea) {
        try {
            // On failure the error is logged and the old value stays stored.
            setString(context, REFERENCE_AREA, LocationUtil.refAreaToJSON(referenceArea).toString());
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to store the reference area", e, "Loc", "Geo");
        }
    }

    static long getSyncInterval(Context context) {
        // Fixed at one day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        return SYNC_INTERVAL;
    }

    static int getRefAreaRadius(Context context) {
        return REF_AREA_RADIUS;
    }

    static boolean isLocationRequested(Context context) {
        // Read by verifyLocationTasks to decide whether to start or stop updates.
        return getBoolean(context, LOCATION_REQUESTED, false);
    }

    static void setLocationRequested(Context context, boolean requested) {
        setBoolean(context, LOCATION_REQUESTED, requested);
    }

    private static void addAll(List<String> list, JSONArray ids) throws JSONException {
        // getString throws on an element that is not a string, which drops the whole stored state.
        for (int i = 0; i < ids.length(); i++) {
            list.add(ids.getString(i));
        }
    }

    static class GeofencesUrl extends MceServerUrl {

        String getGeofencesUrl(Context context) {
            // Appends "geofences" to the channel URL that MceServerUrl builds.
            return getChannelUrl(context, "geofences");
        }
    }

    /**
     * The area around the device whose geofences are kept: a fuzzed center, the real fix, a radius
     * in meters and the last sync time.
     */
    static class ReferenceArea {
        /**
         * The center the area's bounds are computed from.
         */
        private final Location location;
        private final Location realLocation;
        private final int radius;
        /**
         * Set to the sync time by syncCurrentReferenceArea.
         */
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
        // Ids as registered on the device, so custom locations carry the "custom_" prefix.
        private final List<String> geofencesToAdd = new ArrayList<>();
        /**
         * LocationManager adds ids that are no longer nearby and takes back any that are nearby
         * again.
         */
        private final List<String> geofencesToRemove = new ArrayList<>();
        /**
         * A copy of the waiting list a round started with, so ids queued meanwhile are not counted
         * as done.
         */
        private final List<String> currentGeofencesInTask = new ArrayList<>();
        /**
         * True for an add round, false for a remove round or when no round has started.
         */
        private boolean addTask;
        /**
         * Changed only through setIsTaskActive; taskCompleted leaves it as it is.
         */
        private boolean taskActive;
        private Location lastSearchLocation;
        /**
         * Meters; 0 until the first search.
         */
        private float lastSearchRadius;

        /**
         * Nothing to add or remove, no round running and no search made yet.
         */
        LocationsState(Context context) {
        }

        boolean isTaskActive() {
            return taskActive;
        }

        void setIsTaskActive(boolean active) {
            taskActive = active;
        }

        List<String> getGeofencesToAdd() {
            return geofencesToAdd;
        }

        List<String> getGeofencesToRemove() {
            return geofencesToRemove;
        }

        /**
         * The lists stay as they are: the round reads them right after this.
         */
        void addTaskStarted() {
            startTask(true, geofencesToAdd);
        }

        void removeTaskStarted() {
            startTask(false, geofencesToRemove);
        }

        void taskCompleted() {
            // Ends the round but leaves the waiting lists, so whatever remains in them waits for
            // the next round.
            currentGeofencesInTask.clear();
            addTask = false;
        }

        /**
         * The round removed what it started with.
         */
        void geofencesRemoved() {
            // With [a, b, c] waiting and a round started on [a, b], only c stays waiting.
            geofencesToRemove.removeAll(currentGeofencesInTask);
        }

        /**
         * Called for added and failed rounds alike. An add round also drops the ids it started with
         * that could not be resolved, or the rounds would try them forever.
         */
        void geofencesAdded(String[] ids, boolean failed) {
            // Example: with [a, b, c] waiting, a round started on [a, b] and [a] reported, an add
            // round leaves [c].
            geofencesToAdd.removeAll(Arrays.asList(ids));
            // Only in an add round, because then currentGeofencesInTask holds add ids; in a remove
            // round it holds removal ids, which must not touch the add list.
            if (addTask) {
                geofencesToAdd.removeAll(currentGeofencesInTask);
            }
        }

        List<String> getCurrentGeofencesInTask() {
            return currentGeofencesInTask;
        }

        Location getLastSearchLocation() {
            return lastSearchLocation;
        }

        float getLastSearchRadius() {
            return lastSearchRadius;
        }

        /**
         * A null location makes the next update search again.
         */
        void setLastSearch(Location location, float radius) {
            lastSearchLocation = location;
            lastSearchRadius = radius;
        }

        /**
         * Clears before copying, so the round holds exactly the list's contents at start in a list
         * of its own.
         */
        private void startTask(boolean add, List<String> ids) {
            addTask = add;
            currentGeofencesInTask.clear();
            currentGeofencesInTask.addAll(ids);
        }
    }
}
