/*
 * Converts events to and from JSON objects and arrays, handing attributes to AttributeJson and
 * timestamps to Iso8601. The events store writes single events with toJSON and reads them back
 * with fromJSON. The array forms cover lists of events.
 */
package co.ralbevio.mobile.push.sdk.events;

import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.attributes.AttributeJson;
import co.ralbevio.mobile.push.sdk.util.Iso8601;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events as the server, the store and the send-events broadcast carry them: type, name, ISO 8601
 * timestamp, attributes, attribution and mailing id.
 */
public class EventJson {

    static JSONArray toJSONArrayFromDbEvents(ArrayList<EventsDataAccess.DbEvent> events) throws JSONException {
        JSONArray eventsJSON = new JSONArray();
        for (EventsDataAccess.DbEvent event : events) {
            // Only the event is written; the stored request id stays out of the JSON.
            eventsJSON.put(toJSON(event.getEvent()));
        }
        return eventsJSON;
    }

    public static List<Event> fromJSONArray(JSONArray eventsJSON) throws JSONException, ParseException {
        List<Event> events = new ArrayList<Event>(eventsJSON.length());
        for (int i = 0; i < eventsJSON.length(); i++) {
            // One bad element throws for the whole array. This differs from the events store,
            // which skips bad rows one at a time.
            events.add(fromJSON(eventsJSON.getJSONObject(i)));
        }
        return events;
    }

    static JSONObject toJSON(Event event) throws JSONException {
        JSONObject eventJSON = new JSONObject();
        eventJSON.put("type", event.getType());
        eventJSON.put("name", event.getName());
        eventJSON.put("timestamp", Iso8601.toString(event.getTimestamp()));
        if (event.getAttributes() != null) {
            eventJSON.put("attributes", AttributeJson.toJSONArray(event.getAttributes()));
        }
        // putOpt skips null values, so a missing attribution or mailing id leaves no key.
        // Attributes are likewise left out when null.
        eventJSON.putOpt("attribution", event.getAttribution());
        eventJSON.putOpt("mailingId", event.getMailingId());
        return eventJSON;
    }

    static Event fromJSON(JSONObject eventJSON) throws JSONException, ParseException {
        // Type, name and timestamp are required. The optional parts come back null when missing,
        // so an event without attribution survives the round trip unchanged.
        JSONArray attributes = eventJSON.optJSONArray("attributes");
        return new Event(eventJSON.getString("type"), eventJSON.getString("name"),
                Iso8601.toDate(eventJSON.getString("timestamp")),
                attributes == null ? null : AttributeJson.fromJSONArray(attributes),
                eventJSON.optString("attribution", null), eventJSON.optString("mailingId", null));
    }
}
