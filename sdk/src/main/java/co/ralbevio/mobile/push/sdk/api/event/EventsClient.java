/*
 * Sends a single event to the server right away and passes the outcome, with the event, to the
 * callback.
 */
package co.ralbevio.mobile.push.sdk.api.event;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.OperationCallback;

/**
 * Sends events to the server at once; the callback gets the outcome.
 */
public interface EventsClient {
    void sendEvent(Context context, Event event, OperationCallback<Event> callback);
}
