package co.ralbevio.mobile.push.sdk.events;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.event.Event;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The stored events waiting to be sent.
 */
class EventsDataAccess {

    EventsDataAccess(Context context) throws IOException {
        throw new UnsupportedOperationException("pending");
    }

    ArrayList<DbEvent> getAllEvents() {
        throw new UnsupportedOperationException("pending");
    }

    void removeAllEvents() {
        throw new UnsupportedOperationException("pending");
    }

    void addEvent(Event event) {
        throw new UnsupportedOperationException("pending");
    }

    static DbEvent toDbEvent(Event event) {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * A stored event; the request id names a waiting callback and is null for plain stored events.
     */
    static class DbEvent {

        String getRequestId() {
            throw new UnsupportedOperationException("pending");
        }
    }
}
