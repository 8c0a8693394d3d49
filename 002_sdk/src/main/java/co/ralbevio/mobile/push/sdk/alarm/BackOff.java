package co.ralbevio.mobile.push.sdk.alarm;

import android.content.Context;

/**
 * Steps through the delays a subclass gives, in minutes, keeping its place in storage under the
 * subclass's class name so every new instance sees it.
 */
public abstract class BackOff {
    private final Context context;

    public BackOff(Context context) {
        this.context = context;
    }

    public abstract long[] getBackOffTimeInMin();

    public abstract String getClassName();

    public void increaseBackoff() {
        throw new UnsupportedOperationException("pending");
    }

    public void resetBackOff() {
        throw new UnsupportedOperationException("pending");
    }

    public long getBackoffInMs() {
        throw new UnsupportedOperationException("pending");
    }

    public void setOverride(long millis) {
        throw new UnsupportedOperationException("pending");
    }
}
