package co.ralbevio.mobile.push.sdk.alarm;

import android.content.Context;

/**
 * Helpers over the SDK's alarms.
 */
public class AlarmHelper {

    /**
     * Cancels every alarm the SDK scheduled. It runs before stored data is cleared.
     */
    public static void disableSdkAlarms(Context context) {
        throw new UnsupportedOperationException("pending");
    }
}
