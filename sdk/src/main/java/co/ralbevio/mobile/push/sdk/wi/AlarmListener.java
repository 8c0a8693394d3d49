/*
 * Contract for one alarm task: how long an unforced schedule waits, how the task sets its alarm
 * with the given PendingIntent, and what runs when the alarm fires with the extras stored for it.
 */
package co.ralbevio.mobile.push.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import java.util.Map;

/**
 * A task that the alarm scheduler runs. Listeners are known by their class name.
 */
public interface AlarmListener {
    /**
     * Milliseconds an unforced schedule waits after the last run.
     */
    long getMaxAge(Context context);

    void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean sceduleNow);

    void onTrigger(Context context, Map<String, String> alarmExtra);
}
