package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.alarm.BackOff;
import co.ralbevio.mobile.push.sdk.queue.QueueManger;
import co.ralbevio.mobile.push.sdk.wi.QueueAlarmListener;

import java.util.Map;

/**
 * Sends the queued location events, one at a time.
 */
public class LocationEventsIntentService extends QueueAlarmListener {

    public LocationEventsIntentService() {
        super(LocationEventsIntentService.class.getName());
    }

    public static void sendLocationEvent(Context context, String locationType, String locationId, String eventType) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public QueuedOperationResult onQueueTrigger(Context context, Map<String, String> alarmExtra) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected BackOff getBackoff(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public QueueManger getQueueManger(Context context) {
        return new LocationEventsQueueManger(context);
    }
}
