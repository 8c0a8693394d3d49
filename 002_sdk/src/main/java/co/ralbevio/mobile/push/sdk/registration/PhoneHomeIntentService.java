package co.ralbevio.mobile.push.sdk.registration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.wi.WakefulAlarmListener;

import java.util.Map;

/**
 * Runs the phone home when its alarm triggers.
 */
public class PhoneHomeIntentService extends WakefulAlarmListener {

    public PhoneHomeIntentService() {
        super(PhoneHomeIntentService.class.getName());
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
