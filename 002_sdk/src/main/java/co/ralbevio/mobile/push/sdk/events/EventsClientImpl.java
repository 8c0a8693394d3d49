package co.ralbevio.mobile.push.sdk.events;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.OperationCallback;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.event.EventsClient;

import java.util.concurrent.Executor;

/**
 * Sends events to the server at once and reports the outcome to the caller's callback.
 */
public class EventsClientImpl implements EventsClient {

    public EventsClientImpl(Executor callbackExecutor) {
    }

    public EventsClientImpl(boolean callbackExecutedSynchronously) {
    }

    @Override
    public void sendEvent(Context context, Event event, OperationCallback<Event> callback) {
        throw new UnsupportedOperationException("pending");
    }

    static void sendCallback(String requestId) {
        throw new UnsupportedOperationException("pending");
    }
}
