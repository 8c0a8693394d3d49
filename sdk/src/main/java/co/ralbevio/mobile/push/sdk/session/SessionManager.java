/*
 * Decides from three stored times whether the current session has timed out, and performs the
 * start and end transitions. getSessionState only reads. startSession and endSession write the
 * times first, then queue an application event and broadcast a feedback carrying the event time in
 * milliseconds. endSession needs a state whose start and end are both set, as getSessionState
 * returns once the timeout has passed.
 */
package co.ralbevio.mobile.push.sdk.session;

import android.content.Context;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.api.Constants;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.api.event.ApplicationEvent;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.util.Iso8601;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.Collections;
import java.util.Date;

/**
 * Starts and ends the app's usage sessions. The session start, the last resume and the last pause
 * are kept in SdkPreferences; each start and end is queued as an application event and broadcast.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";

    private static final String EVENT_TIME = "co.ralbevio.mobile.push.sdk.EVENT_TIME";
    private static final String SESSION_LENGTH = "co.ralbevio.mobile.push.sdk.SESSION_LENGTH";

    /**
     * A session has ended once the app has stayed paused for more than the session duration. Like
     * the crash case in MceSdk, it ends one duration after the last time the app was seen.
     */
    public static SessionState getSessionState(Context context) {
        Date start = SdkPreferences.getSessionStarTime(context);
        Date lastPause = SdkPreferences.getLastPauseTime(context);
        long duration = SdkPreferences.getSessionDuration(context);
        Date end = null;
        // Worked case: duration 30 minutes, last pause 10:00. At 10:20 the gap is 20 minutes and
        // there is no end; at 10:31 it is 31 minutes and the end is set. A missing start or pause,
        // such as right after startSession clears the pause, never yields an end.
        if (start != null && lastPause != null && System.currentTimeMillis() - lastPause.getTime() > duration) {
            // The end is the pause time plus the duration, 10:30 in the case above, not the moment
            // the timeout was noticed.
            end = new Date(lastPause.getTime() + duration);
        }
        return new SessionState(start, end);
    }

    /**
     * The new session starts in the foreground: its start is the last resume and no pause is set.
     */
    public static void startSession(Context context, Date start) {
        Logger.d(TAG, "Session started at " + Iso8601.toPrintableString(start), "SdLfck", "SdAct");
        SdkPreferences.setSessionStarTime(context, start);
        SdkPreferences.setLastResumeTime(context, start);
        // Clearing the pause keeps getSessionState from ending this session until a new pause is
        // stored.
        SdkPreferences.setLastPauseTime(context, null);

        MceSdk.getQueuedEventsClient().sendEvent(context, new ApplicationEvent("sessionStarted", start, null));
        Bundle extras = new Bundle();
        extras.putLong(EVENT_TIME, start.getTime());
        MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SESSION_START, extras, null);
    }

    /**
     * Closes the given session at its own end date; its length goes out in whole minutes. A
     * new session is started only when newSessionStart is given.
     */
    public static void endSession(Context context, SessionState sessionState, Date newSessionStart) {
        Date end = sessionState.getSessionEndDate();
        // Integer division truncates: 10:00 to 10:30 gives 30, 89 seconds gives 1 and 59 seconds
        // gives 0. Both dates must be non-null, or this throws NullPointerException.
        long sessionLengthInMinutes = (end.getTime() - sessionState.getSessionStartDate().getTime()) / (60 * 1000);
        Logger.d(TAG, "Session ended at " + Iso8601.toPrintableString(end) + " after " + sessionLengthInMinutes + " minutes", "SdLfck", "SdAct");
        // All three times are cleared before the event goes out, so a later getSessionState sees
        // no session until startSession writes a new one.
        SdkPreferences.setSessionStarTime(context, null);
        SdkPreferences.setLastResumeTime(context, null);
        SdkPreferences.setLastPauseTime(context, null);

        MceSdk.getQueuedEventsClient().sendEvent(context, new ApplicationEvent("sessionEnded", end,
                Collections.<Attribute>singletonList(new StringAttribute("sessionLength", String.valueOf(sessionLengthInMinutes)))));
        Bundle extras = new Bundle();
        extras.putLong(EVENT_TIME, end.getTime());
        extras.putLong(SESSION_LENGTH, sessionLengthInMinutes);
        MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SESSION_END, extras, null);

        // Starting here puts the new session's start event after this end event.
        if (newSessionStart != null) {
            startSession(context, newSessionStart);
        }
    }

    /**
     * Pair returned by getSessionState; a null end means the session is still open.
     */
    public static class SessionState {
        private final Date sessionStartDate;
        private final Date sessionEndDate;

        public SessionState(Date sessionStartDate, Date sessionEndDate) {
            this.sessionStartDate = sessionStartDate;
            this.sessionEndDate = sessionEndDate;
        }

        public Date getSessionStartDate() {
            return sessionStartDate;
        }

        public Date getSessionEndDate() {
            return sessionEndDate;
        }
    }
}
