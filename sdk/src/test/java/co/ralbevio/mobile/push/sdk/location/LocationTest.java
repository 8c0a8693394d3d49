/*
 * Drives the SDK's location features end to end under Robolectric against a local PushServer that
 * serves a geofence file. Location fixes go straight into LocationBroadcastReceiver and geofence
 * transitions into GeofenceBroadcastReceiver. From there the SDK syncs a reference area from the
 * server, stores its geofences, and lets GeofencesManager register the nearest ones in rounds
 * tracked by the stored LocationsState. Helpers read back that state, the server's request log and
 * the events it received, the feedback broadcasts and the sync alarm, so each test can wait for
 * the asynchronous work before asserting. GeofencesManager is a singleton, so setUp resets it for
 * each test's application.
 */
package co.ralbevio.mobile.push.sdk.location;

import static co.ralbevio.mobile.push.sdk.SdkTestSupport.await;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.awaitRegistration;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.context;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.feedback;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.registration;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.SdkTestSupport;
import co.ralbevio.mobile.push.sdk.api.MceApplication;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.db.DatabaseHelper;
import co.ralbevio.mobile.push.sdk.location.cognitive.CustomLocation;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MceApplication.class)
public class LocationTest {
    /**
     * The origin of every fix; a step of 0.001 degrees of latitude is about 111 m, so 0.009 is
     * about 1 km and 0.2 about 22 km.
     */
    private static final double LAT = 59.9;
    private static final double LNG = 10.7;
    /**
     * Started for each test and stopped afterwards.
     */
    private PushServer server;

