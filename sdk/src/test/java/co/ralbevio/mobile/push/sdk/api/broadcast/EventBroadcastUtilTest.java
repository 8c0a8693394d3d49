/*
 * Checks that EventBroadcastUtil.handleBroadcast turns each SDK feedback broadcast into the
 * matching EventBroadcastHandler call with decoded arguments. The handler is a dynamic proxy that
 * records the arguments of each method in a LinkedHashMap, so the key set shows which callbacks
 * ran, in the order of their first call. The first test triggers real SDK paths (a push, a new
 * token, a notification click) and synthetic feedback through send(), then replays every broadcast
 * Robolectric captured. The second test feeds malformed NOTIFIER intents and a foreign intent.
 */
package co.ralbevio.mobile.push.sdk.api.broadcast;

import static co.ralbevio.mobile.push.sdk.notification.PushTest.app;
import static co.ralbevio.mobile.push.sdk.notification.PushTest.push;
import static co.ralbevio.mobile.push.sdk.notification.PushTest.saved;
import static co.ralbevio.mobile.push.sdk.notification.PushTest.titled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.api.Constants.Feedback.BroadcastAction;
import co.ralbevio.mobile.push.sdk.api.attribute.AttributesOperation;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationDetails;
import co.ralbevio.mobile.push.sdk.beacons.IBeacon;
import co.ralbevio.mobile.push.sdk.location.LocationUtil;
import co.ralbevio.mobile.push.sdk.location.MceGeofence;
import co.ralbevio.mobile.push.sdk.location.MceLocationJson;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingService;
import co.ralbevio.mobile.push.sdk.notification.NotifActionReceiver;
import co.ralbevio.mobile.push.sdk.registration.RegisteredSdk;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBroadcastUtilTest {
    /**
     * Prefix the SDK puts on extra keys and on the NOTIFIER action.
     */
    private static final String SDK = "co.ralbevio.mobile.push.sdk.";
    /** Handler method name to the arguments of its last call. */
    private final Map<String, Object[]> calls = new LinkedHashMap<String, Object[]>();
    /**
     * A repeated call to the same method overwrites its stored arguments but keeps that method's
     * first position in the map.
     */
    private final EventBroadcastHandler handler = (EventBroadcastHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{EventBroadcastHandler.class}, (proxy, method, args) -> calls.put(method.getName(), args));

    /**
     * Handles the intents in the given order, which for captured broadcasts is the order they were
     * sent.
     */
    private void handleAll(List<Intent> intents) {
        for (Intent intent : intents) {
            EventBroadcastUtil.handleBroadcast(app(), intent, handler);
        }
    }

    /** Broadcasts feedback as the SDK does, with these key and value pairs (keys without the SDK prefix). */
    private static void send(BroadcastAction action, Object... pairs) {
        // Pairs alternate key and value: a Long goes in with putLong, anything else as a String.
        // With no pairs the extras stay null, as for feedback that carries no data.
        Bundle extras = pairs.length == 0 ? null : new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Long) {
                extras.putLong(SDK + pairs[i], (Long) pairs[i + 1]);
            } else {
                extras.putString(SDK + pairs[i], (String) pairs[i + 1]);
            }
        }
        MessagingManager.broadcastFeedback(app(), action, extras, null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachFeedbackBroadcastReachesItsHandlerMethodDecoded() throws Exception {
        RegisteredSdk.register(app(), "12345");
        // Its notification-action type 'nope' has no registered action, so clicking the
        // notification later produces onActionNotRegistered.
        push("{subject:'Sale', 'notification-action':{type:'nope'}}", "{}");
        // An alert that is not JSON produces onIllegalNotification, which carries the original
        // intent.
        push("not json", "{}");
        // A new token produces onMessagingServiceRegistered.
        Robolectric.setupService(FcmMessagingService.class).onNewToken("token-1");
        // Clicks the notification posted for "Sale" by sending its saved content intent.
        new NotifActionReceiver().onReceive(app(), saved(titled("Sale").contentIntent));
        // Feedback the registration, session, attributes, events, location and inbox parts send.
        send(BroadcastAction.SDK_REGISTERED);
        send(BroadcastAction.SESSION_START, "EVENT_TIME", 1000L);
        send(BroadcastAction.SESSION_END, "EVENT_TIME", 2000L, "SESSION_LENGTH", 30L);
        send(BroadcastAction.NOTIFICATION_ACTION, "EVENT_TIME", 3000L, "PUSH_TYPE", "simple", "ACTION_TYPE", "url", "ACTION_VALUE", "https://example.com");
        send(BroadcastAction.ATTRIBUTES_OPERATION, "OPERATION_TYPE", "updateAttributes", "ATTRIBUTES", "[{key:'city', type:'string', value:'Oslo'}]");
        send(BroadcastAction.SEND_EVENTS, "EVENTS", "[{type:'custom', name:'liked', timestamp:'2020-01-02T03:04:05.000+00:00'}]");
        Location location = new Location("gps");
        location.setLatitude(59.9);
        send(BroadcastAction.LOCATION_UPDATE, "LOCATION", LocationUtil.locationToJSON(location).toString());
        send(BroadcastAction.IBEACON_EXIT, "IBEACON", "{uuid:'b-1', major:1, minor:2}");
        send(BroadcastAction.INBOX_COUNT_UPDATE);

        // Replays every captured broadcast, those sent by the SDK calls above as well as those
        // from send().
        handleAll(shadowOf(app()).getBroadcastIntents());

        // The order of first calls follows the broadcast order, except that the iBeacon exit
        // arrives through onLocationEvent.
        assertEquals("[onMessage, onIllegalNotification, onMessagingServiceRegistered, onActionNotRegistered, onSdkRegistered,"
                + " onSessionStart, onSessionEnd, onNotificationAction, onAttributesOperation,"
                + " onEventsSend, onLocationUpdate, onLocationEvent, onInboxCountUpdate]", calls.keySet().toString());
        assertEquals("Sale", ((NotificationDetails) calls.get("onMessage")[1]).getSubject());
        // The extras passed to onMessage hold no alert value; the parsed notification is passed
        // separately as NotificationDetails.
        assertNull(((Bundle) calls.get("onMessage")[2]).getString("alert"));
        assertEquals("not json", ((Intent) calls.get("onIllegalNotification")[1]).getStringExtra("alert"));
        assertEquals("nope", calls.get("onActionNotRegistered")[1]);
        // EVENT_TIME milliseconds become a Date, here 1000 → new Date(1000).
        assertEquals(new Date(1000), calls.get("onSessionStart")[1]);
        assertEquals(30L, calls.get("onSessionEnd")[2]);
        // Arguments 1 to 4 of onNotificationAction are the time, push type, action type and action
        // value.
        assertEquals(Arrays.asList(new Date(3000), "simple", "url", "https://example.com"), Arrays.asList(calls.get("onNotificationAction")).subList(1, 5));
        assertEquals("Oslo", ((AttributesOperation) calls.get("onAttributesOperation")[1]).getAttributes().get(0).getValue());
        assertEquals("liked", ((List<Event>) calls.get("onEventsSend")[1]).get(0).getName());
        assertEquals(59.9, ((Location) calls.get("onLocationUpdate")[1]).getLatitude(), 0);
        IBeacon beacon = (IBeacon) calls.get("onLocationEvent")[1];
        // Argument 3 of onLocationEvent is the event kind; an IBEACON_EXIT broadcast gives "exit".
        assertEquals("b-1 1 2 exit", beacon.getUuid() + " " + beacon.getMajor() + " " + beacon.getMinor() + " " + calls.get("onLocationEvent")[3]);

        // Sent only after the beacon assertions, because the map keeps just the last
        // onLocationEvent call; only the newest broadcast is handled.
        send(BroadcastAction.GEOFENCE_DWELL, "GEOFENCE", MceLocationJson.locationToJSON(new MceGeofence("g-1", 59.9, 10.7, 100, 30)).toString());
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        EventBroadcastUtil.handleBroadcast(app(), sent.get(sent.size() - 1), handler);
        MceGeofence geofence = (MceGeofence) calls.get("onLocationEvent")[1];
        // For a geofence, argument 2 is "geofence" and argument 3 is "dwell", and the dwell time
        // of 30 given to the constructor survives the JSON trip.
        assertEquals("g-1 30 geofence dwell", geofence.getId() + " " + geofence.getDwellTime() + " " + calls.get("onLocationEvent")[2] + " " + calls.get("onLocationEvent")[3]);
    }

    /**
     * Builds an intent in the shape the handler reads: prefixed NOTIFIER action, an unprefixed
     * FEEDBACK_KEY extra and the data bundle under the prefixed BUNDLE_EXTRAS key.
     */
    private static Intent notifier(String feedbackKey, String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(SDK + key, value);
        return new Intent(SDK + "NOTIFIER").putExtra("FEEDBACK_KEY", feedbackKey).putExtra(SDK + "BUNDLE_EXTRAS", extras);
    }

    @Test
    public void brokenPayloadsAreLoggedAndOtherIntentsPassedOn() {
        // An unknown key, events that are not JSON, an unparseable timestamp, an iBeacon without
        // major and minor, and an intent with no action must all be dropped with no exception and
        // no handler call.
        handleAll(Arrays.asList(
                notifier("NOT_AN_ACTION", "X", "x"),
                notifier("SEND_EVENTS", "EVENTS", "not json"),
                notifier("SEND_EVENTS", "EVENTS", "[{type:'custom', name:'liked', timestamp:'yesterday'}]"),
                notifier("IBEACON_ENTRY", "IBEACON", "{uuid:'b-1'}"),
                new Intent()));
        assertEquals("[]", calls.keySet().toString());

        // An intent with a foreign action is passed on unchanged to onNonMceBroadcast.
        Intent other = new Intent("com.example.OTHER");
        EventBroadcastUtil.handleBroadcast(app(), other, handler);
        assertEquals(other, calls.get("onNonMceBroadcast")[1]);
    }
}
