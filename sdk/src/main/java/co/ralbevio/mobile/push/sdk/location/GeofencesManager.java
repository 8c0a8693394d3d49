/*
 * Registers and unregisters geofences with Google Play services from pending add and remove lists
 * saved in LocationPreferences. One shared instance owns the GeofencingClient and starts a
 * background pass of performGeofenceUpdate when built. ensureGeofenceOperations marks a task
 * active and starts a pass. Each pass handles the add list if it is not empty, otherwise the
 * remove list, and each success callback starts the next pass until both lists are empty. Failure,
 * an unexpected error or having nothing left to do clears the active flag through
 * disconnectClient.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.location.LocationPreferences.LocationsState;
import co.ralbevio.mobile.push.sdk.location.cognitive.CustomLocation;
import co.ralbevio.mobile.push.sdk.util.Logger;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GeofencesManager implements SdkTags {
    /**
     * Held by ensureGeofenceOperations, performGeofenceUpdate and disconnectClient around their
     * read-modify-write of the saved LocationsState; it is public so code outside this class can
     * take the same lock.
     */
    public final static Object GEOFENCE_OPERATIONS_SYNC = new Object();
    private static final String TAG = "@Location.$Geofence.@Manager";
    /**
     * Reads the volatile field; getInstance uses it inside its locked block.
     */
    private static GeofencesManager instance(){
        return instance;
    }
    private static final Object LOCK = new Object();
    /**
     * Volatile so the unsynchronised fast-path read in getInstance sees a fully constructed
     * object.
     */
    private static volatile GeofencesManager instance = null;
    /**
     * Double-checked creation: the first call builds the instance with its context, and later
     * calls return that instance and ignore their argument.
     */
    public static GeofencesManager getInstance(Context context) {
        if(instance!=null){
            return instance;
        }
        synchronized (LOCK) {
            if (instance() == null) {
                instance = new GeofencesManager(context);
            }
            return instance();
        }
    }
    /**
     * Starting a pass at construction processes any adds or removes left pending in saved state,
     * without the active-flag check that ensureGeofenceOperations applies.
     */
    protected GeofencesManager(Context context){
        this.context=context;
        geofencingClient = LocationServices.getGeofencingClient(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.v(TAG, "performGeofenceUpdate in thread", "Loc", "Geo");
                performGeofenceUpdate();
            }
        }).start();
    }
    /**
     * The context from the first getInstance call, used for preferences, location lookups and the
     * PendingIntent.
     */
    private Context context;

    private GeofencingClient  
            geofencingClient;

    /**
     * Starts an update chain unless one is marked active or nothing is pending. The flag is set
     * and saved before the pass starts, so a later call sees it and returns; disconnectClient
     * clears it when the chain ends or fails.
     */
    public void ensureGeofenceOperations() {
        synchronized (GEOFENCE_OPERATIONS_SYNC) {
            final LocationsState locationsState =
                    LocationPreferences.getCurrentLocationsState(context);
            if (locationsState.isTaskActive()) {
                return;
            }
            // These nested checks return only when both the add and remove lists are empty.
            if (locationsState.getGeofencesToAdd().isEmpty())
                if (locationsState.getGeofencesToRemove().isEmpty()) {
                    return;
                }
            locationsState.setIsTaskActive(true);
            LocationPreferences.setCurrentLocationsState(context, locationsState);
            performGeofenceUpdate();
        }
    }

    /**
     * This is an unguarded read-modify-write, so callers must hold GEOFENCE_OPERATIONS_SYNC, as
     * disconnectClient does.
     */
    private void setInactiveState() {
        final LocationsState
                locationsState =
                LocationPreferences.getCurrentLocationsState(context);
        locationsState.setIsTaskActive(false);
        LocationPreferences.setCurrentLocationsState(context, locationsState);
    }
    /**
     * Runs one step of the chain: adds take priority, and removals run only when the add list is
     * empty. Returns false when nothing is pending and true once a request or fallback has been
     * started. Success callbacks re-enter here, and because Java monitors are reentrant, the call
     * from ensureGeofenceOperations does not block on the lock it already holds.
     */
    private boolean performGeofenceUpdate() {
        Logger.v(TAG, "performGeofenceUpdate", "Loc", "Geo");
        synchronized (GEOFENCE_OPERATIONS_SYNC) {
            Logger.v(TAG, "performGeofenceUpdate in sync", "Loc", "Geo");
            LocationsState
                    locationsState =
                    LocationPreferences.getCurrentLocationsState(context);
            if (locationsState.getGeofencesToAdd().isEmpty()) {
                Logger.v(TAG,
                        "performGeofenceUpdate - thread: no geofences found",
                        "Loc", "Geo");
                if (locationsState.getGeofencesToRemove().isEmpty()) {
                    Logger.d(TAG,
                            "performGeofenceUpdate - thread: no deprecated geofences found - disconnecting",
                            "Loc", "Geo");
                    // With nothing left to add or remove, the chain ends by clearing the active
                    // flag.
                    disconnectClient();
                    return false;
                }
                Logger.v(TAG,
                        "performGeofenceUpdate - thread: found deprecated geofences - removing all deprecated geofences",
                        "Loc", "Geo");
                locationsState.removeTaskStarted();
                // removeGeofences resolves the saved ids to stored locations and returns false
                // when it issues no request, for example when the resolved list is empty; the
                // saved id strings are then removed directly instead.
                if (!removeGeofences(LocationManager.getLocations(context,
                        locationsState.getGeofencesToRemove()))) {
                    final List<String> geofenceIdsToRemove = new LinkedList<>();
                    geofenceIdsToRemove.addAll(locationsState.getGeofencesToRemove());

                    if (!geofenceIdsToRemove.isEmpty()) {
                         removeGeofencesByIds(geofenceIdsToRemove);
                    } else {
                        // Reached only when there are no ids to send, so the task is marked
                        // completed without any request.
                        locationsState.taskCompleted();
                    }
                }
                // The state is saved after the asynchronous request is issued; the callbacks read
                // it back from preferences rather than sharing this object.
                LocationPreferences.setCurrentLocationsState(context,locationsState);
                return true;
            } else {
                // Every pending add is sent in one request.
                locationsState.addTaskStarted();
                addNewGeofences(LocationManager.getLocations(context,
                        locationsState.getGeofencesToAdd()));
                LocationPreferences.setCurrentLocationsState(context,locationsState);
                return true;
            }
        }
    }

    /**
     * Records the removal with geofencesRemoved, saves the state and starts the next pass, which
     * ends the chain when nothing remains.
     */
    private void onSuccessfulGeofenceRemove(String[] geofenceIds) {
        final LocationsState locationsState
                = LocationPreferences.getCurrentLocationsState(context);
        locationsState.geofencesRemoved();
        Logger.d(TAG,
                "onRemoveGeofencesByRequestIdsResult: removing deprecated geofences succeeded: "
                        + locationsState.getCurrentGeofencesInTask(),
                "Loc", "Geo");
        LocationPreferences.setCurrentLocationsState(context, locationsState);
        performGeofenceUpdate();
    }

    /**
     * Records the failed ids on the state, marks the task completed and clears the active flag, so
     * no further pass runs until ensureGeofenceOperations is called again.
     */
    private void onFailedGeofencesRemove(String[] geofenceIds) {
        final LocationsState
                locationsState =
                LocationPreferences.getCurrentLocationsState(context);
        locationsState.geofencesAdded(geofenceIds, false);
        Logger.e(TAG,
                "Removing deprecated geofences failed -> " + locationsState.getCurrentGeofencesInTask(),
                "Loc", "Geo");
        locationsState.taskCompleted();
        LocationPreferences.setCurrentLocationsState(context, locationsState);
        disconnectClient();
    }

    /**
     * Records the added ids and starts the next pass, which moves on to removals once the add list
     * is empty.
     */
    private void onSuccessfulGeofenceAdd(String[] geofenceIds) {
        final LocationsState
                locationsState =
                LocationPreferences.getCurrentLocationsState(context);
        locationsState.geofencesAdded(geofenceIds, false);
        Logger.d(TAG,
                "onAddGeofencesResult: adding geofences succeeded: " + Arrays.asList(geofenceIds),
                "Loc", "Geo");
        LocationPreferences.setCurrentLocationsState(context,locationsState);
        performGeofenceUpdate();
    }

    /**
     * Handled like a failed removal: the state is updated and completed, and the chain stops by
     * clearing the active flag.
     */
    private void onFailedGeofencesAdd(String[] geofenceIds) {
        final LocationsState
                locationsState =
                LocationPreferences.getCurrentLocationsState(context);
        locationsState.geofencesAdded(geofenceIds, false);
        Logger.e(TAG,
                "Adding geofences failed -> " + Arrays.asList(geofenceIds),
                "Loc", "Geo");
        locationsState.taskCompleted();
        LocationPreferences.setCurrentLocationsState(context,locationsState);
        disconnectClient();
    }

    /**
     * Only clears the saved active flag under the lock; the GeofencingClient stays in use for
     * later passes.
     */
    private void disconnectClient() {
        synchronized (GEOFENCE_OPERATIONS_SYNC) {
            // mark the task as inactive
            setInactiveState();
        }
    }

    /**
     * Returns true once an asynchronous removal has been issued, with the outcome arriving in the
     * listeners; returns false for an empty or mismatched id list, or on any exception, so the
     * caller can fall back to removing by raw ids.
     */
    private boolean removeGeofences(List<LocationApi> geofences) {
        try {
            Logger.v(TAG,
                    "removeGeofences: removing geofence trigger for: " + geofences,
                    "Loc", "Geo");
            final List<String> ids = new ArrayList<>(geofences.size());
            // Removal uses the ids as registered, with the "custom_" prefix for custom locations.
            for (LocationApi geofence : geofences) {
                ids.add(LocationManager.getRequestId(geofence));
            }
            if (ids.isEmpty() || ids.size() != geofences.size()) {
                Logger.d(TAG, "Some or all gefences for delete were not found - deleting by ids", "Loc", "Geo");
                return false;
            }
            // Copied into a final array so the listeners can pass the ids to the result handlers.
            final String[] geofenceIds = ids.toArray(new String[ids.size()]);
            geofencingClient.removeGeofences(ids)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            onSuccessfulGeofenceRemove(geofenceIds);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Logger.e(TAG, "Failed remove reason", e, "Loc", "Geo");
                            onFailedGeofencesRemove(geofenceIds);
                        }
                    });
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "Error during remove geofences", e, "Loc", "Geo");
            return false;
        }
    }
    /**
     * Fallback removal by raw id strings. Unlike removeGeofences it returns nothing, and an
     * exception here is only logged.
     */
    private void removeGeofencesByIds(
            List<String> geofenceIds) {
        try {
            Logger.v(TAG, "removeGeofences: removing geofence trigger for ids: "
                    + geofenceIds, "Loc", "Geo");
            final String[] ids = geofenceIds.toArray(new String[geofenceIds.size()]);

            geofencingClient.removeGeofences(geofenceIds)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            onSuccessfulGeofenceRemove(ids);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Logger.e(TAG, "Failed remove reason", e, "Loc", "Geo");
                            onFailedGeofencesRemove(ids);
                        }
                    });
        } catch (Exception e) {
            Logger.e(TAG, "Error during remove geofences by ids", e, "Loc", "Geo");
        }
    }

    /**
     * Builds one circular Play services geofence per location, watching enter, exit and dwell, and
     * registers them all in one request whose result goes to the add handlers.
     */
    private void addNewGeofences(List<LocationApi> geofences) {
        try {
            final List<Geofence> deviceGeofences = new ArrayList<>(geofences.size());
            for (LocationApi mceGeofence : geofences) {
                Logger.v(TAG, "[qamark] addNewGeofences: added geofence trigger for: " + mceGeofence, "Loc", "Geo");
                String geofenceId = mceGeofence.getId();
                // Custom locations get the "custom_" prefix, so id "7" is registered as
                // "custom_7"; GeofenceBroadcastReceiver strips the prefix to route lookups to
                // custom-location storage.
                if (mceGeofence instanceof CustomLocation){
                    geofenceId="custom_"+geofenceId;
                }
                // The dwell time is multiplied by 1000 for the millisecond loitering delay, so 30
                // gives 30000 ms. The expiration of 31536000000 ms equals 365 days.
                deviceGeofences.add(new Geofence.Builder()
                        .setCircularRegion(mceGeofence.getLatitude(),
                                mceGeofence.getLongitude(),
                                mceGeofence.getRadius())
                        .setRequestId(geofenceId)
                        .setTransitionTypes(
                                Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                                        | Geofence.GEOFENCE_TRANSITION_DWELL)
                        .setLoiteringDelay(mceGeofence.getDwellTime() * 1000)
                        .setExpirationDuration(31536000000L)
                        .build());
            }

            final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            builder.addGeofences(deviceGeofences);
            // With INITIAL_TRIGGER_ENTER, Play services sends ENTER right away for any geofence
            // the device is already inside when it is registered.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
            // so every registered geofence delivers to GeofenceBroadcastReceiver.
            Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
            PendingIntent
                    geofencePendingIntent =
                    PendingIntent.getBroadcast(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // The request ids, including prefixes, are captured for the listeners.
            final String[] geofenceIds = new String[deviceGeofences.size()];
            int index = 0;
            for(Geofence geofence: deviceGeofences){
                geofenceIds[index] = geofence.getRequestId();
                index++;
            }
            // A rethrown SecurityException reaches the outer Throwable handler, where it is logged
            // and the active flag is cleared, as with any other error.
            try {
                geofencingClient.addGeofences(builder.build(), geofencePendingIntent)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                onSuccessfulGeofenceAdd(geofenceIds);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Logger.e(TAG, "Failed add reason", e, "Loc", "Geo");
                                onFailedGeofencesAdd(geofenceIds);
                            }
                        });
            } catch (SecurityException se) {
                throw se;
            }
        } catch (Throwable t) {
            Logger.e(TAG,
                    "unexpected error while building geofences triggers",
                    t, "Loc", "Geo");
            // Clearing the active flag lets a later ensureGeofenceOperations call start a new
            // chain.
            disconnectClient();
        }
    }
}
