/*
 * Alarm listener that, on each trigger, ends a session whose timeout has passed, using the same
 * check as the job. The time left that the check returns is not used here; when this listener runs
 * again depends on the alarm, whose max age is the session tracking interval.
 */
package co.ralbevio.mobile.push.sdk.session;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.wi.WakefulAlarmListener;

import java.util.Map;

/**
 * Session tracking in the background; declaring it in the manifest turns that tracking on. As an
 * alarm listener it ends a session that timed out, like SessionTrackingTask.
 */
public class SessionTrackingIntentService extends WakefulAlarmListener {

    public SessionTrackingIntentService() {
        super(SessionTrackingIntentService.class.getName());
    }

    @Override
    public void onWakefulTrigger(Context context, Map<String, String> alarmExtra) {
        SessionTrackingTask.endTimedOutSession(context);
    }

    @Override
    public long getMaxAge(Context context) {
        return SdkPreferences.getSessionTrackingInterval(context);
    }
}
