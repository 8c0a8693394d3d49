package co.ralbevio.mobile.push.sdk.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.api.Constants;
import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.util.Iso8601;
import co.ralbevio.mobile.push.sdk.util.Logger;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

import org.json.JSONException;

/**
 * Receives fused location updates through the broadcast PendingIntent registered in
 * startLocationUpdates, and runs reference area sync, geofence search and geofence detection for
 * each update.
 */
public class LocationBroadcastReceiver extends BroadcastReceiver implements SdkTags {

    private static final String TAG = "@Location.@BroadcastReceiver";

    public static final int DEFAULT_REQUEST_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY;


    @Override
    public void onReceive(Context context, Intent intent) {

        // The preference is checked on every delivery, so disabling locations takes effect at the
        // next update even while a request is still registered.
        if(LocationPreferences.isEnableLocations(context)) {

            if (LocationResult.hasResult(intent)) {

                // If we received an intent containing location update data
                LocationResult locationResult = LocationResult.extractResult(intent);

                // Get the last location returned from location result
                Location deviceLocatiion = locationResult.getLastLocation();

                // log the location details
                Logger.d(TAG, "Received device location update: " + deviceLocatiion, "Loc", "Geo");

                if(deviceLocatiion != null) {

                    // handle device location update
                    deviceLocationUpdate(context, deviceLocatiion);
                }
            }
            else {
                // Location update arrived but without any result in the intent
                Logger.d(TAG, "Locations update arrived with no result", "Loc", "Geo");
            }
        }
        else {

            // Locations have been disabled - stop requests for locations update
            Logger.d(TAG, "Locations are disabled - removing location requests", "Loc", "Geo");

            // Updates keep arriving through the registered PendingIntent until they are removed,
            // so a disabled state also tears the request down here.
            stopLocationUpdates(context);
        }
    }

    /***************************************************************************************************
     *  device related location stuff
     ***************************************************************************************************/

