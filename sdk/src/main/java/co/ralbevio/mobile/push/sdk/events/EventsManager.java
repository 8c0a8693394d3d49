/*
 * Stores, serializes and posts events to the events endpoint. addEvent writes an event to the
 * local store and can flush it through sendAllEvents, which reads every stored event, builds one
 * request body, posts it, and on acceptance removes the stored events and fires callbacks for
 * events carrying a request id. sendEvent and sendEvents post their events directly, never
 * touching the store, and let exceptions reach the caller. All three paths meet in the private
 * sendEvents, which posts nothing until registration has both a channel id and a user id.
 */
package co.ralbevio.mobile.push.sdk.events;

import android.content.Context;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.api.Constants;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.OperationResult;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationDetails;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.util.HttpHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsManager implements SdkTags {
    private static final String TAG = "EventsManager";
    /**
     * Body key for the events array. The broadcast step reads the array back with the literal
     * "events", so the two must stay equal.
     */
    private static final String EVENTS_KEY = "events";

    /**
     * Sends every stored event in one request. An empty store yields a success result without
     * contacting the server.
     */
    public static OperationResult sendAllEvents(Context context) {
        OperationResult result = null;
        try {
            Logger.d(TAG, "Trying to send all events", "Evt");
            EventsDataAccess eventsEntity = new EventsDataAccess(context);
            // A null list is handled like an empty one: no request is made and the method falls
            // through to the success result below.
            ArrayList<EventsDataAccess.DbEvent> eventsList = eventsEntity.getAllEvents();
            if (eventsList != null && eventsList.size() > 0) {
                Logger.d(TAG, "Found events: "+ eventsList.size(), "Evt");
                try {
                    JSONObject eventJson = createEventsJSONObject(eventsList);
                    try {
                        result = sendEvents(context, eventJson, true);
                        // The private sendEvents always assigns a result. When the device is
                        // unregistered or the server rejects the batch, the events stay stored for
                        // a later flush.
                        if (result.isSuccess()) {
                            // Remove the sent events from db on success; events stored meanwhile stay
                            eventsEntity.removeAllEvents();

                            for(EventsDataAccess.DbEvent event : eventsList) {
                                // Events added without a request id get no callback, though they
                                // are removed together with the rest.
                                if (event.getRequestId() != null) {
                                    // Send callback to user
                                    EventsClientImpl.sendCallback(event.getRequestId());
                                }
                            }
                        } else {
                            Logger.e(TAG, "Failed to send all events", "Evt");
                        }
                    } catch (IOException ex) {
                        Logger.e(TAG, "Error while trying to send all events", ex, "Evt");
                        Logger.event(Logger.LogEvent.MCE_SEND_EVENTS, "failed", "Evt");
                        // A network failure while posting, or an IOException from removeAllEvents,
                        // ends here; the caller sees a failure result rather than an exception.
                        result = new OperationResult(false, null, ex);
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "error in events Json", e, "Evt");
                    // A batch that cannot be serialized is never sent, and its events stay stored.
                    result = new OperationResult(false, null, e);
                } catch (ParseException e) {
                    Logger.e(TAG, "error in events parsing", e, "Evt");
                    result = new OperationResult(false, null, e);
                }

            } else {
                Logger.d(TAG, "No events to send.", "Evt");
            }
            // Reached with null when there was nothing to send.
            if (result == null) {
                result = new OperationResult(true, null, null);
            }
        } catch (IOException ioe) {
            // Only IOExceptions from opening the store or reading events reach this catch, because
            // exceptions thrown while sending are caught above.
            result = new OperationResult(false, null, ioe);
        }
        return result;
    }

    /**
     * Sent directly without storing. Exceptions reach the caller, and no send-events broadcast
     * follows.
     */
    public static OperationResult sendEvent(Context context, Event event) throws Exception {
        Logger.d(TAG, "Adding event: " + event.getType(), "Evt");
        ArrayList<EventsDataAccess.DbEvent> eventsList = new ArrayList<>();
        // Converting to the stored form lets direct sends share the same JSON builder as stored
        // batches.
        eventsList.add(EventsDataAccess.toDbEvent(event));

        JSONObject eventJson = createEventsJSONObject(eventsList);
        return sendEvents(context, eventJson, false);
    }

    /**
     * Unlike sendAllEvents, an empty list is not checked first and still goes through
     * serialization and the post.
     */
    public static OperationResult sendEvents(Context context, List<Event> events) throws Exception{
        Logger.d(TAG, "Sending events: " + events, "Evt");
        ArrayList<EventsDataAccess.DbEvent> eventsList = new ArrayList<>();
        for(Event event : events) {
            eventsList.add(EventsDataAccess.toDbEvent(event));
        }

        JSONObject eventJson = createEventsJSONObject(eventsList);
        return sendEvents(context, eventJson, false);
    }

    private static OperationResult sendEvents(Context context, JSONObject eventJson, boolean fromDb)
            throws IOException{
        OperationResult result = null;
        RegistrationDetails registrationDetails = MceSdk.getRegistrationClient()
                .getRegistrationDetails(context);

        // we should send only when device is registered
        if (registrationDetails.getChannelId() == null || registrationDetails.getUserId() == null) {
            // The result has a null response and a null exception, which separates this case from
            // a server rejection, where the response is attached.
            Logger.i(TAG, "Device not registered - not sending the following events json: " + eventJson.toString(),"Evt");
            result = new OperationResult(false, null , null);
        }
        else {

            Logger.i(TAG, "Sending the following events json: " + eventJson.toString(),"Evt");
            String url = EventsPreferences.URL.getEventsUrl(context);
            HttpHelper.Response res = HttpHelper.postJson(url, eventJson.toString());

            // A 202 or 204 code, or a "SUCCESS" message in any case, counts as accepted.
            if (res.getHttpResponseCode() == HttpURLConnection.HTTP_ACCEPTED || res.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT ||
                    res.getResponseMessage().equalsIgnoreCase("SUCCESS")) {
                Logger.i(TAG, "events sent successfully","Evt");
                // Only batches flushed from storage are broadcast. If the broadcast throws, the
                // result still reports the accepted send, so the events are not sent again.
                if (fromDb) {
                    try {
                        Bundle sendEventsBundle = new Bundle();
                        sendEventsBundle.putString("co.ralbevio.mobile.push.sdk.EVENTS", eventJson.getJSONArray("events").toString());
                        MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SEND_EVENTS, sendEventsBundle, null);
                    } catch (Exception e) {
                        Logger.e(TAG, "Failed to broadcast send events event", e, "Evt");
                        // The send is still reported as successful; the broadcast error is only
                        // carried along in the result.
                        result = new OperationResult(true, res, e);
                    }
                }
                if (result == null) {
                    result = new OperationResult(true, res, null);
                }
            } else {
                // Any other outcome, such as a 500 with a different message, gives a failure that
                // still carries the response for the caller to inspect.
                result = new OperationResult(false, res, null);
            }
        }
        return result;
    }

    /**
     * The event is always stored first. With flush set, it goes out together with all other stored
     * events.
     */
    public static OperationResult addEvent(Context context, Event event, boolean flush) {
        OperationResult result;
        try {
            Logger.d(TAG, "Adding "+event.getType()+" event with name = "+event.getName(), "Evt");
            EventsDataAccess eventsEntity = new EventsDataAccess(context);
            // If storing throws an IOException, nothing is flushed and the failure is returned.
            eventsEntity.addEvent(event);
            if (flush) {
                // The returned result describes the whole batch, so a failed send reports failure
                // even though this event was stored and will go out on a later flush.
                result = sendAllEvents(context);
            } else {
                result = new OperationResult(true, null, null);
            }
        } catch (IOException ioe) {
            result = new OperationResult(false, null, ioe);
        }

        return result;
    }

    /**
     * Builds the request body shape {"events": [...]} that the broadcast step reads back by the
     * same key.
     */
    private static JSONObject createEventsJSONObject(ArrayList<EventsDataAccess.DbEvent> eventsList) throws JSONException, ParseException {
        JSONObject resJSON = new JSONObject();
        // JSON or date parsing errors raised while converting events pass up to the caller
        // unchanged.
        JSONArray eventsJSON = EventJson.toJSONArrayFromDbEvents(eventsList);
        resJSON.put(EVENTS_KEY, eventsJSON);
        return resJSON;
    }
}
