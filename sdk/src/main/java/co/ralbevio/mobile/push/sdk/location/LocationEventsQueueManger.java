/*
 * Names the queue "locationEvents"; sendLocationEvent and the alarm listener each build one, so
 * they work on the same name.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.queue.QueueManger;

/**
 * The location events queue.
 */
public class LocationEventsQueueManger extends QueueManger {

    public LocationEventsQueueManger(Context context) {
        super(context, "locationEvents");
    }
}
