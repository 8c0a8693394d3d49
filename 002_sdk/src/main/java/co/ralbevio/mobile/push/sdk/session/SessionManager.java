package co.ralbevio.mobile.push.sdk.session;

import android.content.Context;

import java.util.Date;

/**
 * Starts and ends the app's usage sessions.
 */
public class SessionManager {

    public static SessionState getSessionState(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    public static void startSession(Context context, Date start) {
        throw new UnsupportedOperationException("pending");
    }

    public static void endSession(Context context, SessionState sessionState, Date newSessionStart) {
        throw new UnsupportedOperationException("pending");
    }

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
