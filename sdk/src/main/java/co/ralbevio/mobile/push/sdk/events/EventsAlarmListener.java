/*
 * Flushes the stored events on a repeating alarm whose period is the events interval from
 * SdkPreferences.
 */
package co.ralbevio.mobile.push.sdk.events;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.wi.WakefulAlarmListener;

import java.util.Map;

/**
 * Sends the stored events each events interval, from when the SDK registers.
 */
public class EventsAlarmListener extends WakefulAlarmListener {
    private static final String TAG = "EventsAlarmListener";

    public EventsAlarmListener() {
        super(EventsAlarmListener.class.getName());
    }

    @Override
    public void onWakefulTrigger(Context context, Map<String, String> alarmExtra) {
        // Takes the same EventsManager class lock as EventsClientImpl, so an alarm flush and a
        // client send never run sendAllEvents at the same time.
        synchronized (EventsManager.class) {
            Logger.d(TAG, "Events alarm: " + EventsManager.sendAllEvents(context), "Evt");
        }
    }

    @Override
    public long getMaxAge(Context context) {
        return SdkPreferences.getEventsInterval(context);
    }

    @Override
    public void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean sceduleNow) {
        long interval = SdkPreferences.getEventsInterval(context);
        // An inexact repeating wakeup alarm on elapsed time. It first fires now or one interval
        // ahead, then every interval in milliseconds; for example, 900000 repeats about every 15
        // minutes.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (sceduleNow ? 0 : interval), interval, pendingIntent);
    }
}
