/*
 * onTrigger takes a partial wake lock, hands onWakefulTrigger to one static single-thread executor
 * and releases the lock when that work ends, so triggers of every subclass run one after another
 * in order. scheduleAlarms sets a single wakeup alarm on elapsed time. getApplicationContext falls
 * back to the last trigger's context for instances the system never attached.
 */
package co.ralbevio.mobile.push.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An alarm listener declared as a service. Its work runs off the main thread, one trigger at a
 * time across all listeners, while a wake lock keeps the device awake.
 */
public abstract class WakefulAlarmListener extends Service implements AlarmListener {
    private static final String TAG = "WakefulAlarmListener";
    /**
     * Ten minutes; the lock drops by itself if the work runs longer or never ends.
     */
    private static final long WAKE_LOCK_TIMEOUT = 10 * 60 * 1000;
    /**
     * Shared by all subclasses, so a slow trigger delays every other listener's work.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final String name;
    /**
     * Registry instances are never attached to a context, so they use the one they were
     * triggered with.
     */
    private volatile Context triggerContext;

    public WakefulAlarmListener(String name) {
        this.name = name;
    }

    public abstract void onWakefulTrigger(Context context, Map<String, String> alarmExtra);

    @Override
    public void onTrigger(Context context, final Map<String, String> alarmExtra) {
        // The application context is kept instead of the caller's, so queued work does not hold on
        // to a short-lived context.
        final Context applicationContext = context.getApplicationContext();
        triggerContext = applicationContext;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mce:" + name);
        wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onWakefulTrigger(applicationContext, alarmExtra);
                } catch (Throwable t) {
                    Logger.e(TAG, "Failed to run " + name, t);
                } finally {
                    // Releasing a lock that the timeout already dropped would throw, hence the
                    // isHeld check.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        });
    }

    /**
     * One alarm, at once or after getMaxAge. Elapsed time, so clock changes do not move it.
     */
    @Override
    public void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean sceduleNow) {
        // With sceduleNow the alarm is due at once; otherwise a max age of 3600000 ms, for
        // example, fires one hour of elapsed time later.
        long interval = sceduleNow ? 0 : getMaxAge(context);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pendingIntent);
    }

    @Override
    public Context getApplicationContext() {
        // getBaseContext is null until the system attaches the service, and
        // super.getApplicationContext cannot work without a base.
        return getBaseContext() != null ? super.getApplicationContext() : triggerContext;
    }

    public Class getJobClass(Context context) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