    /**
     * The server has 25 geofences 111 m apart going north from (LAT, LNG), 50 m wide with a dwell
     * time of 1 s, and one 111 km away.
     */
    @Before
    public void startRegisteredSdk() throws Exception {
        JSONArray geofences = new JSONArray();
        // The bound is inclusive, giving 26 entries: i 0 to 24 become g0 to g24 at LAT + i *
        // 0.001, and i = 25 becomes "far" a whole degree north.
        for (int i = 0; i <= 25; i++) {
            geofences.put(new JSONObject().put("id", i < 25 ? "g" + i : "far").put("latitude", LAT + (i < 25 ? i * 0.001 : 1))
                    .put("longitude", LNG).put("radius", 50).put("dwellTime", 1));
        }
        // The server takes the geofences as a file path, so they are written to a temporary file
        // that is removed when the JVM exits.
        File file = File.createTempFile("geofences", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), geofences.toString().getBytes(StandardCharsets.UTF_8));
        server = new PushServer(SdkTestSupport.SERVER_PORT, file.getPath());
        awaitRegistration(server);
        // Each test's application gets its own manager; its first pass runs before the test does.
        Field instance = GeofencesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GeofencesManager.getInstance(context());
        // The stored locationsState key shows that the first pass has run.
        await(() -> context().getSharedPreferences("co.ralbevio.mobile.push.sdk.Preferences", 0).contains("locationsState"));
    }

    @After
    public void stopServer() throws Exception {
        // Draining before the server stops lets work left by the test finish while the server is
        // still up.
        SdkTestSupport.drain();
        server.stop();
        // The current location request and the registered geofences are read through static
        // accessors, so they are cleared here to keep them out of the next test.
        LocationBroadcastReceiver.stopLocationUpdates(context());
        LocationServices.getGeofencingClient(context()).removeGeofences(GeofencingClient.getRegisteredGeofences());
    }

    /**
     * Delivers a single gps fix as a location result intent, the way the fused provider would.
     */
    private static void update(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        new LocationBroadcastReceiver().onReceive(context(), LocationResult.putLocations(new Intent(), location));
    }

    private static void transition(int transition, String id) {
        // Delivers one geofencing event of the given transition type for a single request id.
        new GeofenceBroadcastReceiver().onReceive(context(), GeofencingEvent.putEvent(new Intent(), transition, id));
    }

    private static LocationPreferences.LocationsState state() {
        return LocationPreferences.getCurrentLocationsState(context());
    }

    private long syncs() {
        // Each reference area sync makes one request ending in /geofences, so this count is the
        // number of syncs.
        return server.getRequests().stream().filter(r -> r.endsWith("/geofences")).count();
    }

    private void updateAndAwaitSync(double latitude, double longitude) throws Exception {
        // Taking the count first makes the wait need a new sync; it also waits for the area's
        // lastSynched, which is only set once the result has been stored.
        long before = syncs();
        update(latitude, longitude);
        await(() -> syncs() > before && LocationPreferences.getCurrentRefArea(context()).getLastSynched().getTime() > 0);
    }

    private static void awaitRounds(int from, int to) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = from; i < to; i++) {
            ids.add("g" + i);
        }
        // Needs exactly g[from, to) registered, in any order, with no task active; awaitRounds(0,
        // 0) waits for none at all.
        await(() -> new HashSet<>(GeofencingClient.getRegisteredGeofences()).equals(new HashSet<>(ids)) && !state().isTaskActive());
    }

    /**
     * The location events the server received, as "name locationId locationType".
     */
    private List<String> locationEvents() throws Exception {
        List<String> events = new ArrayList<>();
        for (JSONObject event : registration(server).getEvents()) {
            if (!"location".equals(event.getString("type"))) {
                continue;
            }
            // Relies on the first attribute holding the location id and the second its type.
            JSONArray attributes = event.getJSONArray("attributes");
            events.add(event.getString("name") + " " + attributes.getJSONObject(0).getString("value") + " "
                    + attributes.getJSONObject(1).getString("value"));
        }
        return events;
    }

    /**
     * The extras of the feedback broadcasts with this key, oldest first.
     */
    private static List<Bundle> feedbackExtras(String key) {
        List<Bundle> extras = new ArrayList<>();
        // Looks through every broadcast the application has sent and keeps the ones whose feedback
        // key matches.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (key.equals(intent.getStringExtra("FEEDBACK_KEY"))) {
                extras.add(intent.getBundleExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS"));
            }
        }
        return extras;
    }

    private static ShadowAlarmManager.ScheduledAlarm syncAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The sync alarm is found by the listenerName extra of its PendingIntent's saved
            // intent; null if no such alarm is scheduled.
            if (LocationSyncAlarmListener.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("listenerName"))) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void locationsOnInTheConfigurationRequestUpdatesUntilTurnedOff() throws Exception {
        // The JSON constructor is reached by reflection to build a configuration with locations
        // on, a 60000 ms interval and a 25 m smallest displacement.
        Constructor<MceSdkConfiguration> fromJson = MceSdkConfiguration.class.getDeclaredConstructor(JSONObject.class);
        fromJson.setAccessible(true);
        MceSdkConfiguration configuration = fromJson.newInstance(new JSONObject("{appKey:'appKey1', messagingService:'fcm',"
                + " baseUrl:'" + server.getBaseUrl() + "', location:{enabled:true, request:{interval:60000, smallestDisplacement:25}}}"));
        // Stored before start, which is where the stored configuration is read back from below.
        SdkPreferences.setMceConfiguration(context(), configuration);
        MceSdk.getRegistrationClient().start(context(), configuration);
        SdkTestSupport.drain();

        LocationRequest request = FusedLocationProviderClient.getCurrentRequest();
        assertEquals(60000L, request.getInterval());
        assertEquals(25f, request.getSmallestDisplacement(), 0f);
        // The configuration gives no priority, so high accuracy is used, and the stored
        // configuration reports the same default.
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, request.getPriority());
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY,
                SdkPreferences.getMceConfiguration(context()).getLocationConfiguration().getRequestConfiguration().getPriority());
        // Starting with locations on also schedules the sync alarm.
        assertNotNull(syncAlarm());

        LocationBroadcastReceiver.stopLocationUpdates(context());
        assertNull(FusedLocationProviderClient.getCurrentRequest());
        // What the job service does while locations are on.
        LocationManager.verifyLocationTasks(context(), false);
        // With locations on, verifyLocationTasks requests updates again with the configured
        // interval.
        assertEquals(60000L, FusedLocationProviderClient.getCurrentRequest().getInterval());

        LocationPreferences.setEnableLocations(context(), false);
        // Once locations are disabled, a fix stops the updates and clears the reference area
        // instead of syncing.
        update(LAT, LNG);
        assertNull(FusedLocationProviderClient.getCurrentRequest());
        assertNull(LocationPreferences.getCurrentRefArea(context()));
    }

    @Test
    public void updatesOutsideTheAreaSyncItAndUpdatesInsideRegisterTheNearestGeofences() throws Exception {
        LocationPreferences.setEnableLocations(context(), true);
        // The first fix has no reference area yet, so it makes the SDK sync one.
        updateAndAwaitSync(LAT, LNG);
        // The area's center is 5% of its 10 km radius away from the device.
        LocationPreferences.ReferenceArea area = LocationPreferences.getCurrentRefArea(context());
        // 5% of 10 km is 500 m, checked to within 5 m.
        assertEquals(500, area.getLocation().distanceTo(area.getRealLocation()), 5);
        // g24 is about 2.7 km north, inside the area; "far" is about 111 km away, outside it.
        assertNotNull(LocationManager.getLocation(context(), "g24"));
        assertNull(LocationManager.getLocation(context(), "far"));
        // The first LOCATION_UPDATE feedback carries the fix just sent.
        assertEquals(LAT, LocationUtil.locationFromJSON(new JSONObject(feedbackExtras("LOCATION_UPDATE").get(0)
                .getString("co.ralbevio.mobile.push.sdk.LOCATION"))).getLatitude(), 0);

        update(LAT, LNG);
        // A fix inside the area registers the 20 nearest geofences, g0 to g19.
        awaitRounds(0, 20);
        // 1 km on is within half the distance to g20, the nearest one left out.
        update(LAT + 0.009, LNG);
        // No new search: the last search location is still the origin.
        assertEquals(LAT, state().getLastSearchLocation().getLatitude(), 0);
        // 0.015 degrees, about 1.7 km, is past half the 2.2 km to g20, so a new search runs; its
        // 20 nearest are g5 to g24, since g4 is 0.011 away and g24 0.009.
        update(LAT + 0.015, LNG);
        awaitRounds(5, 25);
        // Searches inside the area reuse the stored geofences, so there is still only the first
        // sync.
        assertEquals(1, syncs());

        // 22 km away is outside the area: a new one is synced, which holds no geofences.
        updateAndAwaitSync(LAT + 0.2, LNG);
        // The new area's geofences replace the stored ones.
        assertNull(LocationManager.getLocation(context(), "g5"));
        update(LAT + 0.2, LNG);
        awaitRounds(0, 0);
        assertEquals(2, syncs());
    }

    @Test
    public void updatesSendEnterThenDwellOnceAfterTheDwellTimeThenExit() throws Exception {
        LocationPreferences.setEnableLocations(context(), true);
        updateAndAwaitSync(LAT, LNG);
        // This fix lies inside g0's 50 m radius, so it sends the enter event.
        update(LAT, LNG);
        update(LAT + 0.0001, LNG);
        // About 11 m north is still inside g0, but less than the 1 s dwell time has passed.
        assertFalse(GeofenceStateManager.getInstance(context()).getGeofenceState("g0").isDwelled());
        // Longer than g0's 1 s dwell time, so the next fix inside sends dwell; the fix after it
        // must not send it again.
        Thread.sleep(1100);
        update(LAT, LNG);
        update(LAT, LNG);
        // About 555 m south is outside g0, which sends the exit event.
        update(LAT - 0.005, LNG);
        await(() -> locationEvents().size() >= 3);
        // Settling after the first three arrive lets the exact-list assert also catch an extra
        // event.
        settle();

        assertEquals(Arrays.asList("enter g0 geofence", "dwell g0 geofence", "exit g0 geofence"), locationEvents());
    }

    /** The app's custom location c1, 40 m wide at (3, 4). */
    private static void storeCustomLocation() throws Exception {
        ContentValues custom = new ContentValues();
        custom.put("id", "c1");
        // The arguments give the id, the latitude and longitude (3, 4), a 40 m radius and a dwell
        // time of 0, as the broadcast check below reads back.
        custom.put("location", MceLocationJson.locationToJSON(new CustomLocation("c1", 3, 4, 40, 0)).toString());
        DatabaseHelper.getInstance(context()).getWritableDatabase().insert(DatabaseHelper.CUSTOM_LOCATIONS_TABLE, null, custom);
    }

    @Test
    public void geofenceTransitionsSendOneEventPerStateAndBroadcastTheGeofence() throws Exception {
        // g1 at (1, 2), 30 m wide with a dwell time of 60, is the only stored geofence.
        LocationsDatabaseHelper.geGeofencesDatabaseHelper(context()).setGeofences(Collections.singletonList(new MceGeofence("g1", 1, 2, 30, 60)));
        storeCustomLocation();

        for (int transition : new int[]{Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_DWELL, Geofence.GEOFENCE_TRANSITION_EXIT}) {
            transition(transition, "g1");
            // Each transition arrives twice, but only the first one sends an event.
            transition(transition, "g1");
        }
        // Custom locations are registered under "custom_" plus their id, and their events carry
        // the bare id with the type custom.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "custom_c1");
        // An event that carries an error code sends nothing, so no second g1 enter shows up.
        new GeofenceBroadcastReceiver().onReceive(context(), GeofencingEvent.putEvent(new Intent()
                .putExtra("gms.geofence.error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE), Geofence.GEOFENCE_TRANSITION_ENTER, "g1"));
        await(() -> locationEvents().size() >= 4);
        settle();

        assertEquals(Arrays.asList("enter g1 geofence", "dwell g1 geofence", "exit g1 geofence", "enter c1 custom"), locationEvents());
        List<String> geofenceFeedback = new ArrayList<>(feedback());
        // Only the geofence keys are kept, in the order they were sent.
        geofenceFeedback.removeIf(key -> !key.startsWith("GEOFENCE_"));
        assertEquals(Arrays.asList("GEOFENCE_ENTRY", "GEOFENCE_DWELL", "GEOFENCE_EXIT", "GEOFENCE_ENTRY"), geofenceFeedback);
        List<Bundle> entries = feedbackExtras("GEOFENCE_ENTRY");
        assertEquals("MceGeofence{id=g1, latitude=1.0, longitude=2.0, radius=30.0, dwellTime=60}", MceLocationJson.locationFromJSON(
                new JSONObject(entries.get(0).getString("co.ralbevio.mobile.push.sdk.GEOFENCE"))).toString());
        // The custom location's broadcast decodes as an MceGeofence with dwell time 0.
        assertEquals("MceGeofence{id=c1, latitude=3.0, longitude=4.0, radius=40.0, dwellTime=0}", MceLocationJson.locationFromJSON(
                new JSONObject(entries.get(1).getString("co.ralbevio.mobile.push.sdk.GEOFENCE"))).toString());
    }

    @Test
    public void aCustomLocationIsAddedAndRemovedUnderItsRegisteredId() throws Exception {
        storeCustomLocation();
        for (boolean add : new boolean[]{true, false}) {
            // Read fresh on each pass, since the previous pass changed the stored state.
            LocationPreferences.LocationsState state = state();
            (add ? state.getGeofencesToAdd() : state.getGeofencesToRemove()).add("custom_c1");
            LocationPreferences.setCurrentLocationsState(context(), state);
            // Works through the stored add and remove lists; the wait then checks that custom_c1's
            // registration matches the pass.
            GeofencesManager.getInstance(context()).ensureGeofenceOperations();
            await(() -> GeofencingClient.getRegisteredGeofences().contains("custom_c1") == add && !state().isTaskActive());
        }
    }

    @Test
    public void syncAlarmSyncsTheCurrentAreaAndTheNextUpdateSearchesAgain() throws Exception {
        LocationPreferences.setEnableLocations(context(), true);
        updateAndAwaitSync(LAT, LNG);
        long synced = LocationPreferences.getCurrentRefArea(context()).getLastSynched().getTime();
        update(LAT, LNG);
        // The fix inside the area recorded a search location.
        assertNotNull(state().getLastSearchLocation());
        LocationManager.verifyLocationTasks(context(), false);
        // A 2 ms pause makes the next lastSynched strictly later than the one recorded.
        Thread.sleep(2);

        shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).fireAlarm(syncAlarm());
        await(() -> syncs() == 2 && LocationPreferences.getCurrentRefArea(context()).getLastSynched().getTime() > synced);

        // After an alarm sync the search location is cleared, so the next fix searches again.
        assertNull(state().getLastSearchLocation());
    }

    @Test
    public void aFailedAddEndsTheRoundsAndALaterCallRemoves() throws Exception {
        List<Geofence> full = new ArrayList<>();
        // 100 registered geofences, "old" plus d1 to d99, leave no room to add g1.
        for (int i = 0; i < 100; i++) {
            full.add(new Geofence.Builder().setRequestId(i == 0 ? "old" : "d" + i).build());
        }
        GeofencingRequest.Builder fill = new GeofencingRequest.Builder();
        fill.addGeofences(full);
        LocationServices.getGeofencingClient(context()).addGeofences(fill.build(), null);
        LocationsDatabaseHelper.geGeofencesDatabaseHelper(context()).setGeofences(Collections.singletonList(new MceGeofence("g1", 1, 2, 30, 60)));
        LocationPreferences.LocationsState state = state();
        state.getGeofencesToAdd().add("g1");
        state.getGeofencesToRemove().add("old");
        // Stored with g1 to add and "old" to remove, so the add runs against a full client.
        LocationPreferences.setCurrentLocationsState(context(), state);

        GeofencesManager.getInstance(context()).ensureGeofenceOperations();
        await(() -> !state().isTaskActive());
        settle();

        // The failed add empties the add list and ends the rounds before the removal runs, so
        // "old" is still queued and still registered.
        assertTrue(state().getGeofencesToAdd().isEmpty());
        assertEquals(Collections.singletonList("old"), state().getGeofencesToRemove());
        assertTrue(GeofencingClient.getRegisteredGeofences().contains("old"));
        assertFalse(GeofencingClient.getRegisteredGeofences().contains("g1"));

        full.remove(0);
        List<String> dummies = new ArrayList<>();
        full.forEach(geofence -> dummies.add(geofence.getRequestId()));
        // Unregistering the fillers leaves only "old", and a later ensureGeofenceOperations call
        // carries out the pending removal.
        LocationServices.getGeofencingClient(context()).removeGeofences(dummies);
        GeofencesManager.getInstance(context()).ensureGeofenceOperations();
        awaitRounds(0, 0);
        assertTrue(state().getGeofencesToRemove().isEmpty());
    }
}
