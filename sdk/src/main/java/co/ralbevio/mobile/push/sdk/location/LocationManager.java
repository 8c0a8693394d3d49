/*
 * Coordinates the location feature. verifyLocationTasks starts or stops device location updates
 * and keeps the sync alarm set. syncCurrentReferenceArea fetches the server's geofences for the
 * reference area into the geofences database. registerNearbyLocations picks the nearest stored
 * locations and records which registrations to add and remove. Those lists and the last search
 * live in LocationPreferences' LocationsState, are changed under
 * GeofencesManager.GEOFENCE_OPERATIONS_SYNC, and are then carried out by GeofencesManager.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;
import android.location.Location;

import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.location.cognitive.CognitiveLocationDatabaseHelper;
import co.ralbevio.mobile.push.sdk.location.cognitive.CustomLocation;
import co.ralbevio.mobile.push.sdk.util.HttpHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.wi.AlarmScheduler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the device's location tasks, the reference area and the nearby geofences in step.
 */
public class LocationManager {
    private static final String TAG = "LocationManager";
    /**
     * Registration ids of CustomLocation entries carry this prefix; getRequestId adds it and
     * getLocations strips it.
     */
    static final String CUSTOM_PREFIX = "custom_";
    // The device takes at most 100 geofences per app; the nearest 20 are registered.
    private static final int MAX_NEARBY_LOCATIONS = 20;

    /**
     * Ids as registered on the device; ids that resolve to nothing are left out.
     */
    static List<LocationApi> getLocations(Context context, Collection<String> ids) {
        List<LocationApi> locations = new ArrayList<>();
        for (String id : ids) {
            // The prefix picks the store: "custom_12" is looked up as "12" among custom locations,
            // and any other id among the synced geofences.
            LocationApi location = id.startsWith(CUSTOM_PREFIX)
                    ? CognitiveLocationDatabaseHelper.getInstance(context).getCustomLocationAccess().getInstance(id.substring(CUSTOM_PREFIX.length()))
                    : getLocation(context, id);
            if (location != null) {
                locations.add(location);
            }
        }
        return locations;
    }

    static LocationApi getLocation(Context context, String id) {
        return LocationsDatabaseHelper.geGeofencesDatabaseHelper(context).getGeofence(id);
    }

    /**
     * The id a location is registered under on the device.
     */
    static String getRequestId(LocationApi location) {
        // Only CustomLocation instances get the prefix, so a custom location and a geofence
        // sharing an id still register apart.
        return location instanceof CustomLocation ? CUSTOM_PREFIX + location.getId() : location.getId();
    }

    /**
     * Stores the server's geofences inside the area's bounds in place of the stored ones and marks
     * the area synced. The next update then searches the new geofences.
     */
    static void syncCurrentReferenceArea(Context context, LocationPreferences.ReferenceArea referenceArea, Location location) throws Exception {
        // Checked first, so nothing is sent or stored while there is no user id; the caller
        // receives the exception.
        if (MceSdk.getRegistrationClient().getRegistrationDetails(context).getUserId() == null) {
            throw new IllegalStateException("Not registered, the reference area is synced later");
        }
        // The bounds come from the area's center, not from the real fix, and are computed from
        // float coordinates.
        LocationUtil.LocationBounds bounds = LocationUtil.getLocationBounds((float) referenceArea.getLocation().getLatitude(),
                (float) referenceArea.getLocation().getLongitude(), referenceArea.getRadius());
        JSONObject request = new JSONObject()
                .put("minLatitude", bounds.getMinLatitude()).put("minLongitude", bounds.getMinLongitude())
                .put("maxLatitude", bounds.getMaxLatitude()).put("maxLongitude", bounds.getMaxLongitude());
        Logger.d(TAG, "Syncing geofences around " + location + ": " + request, "Loc", "Geo");
        HttpHelper.Response response = HttpHelper.postJson(LocationPreferences.URL.getGeofencesUrl(context), request.toString());
        // Any status other than 200 throws before the stored geofences are touched, so they stay
        // as they were.
        if (response.getHttpResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Geofence sync failed: " + response);
        }
        JSONArray geofencesJSON = new JSONObject(response.getResponseMessage()).getJSONArray("geofences");
        List<MceGeofence> geofences = new ArrayList<>();
        for (int i = 0; i < geofencesJSON.length(); i++) {
            // A malformed entry throws a JSONException out of the method before setGeofences runs,
            // so the stored set is unchanged.
            geofences.add(MceLocationJson.locationFromJSON(geofencesJSON.getJSONObject(i)));
        }
        LocationsDatabaseHelper.geGeofencesDatabaseHelper(context).setGeofences(geofences);
        // Clearing the last search under the operations lock makes the next update pick nearby
        // locations from the new set.
        synchronized (GeofencesManager.GEOFENCE_OPERATIONS_SYNC) {
            LocationPreferences.LocationsState locationsState = LocationPreferences.getCurrentLocationsState(context);
            locationsState.setLastSearch(null, 0);
            LocationPreferences.setCurrentLocationsState(context, locationsState);
        }
        // Stored only after everything above has succeeded, with the same locations and radius and
        // a renewed sync time.
        LocationPreferences.setCurrentRefArea(context, new LocationPreferences.ReferenceArea(referenceArea.getLocation(),
                referenceArea.getRealLocation(), referenceArea.getRadius(), new Date()));
        Logger.d(TAG, "Reference area synced: " + geofences.size() + " geofences", "Loc", "Geo");
    }

