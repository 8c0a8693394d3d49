package co.ralbevio.mobile.push.sdk.plugin.inbox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.wi.WakefulAlarmListener;

import java.util.Map;

/**
 * Updates the inbox when its alarm triggers.
 */
public class InboxUpdateService extends WakefulAlarmListener {

    public InboxUpdateService() {
        super(InboxUpdateService.class.getName());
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
