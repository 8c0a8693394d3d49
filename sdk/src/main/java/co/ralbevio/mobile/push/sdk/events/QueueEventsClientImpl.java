/*
 * Implements QueueEventsClient by passing each event to EventsManager.addEvent with the flag
 * false, so the call only stores it and leaves sending for later.
 */
package co.ralbevio.mobile.push.sdk.events;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.event.QueueEventsClient;

/**
 * Stores events; the events alarm sends them later.
 */
public class QueueEventsClientImpl implements QueueEventsClient {

    @Override
    public void sendEvent(Context context, Event event) {
        EventsManager.addEvent(context, event, false);
    }
}
