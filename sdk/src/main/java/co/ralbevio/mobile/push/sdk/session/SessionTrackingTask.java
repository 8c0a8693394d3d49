/*
 * Shares one timeout check between the job path and the alarm listener: endTimedOutSession either
 * ends a timed-out session or computes how long until it would time out. startJob turns that
 * number into the job outcome. It reports success when nothing is left to watch, and otherwise a
 * failure with the remaining delay, so the job manager reruns it at the timeout.
 */
package co.ralbevio.mobile.push.sdk.session;

import android.app.job.JobParameters;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.job.MceJobService;
import co.ralbevio.mobile.push.sdk.job.MceSdkOneTimeJob;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.Date;

/**
 * Watches the session timeout while the app is in the background. It runs as a one-time job: a
 * run before the timeout asks to run again when the session times out, and a later run ends the
 * session. The job service creates it by reflection, so the constructor stays public.
 */
public class SessionTrackingTask implements MceSdkOneTimeJob {
    private static final String TAG = "SessionTrackingTask";
    /**
     * Single shared instance handed out by getInstance; the task keeps no state of its own between
     * runs.
     */
    private static final SessionTrackingTask INSTANCE = new SessionTrackingTask();

    public static SessionTrackingTask getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isThreaded() {
        return false;
    }

    @Override
    public boolean startJob(Context context, MceJobService service, Object parameters, JobParameters jobParameters, String jobID) {
        long timeLeft = endTimedOutSession(context);
        // A failure with a delay runs the task again after it; a success clears its entry. The run
        // ends by returning false, so the report owes the system no jobFinished.
        service.reportJobFinished(jobParameters, parameters, this, jobID, timeLeft < 0, timeLeft, false);
        return false;
    }

    @Override
    public void endJob(MceJobService service, Object parameters) {
    }

    @Override
    public long[] getBackoffPlan(Context context) {
        return null;
    }

    /**
     * Ends the session if it timed out. Returns the ms left until the paused session times out, or
     * -1 when there is nothing left to watch.
     */
    static long endTimedOutSession(Context context) {
        SessionManager.SessionState sessionState = SessionManager.getSessionState(context);
        if (sessionState.getSessionEndDate() != null) {
            Logger.d(TAG, "Ending the session that timed out in the background", "Task");
            SessionManager.endSession(context, sessionState, null);
            return -1;
        }
        Date lastPause = SdkPreferences.getLastPauseTime(context);
        if (sessionState.getSessionStartDate() != null && lastPause != null) {
            // The session times out only once more than the duration has passed.
            return Math.max(0, lastPause.getTime() + SdkPreferences.getSessionDuration(context) + 1 - System.currentTimeMillis());
        }
        return -1;
    }
}
