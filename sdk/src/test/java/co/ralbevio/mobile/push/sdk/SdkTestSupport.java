/*
 * Test helpers that drive the SDK under Robolectric: await and settle repeatedly idle the main
 * looper, fire alarms whose time has come and sleep briefly, so alarm-driven work moves forward
 * inside the test. registration and feedback read results back from the server and from sent
 * broadcasts, and drain waits for the background executors so that no work spills into the next
 * test.
 */
package co.ralbevio.mobile.push.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.events.EventsClientImpl;
import co.ralbevio.mobile.push.sdk.wi.WakefulAlarmListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import pushserver.PushServer;

/**
 * Runs the SDK's background work in tests: due alarms are fired and the main looper idled until a
 * condition holds. The push server stand-in listens on the port that assets/MceConfig.json names.
 */
public class SdkTestSupport {
    public static final int SERVER_PORT = 47701;

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static PushServer startServer() throws Exception {
        return new PushServer(SERVER_PORT);
    }

    /**
     * The server's registration of this device under the test asset's app key, null until the SDK
     * has a channel id.
     */
    public static PushServer.Registration registration(PushServer server) {
        String channelId = MceSdk.getRegistrationClient().getRegistrationDetails(context()).getChannelId();
        // Registrations are looked up under the fixed app key "appKey1", keyed by the SDK's
        // channel id.
        return channelId == null ? null : server.getRegistrations("appKey1").get(channelId);
    }

    /**
     * Waits until the SDK has registered and reported its token to the server.
     */
    public static void awaitRegistration(PushServer server) throws Exception {
        // A registration without a pushToken does not count.
        await(() -> registration(server) != null && registration(server).get("pushToken") != null);
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds with 10 ms sleeps, so a condition gets roughly five seconds plus the
        // work time before the test fails.
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return;
            }
            runDueWork();
            Thread.sleep(10);
        }
        fail("Condition not reached");
    }

    /**
     * Lets queued work run for a while, for checks that something did not happen.
     */
    public static void settle() throws Exception {
        // 50 rounds of 10 ms, about half a second of running work with nothing checked.
        for (int i = 0; i < 50; i++) {
            runDueWork();
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the SDK's background threads to finish what they started, so that nothing runs
     * into the next test.
     */
    public static void drain() throws Exception {
        // The executors are found by field name through reflection, so renaming any of these
        // fields breaks this at getDeclaredField.
        for (Field field : new Field[]{WakefulAlarmListener.class.getDeclaredField("WORKER"),
                MceSdk.class.getDeclaredField("LIFECYCLE_EVENTS_EXECUTOR"), EventsClientImpl.class.getDeclaredField("SEND_EXECUTOR")}) {
            field.setAccessible(true);
            CountDownLatch done = new CountDownLatch(1);
            ((Executor) field.get(null)).execute(done::countDown);
            done.await(10, TimeUnit.SECONDS);
        }
        // Idled last so that main-thread work posted by the background tasks also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runDueWork() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        // Copied first because firing alarms can change the list being walked.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            // Elapsed alarms are compared with time since boot and the others with wall-clock
            // time, matching how each type counts.
            long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
            if (alarm.getTriggerAtMs() <= now) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The feedback broadcasts the SDK sent, by their FEEDBACK_KEY.
     */
    public static List<String> feedback() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("co.ralbevio.mobile.push.sdk.NOTIFIER".equals(intent.getAction())) {
                actions.add(intent.getStringExtra("FEEDBACK_KEY"));
            }
        }
        return actions;
    }
}
