package co.ralbevio.mobile.push.sdk.task;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.session.SessionTrackingTask;

/**
 * Starts and cancels the SDK's tasks.
 */
public class MceSdkTaskScheduler {

    public static void startOneTimeTask(Context context, SessionTrackingTask task, Object parameters, boolean executeImmediately) {
        throw new UnsupportedOperationException("pending");
    }

    public static void cancelQueuedTask(Context context, SessionTrackingTask task) {
        throw new UnsupportedOperationException("pending");
    }
}