    /**
     * Registers the stored locations nearest to the device in place of the ones registered before.
     * The next search is due when the device is half way to the nearest one left out: until then
     * none of those can be nearer than the ones registered.
     */
    static void registerNearbyLocations(Context context, final Location location) {
        // Copied into a list this method owns before it is sorted.
        List<LocationApi> locations = new ArrayList<LocationApi>(LocationsDatabaseHelper.geGeofencesDatabaseHelper(context).getGeofences());
        // Sorted nearest first by straight-line distance to each center; the radius plays no part.
        Collections.sort(locations, new Comparator<LocationApi>() {
            @Override
            public int compare(LocationApi first, LocationApi second) {
                return Float.compare(distance(first, location), distance(second, location));
            }
        });
        // The first 20 after sorting, or all of them when there are fewer.
        List<LocationApi> nearby = locations.subList(0, Math.min(MAX_NEARBY_LOCATIONS, locations.size()));
        // With 25 stored locations and the 21st nearest 800 m away, the next search is due beyond
        // 400 m. With 20 or fewer, every location is registered and the reference area radius of
        // 10000 m is used instead.
        float searchRadius = locations.size() > MAX_NEARBY_LOCATIONS
                ? distance(locations.get(MAX_NEARBY_LOCATIONS), location) / 2 : LocationPreferences.getRefAreaRadius(context);
        List<String> ids = new ArrayList<>();
        for (LocationApi nearbyLocation : nearby) {
            ids.add(getRequestId(nearbyLocation));
        }
        Logger.d(TAG, "Nearby locations: " + ids + ", next search beyond " + searchRadius + " m", "Loc", "Geo");
        synchronized (GeofencesManager.GEOFENCE_OPERATIONS_SYNC) {
            // Replacing the active states returns the ids registered before, which become removal
            // candidates.
            List<String> previousIds = GeofenceStateManager.getInstance(context).setActiveLocations(nearby);
            LocationPreferences.LocationsState locationsState = LocationPreferences.getCurrentLocationsState(context);
            // Adding an id again replaces its registration, so every nearby one is added.
            previousIds.removeAll(locationsState.getGeofencesToRemove());
            // Old ids that are not already queued for removal are added, so this step adds each id
            // to the list at most once.
            locationsState.getGeofencesToRemove().addAll(previousIds);
            // Ids that are still nearby come off the removal list, so a geofence that stays is not
            // removed after being added again.
            locationsState.getGeofencesToRemove().removeAll(ids);
            // The add list is replaced, not merged, so pending adds for locations that are no
            // longer nearby are dropped.
            locationsState.getGeofencesToAdd().clear();
            locationsState.getGeofencesToAdd().addAll(ids);
            // This fix and radius tell later updates when the next search is due.
            locationsState.setLastSearch(location, searchRadius);
            LocationPreferences.setCurrentLocationsState(context, locationsState);
        }
        // Runs after the lock is released; the operations then read the state just stored.
        GeofencesManager.getInstance(context.getApplicationContext()).ensureGeofenceOperations();
    }

    /**
     * While locations are on, keeps the location updates requested, the reference area sync
     * scheduled and the geofence rounds going; otherwise removes a remaining request. async moves
     * the work off the caller's thread.
     */
    public static void verifyLocationTasks(final Context context, boolean async) {
        // The new thread calls back with async false, so the work runs once, on that thread.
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
            // Updates are requested only when the stored flag shows no request.
            if (!LocationPreferences.isLocationRequested(context)) {
                LocationBroadcastReceiver.startLocationUpdates(context);
            }
            // The sync alarm and the geofence operations are renewed on every check while
            // locations are on.
            new AlarmScheduler(context).schedule(new LocationSyncAlarmListener(), false, false);
            GeofencesManager.getInstance(context.getApplicationContext()).ensureGeofenceOperations();
        } else if (LocationPreferences.isLocationRequested(context)) {
            LocationBroadcastReceiver.stopLocationUpdates(context);
        }
    }

    /**
     * Straight-line meters from the location's center to the device fix, by Location.distanceTo;
     * the provider name is not used.
     */
    private static float distance(LocationApi location, Location deviceLocation) {
        Location center = new Location("");
        center.setLatitude(location.getLatitude());
        center.setLongitude(location.getLongitude());
        return center.distanceTo(deviceLocation);
    }
}
