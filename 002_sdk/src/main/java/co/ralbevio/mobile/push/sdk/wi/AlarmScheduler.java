package co.ralbevio.mobile.push.sdk.wi;

import android.content.Context;

import java.util.Map;

/**
 * The scheduler the SDK uses; it persists the scheduled listeners and their extras.
 */
public class AlarmScheduler extends AbstractAlarmScheduler {
    private static final String TAG = "AlarmScheduler";

    public AlarmScheduler(Context context) {
        super(context, TAG);
    }

    public static void clear(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void persistListener(String listenerName, Map<String, String> alarmExtra) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected Map<String, Map<String, String>> getListners() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void removeListener(String listenerName) {
        throw new UnsupportedOperationException("pending");
    }
}
