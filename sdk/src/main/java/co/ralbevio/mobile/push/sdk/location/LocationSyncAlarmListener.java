/*
 * Keeps the stored reference area synced with the server on a repeating alarm. scheduleAlarms sets
 * an inexact repeating alarm whose period is the sync interval from getMaxAge. Each firing lands
 * in onWakefulTrigger, which checks the location settings and the stored area before handing the
 * area to LocationManager.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.wi.AlarmScheduler;
import co.ralbevio.mobile.push.sdk.wi.WakefulAlarmListener;

import java.util.Map;

/**
 * Syncs the current reference area when its alarm triggers, once every sync interval.
 */
public class LocationSyncAlarmListener extends WakefulAlarmListener {
    private static final String TAG = "LocationSyncAlarmListener";

    public LocationSyncAlarmListener() {
        super(LocationSyncAlarmListener.class.getName());
    }

    /**
     * With locations off the alarm is dropped; with no area yet the next location update makes
     * and syncs one.
     */
    @Override
    public void onWakefulTrigger(Context context, Map<String, String> alarmExtra) {
        // Cancelling stops the repeating alarm, so no more triggers arrive until something
        // schedules it again.
        if (!LocationPreferences.isEnableLocations(context)) {
            new AlarmScheduler(context).cancel(context, this);
            return;
        }
        LocationPreferences.ReferenceArea refArea = LocationPreferences.getCurrentRefArea(context);
        // The alarm keeps repeating here, so a later trigger syncs once an area with a location is
        // stored.
        if (refArea == null || refArea.getLocation() == null) {
            Logger.d(TAG, "No reference area to sync", "Loc", "Geo");
            return;
        }
        // A failure is only logged, so the trigger ends normally and the next repeat tries again.
        try {
            LocationManager.syncCurrentReferenceArea(context, refArea, refArea.getRealLocation());
        } catch (Exception e) {
            Logger.e(TAG, "Failed to sync the reference area", e, "Loc", "Geo");
        }
    }

    /**
     * Milliseconds, since scheduleAlarms adds it to elapsedRealtime.
     */
    @Override
    public long getMaxAge(Context context) {
        return LocationPreferences.getSyncInterval(context);
    }

    @Override
    public void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean sceduleNow) {
        long interval = getMaxAge(context);
        // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device; inexact
        // timing lets the system batch firings. With sceduleNow false and an interval of 3600000,
        // the first firing is about an hour from now and then about hourly; with true, the first
        // firing is due at once.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (sceduleNow ? 0 : interval), interval, pendingIntent);
    }
}
