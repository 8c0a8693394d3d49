package co.ralbevio.mobile.push.sdk.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.wi.WakefulAlarmListener;

import java.util.Map;

/**
 * Syncs the current reference area when its alarm triggers.
 */
public class LocationSyncAlarmListener extends WakefulAlarmListener {

    public LocationSyncAlarmListener() {
        super(LocationSyncAlarmListener.class.getName());
    }

    @Override
    public void onWakefulTrigger(Context context, Map<String, String> alarmExtra) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public long getMaxAge(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean sceduleNow) {
        throw new UnsupportedOperationException("pending");
    }
}
