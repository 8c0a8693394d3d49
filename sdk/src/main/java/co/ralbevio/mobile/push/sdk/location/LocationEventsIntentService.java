/*
 * Turns location happenings into queued tasks and sends them as events when the queue alarm fires.
 * sendLocationEvent stores the type, id, event name and time as string extras in the
 * locationEvents queue. onQueueTrigger rebuilds an Event from those extras, sends it through
 * EventsManager, and hands the success flag and HTTP response back to the queue. Alarms use
 * elapsed real time with wakeup, and retries follow the backoff declared here.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import co.ralbevio.mobile.push.sdk.alarm.BackOff;
import co.ralbevio.mobile.push.sdk.api.OperationResult;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.events.EventsManager;
import co.ralbevio.mobile.push.sdk.queue.QueueManger;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.wi.QueueAlarmListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the queued location events, one at a time. Each goes to the server as an event of type
 * "location" named after what happened (enter, exit, dwell), with the location's id and type as
 * attributes.
 */
public class LocationEventsIntentService extends QueueAlarmListener {
    private static final String TAG = "LocationEventsIntentService";
    /**
     * Extra keys; onQueueTrigger reads back exactly these four.
     */
    private static final String LOCATION_TYPE = "locationType";
    private static final String LOCATION_ID = "locationId";
    private static final String EVENT_TYPE = "eventType";
    private static final String TIMESTAMP = "timestamp";

    public LocationEventsIntentService() {
        super(LocationEventsIntentService.class.getName());
    }

    /**
     * Only queues the event; the time is taken now, so a late send still reports when it happened.
     */
    public static void sendLocationEvent(Context context, String locationType, String locationId, String eventType) {
        Map<String, String> extras = new HashMap<>();
        extras.put(LOCATION_TYPE, locationType);
        extras.put(LOCATION_ID, locationId);
        extras.put(EVENT_TYPE, eventType);
        // Stored as a decimal string of epoch millis, which onQueueTrigger turns back into a long
        // with Long.parseLong.
        extras.put(TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        Logger.d(TAG, "Queueing location event " + extras, "Loc", "Evt");
        // The task goes to the same named queue that getQueueManger returns, so the alarm finds it
        // there.
        new LocationEventsQueueManger(context).add(new LocationEventsIntentService(), extras);
    }

    @Override
    public void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean sceduleNow) {
        // With sceduleNow the alarm fires at once; otherwise the delay from getSchedulingInterval
        // is added. Elapsed realtime keeps counting in deep sleep and ignores wall-clock changes,
        // and the WAKEUP type wakes the device when the alarm fires.
        long interval = sceduleNow ? 0 : getSchedulingInterval(context);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pendingIntent);
    }

    /**
     * A task without extras has nothing to send and is dropped.
     */
    @Override
    public QueuedOperationResult onQueueTrigger(Context context, Map<String, String> alarmExtra) {
        if (alarmExtra == null) {
            return new QueuedOperationResult(true);
        }
        // The event's name is the stored eventType and its time is the queued one, not the send
        // time; the two ids go in as string attributes.
        Event event = new Event("location", alarmExtra.get(EVENT_TYPE), new Date(Long.parseLong(alarmExtra.get(TIMESTAMP))),
                Arrays.<Attribute>asList(new StringAttribute(LOCATION_ID, alarmExtra.get(LOCATION_ID)),
                        new StringAttribute(LOCATION_TYPE, alarmExtra.get(LOCATION_TYPE))), null, null);
        try {
            // A single-event list is sent. Any exception from the send is turned into a failed
            // result instead of leaving the method.
            OperationResult result = EventsManager.sendEvents(context, Collections.singletonList(event));
            // Success and the HTTP response go back together.
            return new QueuedOperationResult(result.isSuccess(), result.getHttpResponse());
        } catch (Exception e) {
            Logger.e(TAG, "Failed to send location event " + event, e, "Loc", "Evt");
            return new QueuedOperationResult(false);
        }
    }

    private class LocationEventsBackOff extends BackOff {

        LocationEventsBackOff(Context context) {
            super(context);
        }

        @Override
        public long[] getBackOffTimeInMin() {
            // Eight steps that never shrink, so each retry waits at least as long as the one
            // before.
            return new long[]{1L, 1L, 2, 5, 10, 20, 30, 60};
        }

        @Override
        public String getClassName() {
            return "LocationEventsBackOff";
        }
    }

    @Override
    protected BackOff getBackoff(Context context) {
        return new LocationEventsBackOff(context);
    }

    @Override
    public QueueManger getQueueManger(Context context) {
        // The same named queue that sendLocationEvent writes to.
        return new LocationEventsQueueManger(context);
    }
}
