package co.ralbevio.mobile.push.sdk.events;

import co.ralbevio.mobile.push.sdk.api.event.Event;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Events as the server and the send-events broadcast carry them.
 */
public class EventJson {

    static JSONArray toJSONArrayFromDbEvents(ArrayList<EventsDataAccess.DbEvent> events) throws JSONException, ParseException {
        throw new UnsupportedOperationException("pending");
    }

    public static List<Event> fromJSONArray(JSONArray eventsJSON) throws JSONException, ParseException {
        throw new UnsupportedOperationException("pending");
    }
}
