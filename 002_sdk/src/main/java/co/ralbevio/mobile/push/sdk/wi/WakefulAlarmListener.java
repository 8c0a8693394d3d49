package co.ralbevio.mobile.push.sdk.wi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

/**
 * An alarm listener declared as a service, whose work runs off the main thread while the device is
 * kept awake.
 */
public abstract class WakefulAlarmListener extends Service implements AlarmListener {
    private final String name;

    public WakefulAlarmListener(String name) {
        this.name = name;
    }

    public abstract void onWakefulTrigger(Context context, Map<String, String> alarmExtra);

    @Override
    public void onTrigger(Context context, Map<String, String> alarmExtra) {
        throw new UnsupportedOperationException("pending");
    }

    public Class getJobClass(Context context) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
