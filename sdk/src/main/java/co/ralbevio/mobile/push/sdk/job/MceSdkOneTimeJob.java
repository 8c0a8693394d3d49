package co.ralbevio.mobile.push.sdk.job;

import android.content.Context;

/**
 * A job run once, retried after a failure along its backoff plan.
 */
public interface MceSdkOneTimeJob extends MceSdkJob {
    /**
     * Delays in minutes between retries; null means none.
     */
    long[] getBackoffPlan(Context context);
}
