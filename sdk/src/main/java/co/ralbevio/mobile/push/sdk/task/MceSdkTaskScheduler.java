/*
 * Thin layer over MceJobManager for SessionTrackingTask. It chooses between an immediate one-time
 * job and one delayed by the stored session tracking interval, and it cancels by the task's class
 * rather than by instance.
 */
package co.ralbevio.mobile.push.sdk.task;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.job.MceJobManager;
import co.ralbevio.mobile.push.sdk.session.SessionTrackingTask;
import co.ralbevio.mobile.push.sdk.util.Logger;

/**
 * Starts and cancels the SDK's tasks. They run as one-time jobs, so a task has at most one queued
 * run, which outlives the process.
 */
public class MceSdkTaskScheduler {
    private static final String TAG = "MceSdkTaskScheduler";

    /**
     * The first run is at once, or else after the session tracking interval. A task already queued
     * is kept as it is.
     */
    public static void startOneTimeTask(Context context, SessionTrackingTask task, Object parameters, boolean executeImmediately) {
        Logger.d(TAG, "Starting task " + task.getClass().getName() + ", now: " + executeImmediately, "Task");
        if (executeImmediately) {
            MceJobManager.scheduleOneTimeJob(context, task, parameters);
        } else {
            // The first delay is the session tracking interval, not the time left until the
            // timeout; later runs take their delay from the task's own report.
            MceJobManager.scheduleOneTimeJobForLater(context, task, parameters, SdkPreferences.getSessionTrackingInterval(context));
        }
    }

    /**
     * A run already handed to the system finds no entry and is dropped as dangling.
     */
    public static void cancelQueuedTask(Context context, SessionTrackingTask task) {
        Logger.d(TAG, "Cancelling task " + task.getClass().getName(), "Task");
        MceJobManager.cancel(context, task.getClass());
    }
}
