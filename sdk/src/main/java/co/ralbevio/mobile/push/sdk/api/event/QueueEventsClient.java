/*
 * Adds an event to a queue for later posting, with no callback.
 */
package co.ralbevio.mobile.push.sdk.api.event;

import android.content.Context;

/**
 * Queues events for later posting.
 */
public interface QueueEventsClient {
    void sendEvent(Context context, Event event);
}