    private void deviceLocationUpdate(Context context, Location location) {

        // The reference area sync and the geofence search are mutually exclusive in one call:
        // leaving the reference area only rebuilds and syncs it, and the search waits for a later
        // update inside the new area.
        Logger.d(TAG, "Performing device location update procedure", "Loc", "Geo");

        // first we may normalize the location if we have any geofence states in progress
        // so we report everything based on the same location (the geofence's center)
        GeofenceStateManager geofenceStateManager = GeofenceStateManager.getInstance(context);
        geofenceStateManager.normalize(location);

        // read current reference location
        LocationPreferences.ReferenceArea refArea = LocationPreferences.getCurrentRefArea(context);

        // if it requires a sync
        if(refArea == null || refArea.getLocation() == null || refArea.getLocation().distanceTo(location) > refArea.getRadius()) {

            // Logger the fact that current's location is not within the reference area
            Logger.v(TAG, "Reference area requires an update", "Loc", "Geo");

            // generate a new reference area and set it to the preferences
            final LocationPreferences.ReferenceArea newRefArea = newReferenceArea(context, location);
            // and sync it
            new Thread(new Runnable() {
                // The database clear and sync run on their own thread, off the thread that
                // onReceive runs on; a failure is only logged and is not retried here.
                @Override
                public void run() {

                    try {
                        // The new area was created with a last-synced date of Date(0), so this
                        // logs the epoch, and an unchanged date makes the interval check below
                        // treat it as never synced.
                        Logger.v(TAG, "Creating new reference area: " + (newRefArea.getLocation() + ",  " +
                                newRefArea.getRadius() + ", " + Iso8601.toString(newRefArea.getLastSynched())), "Loc", "Geo");

                        // before syncing new reference area we first clean up the database
                        LocationsDatabaseHelper.geGeofencesDatabaseHelper(context).clear();
                        // sync reference area with new location
                        LocationManager.syncCurrentReferenceArea(context, newRefArea, location);
                    } catch (Exception e) {
                        Logger.e(TAG, "Failed to sync reference area", e, "Loc", "Geo");
                    }
                }
            }).start();
        }
        else {

            // sync current reference area after the sync interval indicated in the preferences
            if (System.currentTimeMillis() - refArea.getLastSynched().getTime() > LocationPreferences.getSyncInterval(context)) {

                // sync fences in progress
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Logger.v(TAG, "Synchronizing current reference area: " + (refArea.getLocation() + ",  " +
                                    refArea.getRadius() + ", " + Iso8601.toString(refArea.getLastSynched())), "Loc", "Geo");

                            // sync reference area with location
                            LocationManager.syncCurrentReferenceArea(context, refArea, location);
                        } catch (Exception e) {
                            Logger.e(TAG, "Failed to synchronize ref area", e, "Loc", "Geo");
                        }
                    }
                }).start();
            }

            // Search for geofences only if the current location is outside the last searched area
            LocationPreferences.LocationsState locationsState = LocationPreferences.getCurrentLocationsState(context);
            // A missing state or missing last search location always triggers a search; otherwise
            // the device must have moved farther than the last search radius from where it last
            // searched.
            if(locationsState == null || locationsState.getLastSearchLocation() == null ||
                    Math.abs(location.distanceTo(locationsState.getLastSearchLocation())) > locationsState.getLastSearchRadius()) {

                Logger.v(TAG, "Searching for geofences...", "Loc", "Geo");
                LocationManager.registerNearbyLocations(context, location);
            }
        }

        try {

            Bundle locationUpdateBundle = new Bundle();
            // Detection runs before the JSON conversion, so a JSONException only skips the
            // feedback broadcast and never the geofence events.
            detectGeofences(context, location);
            locationUpdateBundle.putString("co.ralbevio.mobile.push.sdk.LOCATION", LocationUtil.locationToJSON(location).toString());

            MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.LOCATION_UPDATE, locationUpdateBundle, null);

        } catch (JSONException ignored) {
        }
    }

    /**
     * Resetting the locations state clears the last search location, so the next update inside the
     * new area triggers a geofence search.
     */
    private LocationPreferences.ReferenceArea newReferenceArea(Context context, Location location) {

        // reset locations state and write it to preferences
        LocationPreferences.LocationsState locationsState = new LocationPreferences.LocationsState(context);
        // The fuzz distance is 5% of the reference radius, truncated to an int: a 1000 m radius
        // gives 50 m, and a radius under 20 gives 0.
        LocationPreferences.setCurrentLocationsState(context, locationsState);

        // read ref area radius from preferences
        int refAreaRadius = LocationPreferences.getRefAreaRadius(context);
        // create fuzzed location
        Location fuzzedLocation = LocationUtil.fuzzLocation(location, (int)(refAreaRadius*0.05));
        // and create new ref area
        LocationPreferences.ReferenceArea newRefArea = new LocationPreferences.ReferenceArea(fuzzedLocation, location, refAreaRadius, new Date(0));
        // set it to preferences
        LocationPreferences.setCurrentRefArea(context, newRefArea);

        return newRefArea;
    }

    private static void detectGeofences(Context context, Location location) {

        // Holding GEOFENCE_OPERATIONS_SYNC keeps other code that locks the same object from
        // changing geofence states while this loop reads and updates them.
        synchronized (GeofencesManager.GEOFENCE_OPERATIONS_SYNC) {

            Logger.d(TAG, "Programatically detecting geofences...");

            GeofenceStateManager geofenceStateManager = GeofenceStateManager.getInstance(context);

            if(geofenceStateManager != null) {

                // loop through registered geoencfes and check if any have been triggered
                for (GeofenceState geofenceState : geofenceStateManager.geofenceStates) {

                    Logger.d(TAG, "Processing geofence state: " + geofenceState.getId() + ", " + geofenceState.isActive(), "Loc", "Geo");

                    // Inactive states are skipped entirely, so they never produce enter, dwell or
                    // exit events.
                    if (geofenceState.isActive()) {

                        // Get the geofence's center as location that we can compare with the current one from which we check proximity
                        Location geofenceLocation = new Location("");
                        geofenceLocation.setLongitude(geofenceState.getLongitude());
                        geofenceLocation.setLatitude(geofenceState.getLatitude());

                        // measure the distance from center
                        float distance = Math.abs(geofenceLocation.distanceTo(location));
                        // check if the device is inside this current geofence
                        boolean entered = distance <= geofenceState.getRadius();

                        Logger.d(TAG, "Checking active geofence state: " + geofenceState.getId() + ", " + geofenceState.isEntered() + ", " +
                                geofenceState.isDwelled() + ", " + geofenceLocation + ", " + geofenceState.getRadius() + ", " + distance + ", " + entered, "Loc", "Geo");

                        // check if geofence has not been yet entered but now it is
                        if (entered) {

                            // Per geofence, entering while outside sends enter, staying inside
                            // until the dwell time passes sends dwell once, and leaving after an
                            // enter sends exit.
                            if (!geofenceState.isEntered()) {

                                // we send an enter event
                                sendGeofenceEnterEvent(context, geofenceStateManager, geofenceState);
                            } else if (!geofenceState.isDwelled()) {

                                // check if we need to handle dwell condition
                                long now = System.currentTimeMillis();
                                // An enter time of -1 means the state is flagged as entered but
                                // without a start time; marking it entered again starts the dwell
                                // clock, and continue skips the dwell check for this update.
                                long enterTime = geofenceState.getEnterTime();

                                // enter has not been reported
                                if (enterTime == -1) {

                                    // we set it now (most probably the last update did not detect it to be inside but now it is)
                                    // we will report dwell event after dwell time has elapsed
                                    geofenceStateManager.setGeofenceEntered(geofenceState.getId(), true);

                                    continue;
                                }

                                // check elapsed time
                                Logger.d(TAG, "Checking dwell: " + now + ", " + enterTime + ", " + (now - enterTime) + ", " + geofenceState.getDwellTime(), "Loc", "Geo");

                                // Dwell time is in seconds while the clock is in milliseconds: a
                                // dwell time of 300 needs 300000 ms since enter.
                                if (now - enterTime >= geofenceState.getDwellTime() * 1000) {

                                    sendGeofenceDwellEvent(context, geofenceStateManager, geofenceState);
                                }

                            }
                        } else {

                            // geofence is not detected but has been reported as inside. It may is an exit condition
                            if (geofenceState.isEntered()) {

                                // we send an exit event
                                sendGeofenceExitEvent(context, geofenceStateManager, geofenceState);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The state is marked entered before the event is sent, so the next update goes to the dwell
     * check instead of sending a second enter.
     */
    private static void sendGeofenceEnterEvent(Context context, GeofenceStateManager geofenceStateManager, GeofenceState geofenceState) {

        // determine the location (campaign) id by taking the id of the corresponding geofence
        String locationId = getLocationId(geofenceState);

        Logger.d(TAG, "Sending enter event for " + locationId, "Loc", "Geo");

        // set geofence entered
        geofenceStateManager.setGeofenceEntered(geofenceState.getId(), true);

        // send enter event
        LocationEventsIntentService.sendLocationEvent(context, "geofence",
                locationId, "enter");
    }

    /**
     * Clearing the entered flag lets a later return inside send a new enter event.
     */
    private static void sendGeofenceExitEvent(Context context, GeofenceStateManager geofenceStateManager, GeofenceState geofenceState) {

        // determine the location (campaign) id by taking the id of the corresponding geofence
        String locationId = getLocationId(geofenceState);

        Logger.d(TAG, "Sending exit event for " + locationId, "Loc", "Geo");

        // set geofence exited
        geofenceStateManager.setGeofenceEntered(geofenceState.getId(), false);

        // send exit event
        LocationEventsIntentService.sendLocationEvent(context, "geofence",
                locationId, "exit");
    }

    private static void sendGeofenceDwellEvent(Context context, GeofenceStateManager geofenceStateManager, GeofenceState geofenceState) {

        // determine the location (campaign) id by taking the id of the corresponding geofence
        String locationId = getLocationId(geofenceState);

        Logger.d(TAG, "Sending dwell event for " + locationId, "Loc", "Geo");

        // set geofence dwelled
        geofenceStateManager.setGeofenceDwelled(geofenceState.getId());

        // send dwell event
        LocationEventsIntentService.sendLocationEvent(context, "geofence",
                locationId, "dwell");
    }

    /**
     * Ids with the "custom_" prefix are reported without it, so "custom_abc" becomes "abc"; other
     * ids pass through unchanged. A null id throws.
     */
    private static String getLocationId(GeofenceState geofenceState) {

        String geofenceId = geofenceState.getId();
        if(geofenceId.startsWith("custom_"))
            geofenceId = geofenceId.substring("custom_".length());

        return geofenceId;
    }

    /**
     * Matching ignores case; null or any unrecognised value falls back to
     * DEFAULT_REQUEST_PRIORITY.
     */
    public static int getLocationPriority(String jsonPriority) {

        if("balanced".equalsIgnoreCase(jsonPriority))
            return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        if("highAccuracy".equalsIgnoreCase(jsonPriority))
            return LocationRequest.PRIORITY_HIGH_ACCURACY;
        if("lowPower".equalsIgnoreCase(jsonPriority))
            return LocationRequest.PRIORITY_LOW_POWER;
        if("noPower".equalsIgnoreCase(jsonPriority))
            return LocationRequest.PRIORITY_NO_POWER;

        return DEFAULT_REQUEST_PRIORITY;
    }

    public static void startLocationUpdates(Context context) {

        if(LocationPreferences.isLocationRequested(context)) {

            // An existing request is removed first so a restart applies the new configuration
            // instead of stacking on the old one.
            stopLocationUpdates(context);
        }

        // get location client
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // init ne request
        LocationRequest req = LocationRequest.create();


        // get configuration from preferences
        MceSdkConfiguration sdkConfiguration = SdkPreferences.getMceConfiguration(context);
        // Without a stored configuration no request is made and the requested flag is left
        // unchanged.
        if(sdkConfiguration != null) {

            // configure the request according to configuration values. It those for some reason are
            // not set we rely to defaults
            MceSdkConfiguration.LocationConfiguration.RequestConfiguration requestConfiguration = sdkConfiguration.getLocationConfiguration().getRequestConfiguration();

            // The interval is always applied; fastest interval and smallest displacement keep the
            // library defaults unless configured above 0.
            req.setInterval(requestConfiguration.getInterval());

            if(requestConfiguration.getFastestInterval() > 0) {

                req.setFastestInterval(requestConfiguration.getFastestInterval());
            }
            if(requestConfiguration.getSmallestDisplacement() > 0) {

                req.setSmallestDisplacement(requestConfiguration.getSmallestDisplacement());
            }

            int priority = requestConfiguration.getPriority();
            // -1 marks an unset priority; the default is written back to the stored configuration
            // so later reads see the effective value.
            if(priority == -1) {
                priority = DEFAULT_REQUEST_PRIORITY;
                // set the priority to the default, in the config
                requestConfiguration.setPriority(priority);
                SdkPreferences.setMceConfiguration(context, sdkConfiguration);
            }

            req.setPriority(priority);

            Logger.d(TAG, "Generating location request " + requestConfiguration, "Loc", "Geo");

            // and make the request
            fusedLocationClient.requestLocationUpdates(req, createLocationRequestsPendingIntent(context));

            // store the state of requestion location so we can perform cleanup
            // upon disabling the locations
            LocationPreferences.setLocationRequested(context, true);
        }
    }

    public static void stopLocationUpdates(Context context) {

        // get location client
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // cancel the previous pending intent, and disable location updates
        PendingIntent intent = createLocationRequestsPendingIntent(context);
        intent.cancel();
        fusedLocationClient.removeLocationUpdates(intent);

        // store the state of requested locations updates
        LocationPreferences.setLocationRequested(context, false);
    }

    private static PendingIntent createLocationRequestsPendingIntent(Context context) {

        // create the intent to receive updates when locations change
        Intent intent = new Intent(context, LocationBroadcastReceiver.class);
        // Request code 0 and the same explicit intent give the same PendingIntent identity on
        // every call, which is what lets stopLocationUpdates refer to the registration made in
        // startLocationUpdates.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
