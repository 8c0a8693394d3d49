package co.ralbevio.mobile.push.sdk.job;

import android.content.Context;

/**
 * A job run again after its interval.
 */
public interface MceSdkRepeatingJob extends MceSdkJob {
    /**
     * Milliseconds between runs; 0 or less means it is not run again.
     */
    long getRepeatingInterval(Context context);
}
