/*
 * Starts a local PushServer for each test, lets the SDK register against it, then queues tasks
 * with RegistrationIntentService.addToQueue while failNext makes chosen requests fail. A failed
 * task leaves an alarm aimed at RegistrationIntentService; the tests read its delay, advance the
 * main looper to fire it and wait for the server to see the retry. The default time zone and
 * MPactClient's client id are static process state, so @After puts both back after draining and
 * stopping the server.
 */
package co.ralbevio.mobile.push.sdk.registration;

import static co.ralbevio.mobile.push.sdk.SdkTestSupport.await;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.awaitRegistration;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.context;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.feedback;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.registration;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import co.ralbevio.mobile.push.sdk.SdkTestSupport;
import co.ralbevio.mobile.push.sdk.api.MceApplication;
import co.ralbevio.mobile.push.sdk.registration.RegistrationIntentService.RegistrationType;
import co.ralbevio.mobile.push.sdk.wi.AlarmReceiver;

import com.zebra.mpact.mpactclient.MPactClient;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MceApplication.class)
public class RegistrationQueueTest {
    private final TimeZone defaultTimeZone = TimeZone.getDefault();
    private PushServer server;

    @Before
    public void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        SdkTestSupport.drain();
        server.stop();
        TimeZone.setDefault(defaultTimeZone);
        MPactClient.setClientID(null);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * How long until the registration queue's alarm fires, -1 when none is set.
     */
    private long registrationAlarmDelay() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The alarm is picked out by the listenerName extra of its saved intent; other alarms
            // are ignored.
            if (RegistrationIntentService.class.getName().equals(intent.getStringExtra("listenerName"))) {
                // The trigger time is on the elapsed-realtime clock, so the difference is the
                // remaining delay in ms.
                return alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
            }
        }
        return -1;
    }

    /**
     * Lets the next attempt run against a server that fails it, and gives the retry delay.
     */
    private long failNextAttempt(int status, String retryAfter, long wait) throws Exception {
        // Precondition: a registration alarm is pending and wait reaches its trigger time.
        server.failNext(status, retryAfter);
        int requests = server.getRequests().size();
        // Idling the main looper by wait fires the pending alarm, which runs the next attempt
        // against the failing server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        // Waits for both a new request and a new alarm, so the delay returned belongs to this
        // failure and not the previous one.
        await(() -> server.getRequests().size() > requests && registrationAlarmDelay() > 0);
        return registrationAlarmDelay();
    }

    @Test
    public void failedTasksStayQueuedAndFollowTheBackoff() throws Exception {
        awaitRegistration(server);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // The first attempt of the time zone update fails with 500.
        server.failNext(500, null);
        RegistrationIntentService.addToQueue(context(), RegistrationType.TIMEZONE_UPDATE);
        await(() -> registrationAlarmDelay() > 0);

        // Delays traced: first failure 60000 ms, second (503) still 60000, third (500) 120000.
        assertEquals(60000, registrationAlarmDelay());
        assertEquals(60000, failNextAttempt(503, null, 60000));
        assertEquals(120000, failNextAttempt(500, null, 60000));
        // Retry-After is in seconds and overrides the step.
        assertEquals(7000, failNextAttempt(429, "7", 120000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // After the 7 s wait the attempt succeeds and the server records the new time zone.
        await(() -> "Asia/Tokyo".equals(registration(server).get("timezone")));
        settle();
        // A finished queue leaves no registration alarm.
        assertEquals(-1, registrationAlarmDelay());

        // Success starts the backoff over.
        server.failNext(500, null);
        RegistrationIntentService.addToQueue(context(), RegistrationType.TIMEZONE_UPDATE);
        await(() -> registrationAlarmDelay() > 0);
        assertEquals(60000, registrationAlarmDelay());
    }

    @Test
    public void tasksRunOneAtATimeInOrder() throws Exception {
        awaitRegistration(server);
        int first = server.getRequests().size();
        // Only the first attempt fails; the SDK_REGISTRATION_UPDATE queued behind it has to wait.
        server.failNext(500, null);
        RegistrationIntentService.addToQueue(context(), RegistrationType.TIMEZONE_UPDATE);
        RegistrationIntentService.addToQueue(context(), RegistrationType.SDK_REGISTRATION_UPDATE);
        await(() -> registrationAlarmDelay() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Three requests expected: the failed time zone update, its retry after the minute, then
        // the registration update.
        await(() -> server.getRequests().size() == first + 3);

        List<String> requests = server.getRequests().subList(first, first + 3);
        assertTrue(requests.get(0).endsWith("/timezone"));
        assertTrue(requests.get(1).endsWith("/timezone"));
        // The registration update goes to a path ending in the channel id, unlike the time zone
        // update's /timezone.
        assertTrue(requests.get(2).endsWith(RegistrationPreferences.getChannelId(context())));
    }

    @Test
    public void notFoundPhonesHomeAndTheRetryUsesTheNewIds() throws Exception {
        awaitRegistration(server);
        String lostChannel = RegistrationPreferences.getChannelId(context());
        // The server drops the channel, so the next request for it is answered as not found.
        server.forget("appKey1", lostChannel);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        RegistrationIntentService.addToQueue(context(), RegistrationType.TIMEZONE_UPDATE);
        // The not-found answer makes the SDK register again, announced as
        // SDK_REGISTRATION_CHANGED, with a new channel id.
        await(() -> feedback().contains("SDK_REGISTRATION_CHANGED"));

        assertNotEquals(lostChannel, RegistrationPreferences.getChannelId(context()));
        // The queued time zone update is retried after the backoff minute and reaches the server
        // under the new registration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> "Europe/Oslo".equals(registration(server).get("timezone")));
    }

    @Test
    public void alarmReceiverUpdatesTheTimeZoneAndRestoresAlarmsAtBoot() throws Exception {
        awaitRegistration(server);
        TimeZone.setDefault(TimeZone.getTimeZone("America/Lima"));
        server.failNext(500, null);
        // A time zone change broadcast queues the time zone update; the forced 500 leaves a retry
        // alarm.
        new AlarmReceiver().onReceive(context(), new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        await(() -> registrationAlarmDelay() > 0);

        // A reboot loses every alarm; the boot broadcast sets the persisted ones again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            ((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        new AlarmReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> "America/Lima".equals(registration(server).get("timezone")));
    }

    @Test
    @Config(application = android.app.Application.class)
    public void alarmReceiverDoesNothingBeforeRegistration() throws Exception {
        // The plain Application does not start the SDK, so no registration exists in this test.
        int requests = server.getRequests().size();
        new AlarmReceiver().onReceive(context(), new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        settle();

        // Neither an alarm nor a request follows the time zone broadcast.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(requests, server.getRequests().size());
    }

    @Test
    public void zebraRegistrationRegistersTheDeviceClientId() throws Exception {
        awaitRegistration(server);
        MPactClient.setClientID("zebra-1");
        // A client id is set that the server doesn't have yet, so an update is due.
        assertTrue(RegistrationIntentService.shouldUpdateZebraClientId(context()));

        RegistrationIntentService.addToQueue(context(), RegistrationType.ZEBRA_REGISTRATION);
        await(() -> "zebra-1".equals(registration(server).getZebraClientId()));

        // Once the server holds zebra-1 no update is due; a new id makes one due again.
        assertFalse(RegistrationIntentService.shouldUpdateZebraClientId(context()));
        MPactClient.setClientID("zebra-2");
        assertTrue(RegistrationIntentService.shouldUpdateZebraClientId(context()));
        // Checking alone queues nothing, so the server keeps the old id.
        assertNotEquals("zebra-2", registration(server).getZebraClientId());
    }
}
