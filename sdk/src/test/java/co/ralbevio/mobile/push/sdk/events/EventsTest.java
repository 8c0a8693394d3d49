/*
 * Tests event delivery against a PushServer started for each test: queued events sent when the
 * events alarm fires, addEvent with flush, the direct client reporting through a callback on a
 * chosen executor, events kept while unregistered, an event added during a batch send, and
 * EventJson conversion. All of them share one event carrying a string and a date attribute plus
 * two extra string fields. The tests that use a plain Application register or fail without the
 * SDK's automatic start.
 */
package co.ralbevio.mobile.push.sdk.events;

import static co.ralbevio.mobile.push.sdk.SdkTestSupport.await;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.awaitRegistration;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.context;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.registration;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import co.ralbevio.mobile.push.sdk.SdkTestSupport;
import co.ralbevio.mobile.push.sdk.api.Endpoint;
import co.ralbevio.mobile.push.sdk.api.MceApplication;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.OperationCallback;
import co.ralbevio.mobile.push.sdk.api.OperationResult;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.DateAttribute;
import co.ralbevio.mobile.push.sdk.api.attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.attributes.AttributeJson;
import co.ralbevio.mobile.push.sdk.registration.RegisteredSdk;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MceApplication.class)
public class EventsTest {
    /**
     * Fixed timestamps keep the JSON and toString comparisons exact.
     */
    private final Event event = new Event("custom", "opened", new Date(1700000000123L),
            Arrays.<Attribute>asList(new StringAttribute("screen", "home"), new DateAttribute("at", new Date(1700000000000L))), "attr1", "mail1");
    private PushServer server;

