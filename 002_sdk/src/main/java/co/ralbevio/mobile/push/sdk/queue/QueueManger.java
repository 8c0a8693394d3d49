package co.ralbevio.mobile.push.sdk.queue;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.wi.QueueAlarmListener;

import java.util.Map;

/**
 * A persistent queue of tasks that run one at a time, in order, through the alarm path.
 */
public abstract class QueueManger {

    public void add(QueueAlarmListener listener, Map<String, String> extras) {
        throw new UnsupportedOperationException("pending");
    }

    public void success() {
        throw new UnsupportedOperationException("pending");
    }

    public void failed() {
        throw new UnsupportedOperationException("pending");
    }

    public void clearQueue() {
        throw new UnsupportedOperationException("pending");
    }

    public static void setLastClearTime(Context context, long time) {
        throw new UnsupportedOperationException("pending");
    }
}
