/*
 * On each alarm trigger, logs and sends the inbox count update feedback broadcast through
 * MessagingManager. It reads no settings and holds no state.
 */
package co.ralbevio.mobile.push.sdk.plugin.inbox;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.Constants;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.wi.WakefulAlarmListener;

import java.util.Map;

/**
 * Updates the inbox when its alarm triggers. The SDK keeps no inbox of its own: the update is the
 * inbox count broadcast, on which the app's handler refreshes its inbox.
 */
public class InboxUpdateService extends WakefulAlarmListener {
    private static final String TAG = "InboxUpdateService";

    public InboxUpdateService() {
        super(InboxUpdateService.class.getName());
    }

    @Override
    public void onWakefulTrigger(Context context, Map<String, String> alarmExtra) {
        Logger.d(TAG, "Inbox update triggered", "Inbox");
        // Sent on every trigger, including repeated ones, so receivers see one broadcast per
        // firing.
        MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.INBOX_COUNT_UPDATE, null, null);
    }

    /**
     * No inbox interval is configured, so an unforced schedule is never held back.
     */
    @Override
    public long getMaxAge(Context context) {
        return 0;
    }
}