    @Before
    public void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        SdkTestSupport.drain();
        server.stop();
    }

    /**
     * Events are compared through toString, so this check covers only what Event.toString
     * includes.
     */
    private static void assertSameEvent(Event expected, Event actual) {
        assertEquals(expected.toString(), actual.toString());
    }

    @Test
    public void queuedEventsGoOutWhenTheEventsAlarmTriggers() throws Exception {
        awaitRegistration(server);
        MceSdk.getQueuedEventsClient().sendEvent(context(), event);
        // Set after the event is queued, so the first /events attempt made when the alarm fires
        // gets 500.
        server.failNext(500, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        await(() -> server.getRequests().stream().anyMatch(r -> r.endsWith("/events")));
        // After the failed attempt the event must still be stored locally for the next one.
        assertEquals(1, new EventsDataAccess(context()).getAllEvents().size());

        // Another 20 minutes of looper time lets the alarm fire again and the resend succeed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        await(() -> registration(server).getEvents().size() == 1);
        // Lets the local delete and the SEND_EVENTS broadcast finish before they are checked.
        settle();

        assertSameEvent(event, EventJson.fromJSONArray(new JSONArray().put(registration(server).getEvents().get(0))).get(0));
        assertTrue(new EventsDataAccess(context()).getAllEvents().isEmpty());
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "SEND_EVENTS".equals(i.getStringExtra("FEEDBACK_KEY"))).findFirst().get();
        // The SEND_EVENTS feedback carries the sent events as a JSON array under the prefixed
        // EVENTS key.
        String sent = broadcast.getBundleExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS").getString("co.ralbevio.mobile.push.sdk.EVENTS");
        assertSameEvent(event, EventJson.fromJSONArray(new JSONArray(sent)).get(0));
    }

    @Test
    public void addEventWithFlushSendsEverythingStored() throws Exception {
        awaitRegistration(server);
        EventsManager.addEvent(context(), event, false);
        // With flush true the call sends the earlier unflushed event as well and returns only
        // after the send, so both events are checked on the server with no wait.
        assertTrue(EventsManager.addEvent(context(), event, true).isSuccess());

        assertEquals(2, registration(server).getEvents().size());
        assertTrue(new EventsDataAccess(context()).getAllEvents().isEmpty());
    }

    @Test
    public void directEventsReportTheirOutcomeOnTheGivenExecutor() throws Exception {
        awaitRegistration(server);
        List<String> outcomes = new ArrayList<>();
        // Records that it was used, then runs the callback inline on the calling thread.
        Executor recording = command -> {
            outcomes.add("executor");
            command.run();
        };
        OperationCallback<Event> callback = new OperationCallback<Event>() {
            @Override
            public void onSuccess(Event input, OperationResult result) {
                // The boolean shows whether the callback ran on the main looper.
                outcomes.add("success " + input.getName() + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onFailure(Event input, OperationResult result) {
                outcomes.add("failure " + input.getName() + " " + result.getHttpResponse().getHttpResponseCode());
            }
        };
        MceSdk.getEventsClient(recording).sendEvent(context(), event, callback);
        await(() -> outcomes.size() == 2);
        // The second direct send gets 503, which must reach onFailure with that HTTP code.
        server.failNext(503, null);
        MceSdk.getEventsClient(recording).sendEvent(context(), event, callback);
        await(() -> outcomes.size() == 4);
        // getEventsClient(true) delivers the callback on the main looper and never goes through
        // the recording executor, so one outcome is added, not two.
        MceSdk.getEventsClient(true).sendEvent(context(), event, callback);
        await(() -> outcomes.size() == 5);

        // Each executor entry comes before its callback; the first success reports false because
        // the recording executor runs it off the main looper.
        assertEquals(Arrays.asList("executor", "success opened false", "executor", "failure opened 503", "success opened true"), outcomes);
        assertEquals(2, registration(server).getEvents().size());
        // The server holds only the two successful sends, and nothing is stored locally: the
        // failed direct send was not kept for a retry.
        assertTrue(new EventsDataAccess(context()).getAllEvents().isEmpty());
    }

    @Test
    @Config(application = android.app.Application.class)
    public void eventsStayStoredWhileNotRegistered() throws Exception {
        MceSdk.getQueuedEventsClient().sendEvent(context(), event);

        // With no registration the send reports failure and the event stays stored.
        assertFalse(EventsManager.sendAllEvents(context()).isSuccess());
        assertEquals(1, new EventsDataAccess(context()).getAllEvents().size());
    }

    @Test
    @Config(application = android.app.Application.class)
    public void anEventStoredWhileTheBatchIsSentStaysForTheNextSend() throws Exception {
        // Registered with a null token; the local HTTP server below stores a new event while the
        // batch request is in flight, then answers 202 with no body.
        RegisteredSdk.register(context(), null);
        HttpServer events = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        events.createContext("/", exchange -> {
            EventsManager.addEvent(context(), event, false);
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        events.start();
        ReflectionHelpers.callInstanceMethod(Endpoint.getInstance(), "setBaseUrl",
                ReflectionHelpers.ClassParameter.from(String.class, "http://127.0.0.1:" + events.getAddress().getPort()));
        try {
            assertTrue(EventsManager.addEvent(context(), event, true).isSuccess());
        } finally {
            events.stop(0);
        }
        // Only the event added during the send remains: the sent batch is deleted and the new
        // event is kept.
        assertEquals(1, new EventsDataAccess(context()).getAllEvents().size());
    }

    @Test
    public void eventJsonRoundTripsAndRejectsBadDates() throws Exception {
        // Goes through the database form of the event, as sending does, before turning it into
        // JSON.
        JSONArray json = EventJson.toJSONArrayFromDbEvents(new ArrayList<>(Arrays.asList(EventsDataAccess.toDbEvent(event))));
        assertSameEvent(event, EventJson.fromJSONArray(json).get(0));
        // The timestamp is written in UTC with milliseconds and a Z suffix.
        assertEquals("2023-11-14T22:13:20.123Z", json.getJSONObject(0).getString("timestamp"));

        // Null attributes and a null attribution must come back as null, not as empty values.
        Event bare = new Event("push", "received", new Date(0), null, null, null);
        Event bareBack = EventJson.fromJSONArray(EventJson.toJSONArrayFromDbEvents(new ArrayList<>(Arrays.asList(EventsDataAccess.toDbEvent(bare))))).get(0);
        assertNull(bareBack.getAttribution());
        assertNull(bareBack.getAttributes());

        // An unparseable event timestamp, and likewise an unparseable date attribute value, makes
        // parsing throw ParseException.
        json.getJSONObject(0).put("timestamp", "yesterday");
        assertThrows(ParseException.class, () -> EventJson.fromJSONArray(json));
        JSONArray badAttribute = new JSONArray().put(new JSONObject().put("key", "at").put("type", "date").put("value", "soon"));
        assertThrows(ParseException.class, () -> AttributeJson.fromJSONArray(badAttribute));
    }
}
