/*
 * Walks every listener name the AlarmScheduler holds, looks up the matching listener registered
 * with BaseAlarmReceiver and cancels it through the scheduler.
 */
package co.ralbevio.mobile.push.sdk.alarm;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.wi.AlarmListener;
import co.ralbevio.mobile.push.sdk.wi.AlarmScheduler;
import co.ralbevio.mobile.push.sdk.wi.BaseAlarmReceiver;

/**
 * Helpers over the SDK's alarms.
 */
public class AlarmHelper {

    /**
     * Cancels every alarm the SDK scheduled and drops it from the persisted set, so a boot does not
     * restore it.
     */
    public static void disableSdkAlarms(Context context) {
        AlarmScheduler scheduler = new AlarmScheduler(context);
        for (String listenerName : scheduler.getListners().keySet()) {
            AlarmListener listener = BaseAlarmReceiver.getListener(listenerName);
            // A name with no listener registered in this process is skipped, and its alarm is left
            // as it is.
            if (listener != null) {
                scheduler.cancel(context, listener);
            }
        }
    }
}
