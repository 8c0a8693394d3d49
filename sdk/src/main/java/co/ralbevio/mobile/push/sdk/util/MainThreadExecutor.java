/*
 * Posts each command to the main looper's queue, so execute returns at once and the command runs
 * later on the main thread.
 */
package co.ralbevio.mobile.push.sdk.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each command on the main thread.
 */
public class MainThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
