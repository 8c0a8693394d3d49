/*
 * Drives session tracking through MceSdk.handleOnResume and handleOnPause and, instead of waiting,
 * moves the stored session start, pause and resume times in SdkPreferences into the past. Results
 * are read from the events table in insertion order and from the SESSION_START and SESSION_END
 * feedback broadcasts. A pause queues a SessionTrackingTask job whose id MceJobRegistry keeps;
 * tests run that job, or the SessionTrackingIntentService alarm listener, to end a session in the
 * background.
 */
package co.ralbevio.mobile.push.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.SdkManifestVerifier;
import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.db.DatabaseHelper;
import co.ralbevio.mobile.push.sdk.job.MceJobRegistry;
import co.ralbevio.mobile.push.sdk.job.MceJobService;
import co.ralbevio.mobile.push.sdk.util.Iso8601;
import co.ralbevio.mobile.push.sdk.wi.BaseAlarmReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * One minute; backdate and the session lengths below count in multiples of it, so 360000 ms of
     * session reads as 6.
     */
    private static final long DURATION = 60000;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both singletons would otherwise keep the database and job ids of the previous test's
        // application.
        ReflectionHelpers.setStaticField(MceJobRegistry.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // The manifest declares SessionTrackingIntentService, which turns background tracking on.
        SdkManifestVerifier.verifyManifest(context, MceSdkConfiguration.MessagingService.fcm);
        // Tracking on and the timeout set before each test; one test turns tracking off itself.
        SdkPreferences.setSessionTrackingEnabled(context, true);
        SdkPreferences.setSessionDuration(context, DURATION);
    }

    private void lifecycle(boolean resume) throws Exception {
        if (resume) {
            MceSdk.handleOnResume(context);
        } else {
            MceSdk.handleOnPause(context);
        }
        ((ExecutorService) ReflectionHelpers.getStaticField(MceSdk.class, "LIFECYCLE_EVENTS_EXECUTOR")).submit(() -> { }).get();
    }

    /** Stored events as "name@timestamp" plus the session length when there is one. */
    private List<String> events() throws Exception {
        List<String> events = new ArrayList<String>();
        // Ordering by _id gives events in the order they were stored.
        try (Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query(DatabaseHelper.EVENTS_TABLE, new String[]{"event"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                JSONObject event = new JSONObject(cursor.getString(0));
                // Only the first attribute's value is read; in the expected strings it is the
                // session length.
                String length = event.has("attributes") ? " " + event.getJSONArray("attributes").getJSONObject(0).getString("value") : "";
                events.add(event.getString("name") + "@" + event.getString("timestamp") + length);
            }
        }
        return events;
    }

    private Bundle lastFeedback(String action) {
        Bundle extras = null;
        // Later broadcasts replace earlier ones, so the last matching extras win; null when the
        // key never appeared.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getStringExtra("FEEDBACK_KEY"))) {
                extras = intent.getBundleExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS");
            }
        }
        return extras;
    }

    private String trackingTaskId() {
        // Null while no tracking task is registered, which the tests use to see whether a pause
        // left one.
        return MceJobRegistry.getInstance(context).getJobId(SessionTrackingTask.class.getName());
    }

    /** Pretends the session started minutes ago and paused pausedFor ms ago. */
    private long backdate(long pausedFor) {
        long now = System.currentTimeMillis();
        // Starting ten durations ago keeps the session longer than any pause used here.
        SdkPreferences.setSessionStarTime(context, new Date(now - 10 * DURATION));
        SdkPreferences.setLastPauseTime(context, new Date(now - pausedFor));
        // Expected end time is the pause plus one duration: with pausedFor five minutes the end is
        // four minutes ago and the session, from ten minutes ago, lasts 6.
        return now - pausedFor + DURATION;
    }

    @Test
    public void resumeStartsKeepsAndEndsTheSession() throws Exception {
        lifecycle(true);
        Date start = SdkPreferences.getSessionStarTime(context);
        assertEquals(List.of("sessionStarted@" + Iso8601.toString(start)), events());
        // The SESSION_START feedback carries the start time as its EVENT_TIME.
        assertEquals(start.getTime(), lastFeedback("SESSION_START").getLong("co.ralbevio.mobile.push.sdk.EVENT_TIME"));

        lifecycle(false);
        assertNotNull(SdkPreferences.getLastPauseTime(context));
        // The pause queues a tracking task.
        assertNotNull(trackingTaskId());
        lifecycle(true);
        // Resuming within the duration removes the task and keeps the session: same start, still
        // one event.
        assertNull(trackingTaskId());
        assertEquals(start, SdkPreferences.getSessionStarTime(context));
        assertEquals(1, events().size());

        lifecycle(false);
        long end = backdate(5 * DURATION);
        lifecycle(true);
        List<String> events = events();
        // From backdate: end = now minus 5 plus 1 minutes, length 10 minus 4 = 6.
        assertEquals("sessionEnded@" + Iso8601.toString(new Date(end)) + " 6", events.get(1));
        // The resume that ends the old session starts a new one right after.
        assertTrue(events.get(2).startsWith("sessionStarted@"));
        Bundle ended = lastFeedback("SESSION_END");
        assertEquals(end, ended.getLong("co.ralbevio.mobile.push.sdk.EVENT_TIME"));
        assertEquals(6, ended.getLong("co.ralbevio.mobile.push.sdk.SESSION_LENGTH"));
        // The new start is later than the backdated end.
        assertTrue(SdkPreferences.getSessionStarTime(context).getTime() > end);
    }

    @Test
    public void sessionEndsOnlyOnceThePauseExceedsTheDuration() throws Exception {
        lifecycle(true);
        lifecycle(false);
        // 58 s of pause is under the one-minute duration, so the session goes on; 62 s below ends
        // it.
        backdate(DURATION - 2000);
        lifecycle(true);
        assertEquals(1, events().size());

        lifecycle(false);
        backdate(DURATION + 2000);
        lifecycle(true);
        assertTrue(events().get(1).startsWith("sessionEnded@"));
    }

    @Test
    public void missedPauseEndsOneDurationAfterTheLastResumeAndTrackingOffOnlyCloses() throws Exception {
        lifecycle(true);
        long lastResume = System.currentTimeMillis() - 3 * DURATION;
        SdkPreferences.setSessionStarTime(context, new Date(lastResume - 2 * DURATION));
        SdkPreferences.setLastResumeTime(context, new Date(lastResume));
        // A second resume without a pause, and the last resume three durations ago: start is now
        // minus 5 minutes, the end is now minus 2 minutes, length 3.
        lifecycle(true);
        // The session keeps its start, so it lasted from there to one duration after the resume.
        assertEquals("sessionEnded@" + Iso8601.toString(new Date(lastResume + DURATION)) + " 3", events().get(1));
        // Started, ended, started again: three events.
        assertEquals(3, events().size());

        lifecycle(false);
        backdate(2 * DURATION);
        // With tracking turned off before the resume, the stale session is still closed but no new
        // one starts and the start time is cleared.
        SdkPreferences.setSessionTrackingEnabled(context, false);
        lifecycle(true);
        assertEquals(4, events().size());
        assertTrue(events().get(3).startsWith("sessionEnded@"));
        assertNull(SdkPreferences.getSessionStarTime(context));
    }

    private boolean runTrackingTask() {
        MceJobService service = Robolectric.setupService(MceJobService.class);
        for (JobInfo info : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // The job is matched on its JOB_ID_EXTRA_KEY extra against the registry's id; with no
            // tracking task id stored nothing matches and the AssertionError follows.
            if (info.getExtras().getString(MceJobService.JOB_ID_EXTRA_KEY).equals(trackingTaskId())) {
                // JobParameters is built directly with the job's id and extras, and onStartJob's
                // answer is returned.
                return service.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0, false, false, false, null, null, null));
            }
        }
        throw new AssertionError("tracking task not queued");
    }

    @Test
    public void trackingTaskAndAlarmEndTheSessionInTheBackground() throws Exception {
        lifecycle(true);
        lifecycle(false);
        String firstRun = trackingTaskId();
        // Run right after the pause, before the timeout.
        assertFalse(runTrackingTask());
        // Not timed out yet: the task waits for the timeout under a new run id.
        assertNotNull(trackingTaskId());
        assertFalse(firstRun.equals(trackingTaskId()));
        assertEquals(1, events().size());

        // Past the timeout the task ends the session, removes its id and clears the start time.
        backdate(DURATION + 1000);
        runTrackingTask();
        assertNull(trackingTaskId());
        assertTrue(events().get(1).startsWith("sessionEnded@"));
        assertNull(SdkPreferences.getSessionStarTime(context));

        lifecycle(true);
        lifecycle(false);
        backdate(DURATION + 1000);
        ((SessionTrackingIntentService) BaseAlarmReceiver.getListener(SessionTrackingIntentService.class.getName())).onWakefulTrigger(context, null);
        // Four events: start and end of each of the two sessions.
        assertEquals(4, events().size());
        assertTrue(events().get(3).startsWith("sessionEnded@"));
    }
}
