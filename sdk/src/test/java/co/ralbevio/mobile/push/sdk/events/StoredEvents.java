/*
 * Reads every event stored in the SDK database in the order getAllEvents gives them, then deletes
 * them all, so each call returns only what was stored since the last one.
 */
package co.ralbevio.mobile.push.sdk.events;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.event.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: takes the stored events out of the SDK database, oldest first.
 */
public class StoredEvents {

    public static List<Event> take(Context context) throws Exception {
        EventsDataAccess store = new EventsDataAccess(context);
        List<Event> events = new ArrayList<Event>();
        for (EventsDataAccess.DbEvent dbEvent : store.getAllEvents()) {
            events.add(dbEvent.getEvent());
        }
        // Emptying the store after reading is why repeated calls can be summed to wait for events.
        store.removeAllEvents();
        return events;
    }
}
