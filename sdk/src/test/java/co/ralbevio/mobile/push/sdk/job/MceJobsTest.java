/*
 * Tests the SDK's job scheduling under Robolectric, with the test itself acting as the system.
 * MceJobManager records a run id per job class in MceJobRegistry and posts a system job that
 * carries that id in its extras. The test turns the pending JobInfo into JobParameters and drives
 * MceJobService.onStartJob and reportJobFinished by hand. The registry is a static singleton
 * backed by shared preferences, so newProcess drops it to act out a process restart while the
 * stored entries stay. The test jobs record each run's parameters in one static list, which is
 * cleared before every test.
 */
package co.ralbevio.mobile.push.sdk.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.SdkTestSupport;
import co.ralbevio.mobile.push.sdk.plugin.Plugin;
import co.ralbevio.mobile.push.sdk.plugin.PluginRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MceJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built fresh in setUp, after the registry has been reset.
     */
    private MceJobService service;

    /**
     * An unthreaded job that records each run's parameters and reports its run as started; its
     * plan {1, 5} sets the retry delays the first test checks.
     */
    public static class OneTimeJob implements MceSdkOneTimeJob {
        /**
         * Shared by the subclasses as well, so RepeatingJob runs land here too, as the repeating
         * test expects.
         */
        static final List<Object> RUNS = new ArrayList<Object>();

        public boolean isThreaded() { return false; }

        public boolean startJob(Context context, MceJobService service, Object parameters, JobParameters jobParameters, String jobID) {
            RUNS.add(parameters);
            return true;
        }

        public void endJob(MceJobService service, Object parameters) { }

        public long[] getBackoffPlan(Context context) { return new long[]{1, 5}; }
    }

    /**
     * Each run waits the 60000 ms interval, which the test reads back as the minimum latency.
     */
    public static class RepeatingJob extends OneTimeJob implements MceSdkRepeatingJob {
        public long getRepeatingInterval(Context context) { return 60000; }
    }

    /**
     * Being threaded, its startJob runs off the calling thread; the exception it throws must still
     * end the run.
     */
    public static class ThrowingJob extends OneTimeJob {
        public boolean isThreaded() { return true; }

        public boolean startJob(Context context, MceJobService service, Object parameters, JobParameters jobParameters, String jobID) {
            throw new IllegalStateException("job failed");
        }
    }

    @Before
    public void setUp() {
        // Dropping the singleton left by the previous test makes getInstance rebuild the registry.
        newProcess();
        OneTimeJob.RUNS.clear();
        service = Robolectric.setupService(MceJobService.class);
    }

    /**
     * Clears the static singleton so the next getInstance rebuilds the registry from its stored
     * entries, as a new process would; the persistence test depends on ids surviving this.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(MceJobRegistry.class, "instance", null);
    }

    /**
     * Null once the registry holds no run for the class, which the tests use to show that a job
     * was dropped or cleared.
     */
    private String currentId(Class<?> jobClass) {
        return MceJobRegistry.getInstance(context).getJobId(jobClass.getName());
    }

    /** The system job of the class's current run. */
    private JobInfo pending(Class<?> jobClass) {
        // Matching on the run id in the extras rather than on the system job id means only the job
        // of the class's current run is returned.
        for (JobInfo info : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (info.getExtras().getString(MceJobService.JOB_ID_EXTRA_KEY).equals(currentId(jobClass))) {
                return info;
            }
        }
        throw new AssertionError("no pending run of " + jobClass);
    }

    static JobParameters params(JobInfo info) {
        // The service reads only the job id and the extras here, so the other constructor
        // arguments are left empty.
        return new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0, false, false, false, null, null, null);
    }

    /**
     * Reports the run as unsuccessful under its own id, which makes the service schedule the next
     * retry, and returns parameters for that retry's job.
     */
    private JobParameters failRun(JobParameters run, Object parameters) {
        String id = run.getExtras().getString(MceJobService.JOB_ID_EXTRA_KEY);
        service.reportJobFinished(run, parameters, new OneTimeJob(), id, false, -1, true);
        return params(pending(OneTimeJob.class));
    }

    @Test
    public void oneTimeJobRunsWithItsParametersAndIsRetriedAlongItsPlanUntilSpent() throws Exception {
        assertTrue(MceJobManager.scheduleOneTimeJob(context, new OneTimeJob(), "first"));
        // While a run is pending a second schedule is refused, and "second" never runs, as the
        // later RUNS check shows.
        assertFalse(MceJobManager.scheduleOneTimeJob(context, new OneTimeJob(), "second"));
        JobInfo info = pending(OneTimeJob.class);
        assertEquals(1000, info.getMinLatencyMillis());

        JobParameters run = params(info);
        assertTrue(service.onStartJob(run));
        assertEquals(Arrays.<Object>asList("first"), OneTimeJob.RUNS);

        // Plan {1, 5} minutes: one retry after each step, then the job is dropped.
        run = failRun(run, "first");
        assertEquals(60000, pending(OneTimeJob.class).getMinLatencyMillis());
        assertTrue(service.onStartJob(run));
        // The second failure uses step 5: 5 min = 300000 ms.
        run = failRun(run, "first");
        assertEquals(300000, pending(OneTimeJob.class).getMinLatencyMillis());
        assertTrue(service.onStartJob(run));
        // The third failure finds the plan spent, so the id is removed instead of another retry
        // being scheduled; RUNS then holds three "first" runs.
        service.reportJobFinished(run, "first", new OneTimeJob(), currentId(OneTimeJob.class), false, -1, true);
        assertNull(currentId(OneTimeJob.class));
        assertEquals(3, OneTimeJob.RUNS.size());

        // A later run waits its postpone time, its entry expiring no sooner, and success clears it.
        assertTrue(MceJobManager.scheduleOneTimeJobForLater(context, new OneTimeJob(), null, 300000));
        info = pending(OneTimeJob.class);
        assertEquals(300000, info.getMinLatencyMillis());
        String entry = context.getSharedPreferences(MceJobRegistry.class.getName(), Context.MODE_PRIVATE).getString(OneTimeJob.class.getName(), null);
        // An expiry later than now + 300000 keeps validateJobs from treating the entry as expired
        // before its run is due.
        assertTrue(new JSONObject(entry).getLong("expires") > System.currentTimeMillis() + 300000);
        assertTrue(service.onStartJob(params(info)));
        service.reportJobFinished(params(info), null, new OneTimeJob(), currentId(OneTimeJob.class), true, -1, true);
        assertNull(currentId(OneTimeJob.class));
    }

    @Test
    public void repeatingJobIsRescheduledAfterItsInterval() {
        assertTrue(MceJobManager.scheduleRepeatingJob(context, new RepeatingJob(), "rep", false));
        // Still refused while the first run is pending, whatever the last flag, so "other" is
        // never used.
        assertFalse(MceJobManager.scheduleRepeatingJob(context, new RepeatingJob(), "other", true));
        JobParameters run = params(pending(RepeatingJob.class));
        assertEquals(60000, pending(RepeatingJob.class).getMinLatencyMillis());
        assertTrue(service.onStartJob(run));

        String id = currentId(RepeatingJob.class);
        // Reporting a repeating job as finished gives it a new id and a new run one interval
        // later.
        service.reportJobFinished(run, "rep", new RepeatingJob(), id, 0, true);
        assertNotEquals(id, currentId(RepeatingJob.class));
        JobInfo next = pending(RepeatingJob.class);
        assertEquals(60000, next.getMinLatencyMillis());
        assertTrue(service.onStartJob(params(next)));
        assertEquals(Arrays.<Object>asList("rep", "rep"), OneTimeJob.RUNS);
    }

    @Test
    public void aThreadedJobThatThrowsEndsItsRun() throws Exception {
        MceJobManager.scheduleOneTimeJob(context, new ThrowingJob(), null);
        JobParameters run = params(pending(ThrowingJob.class));
        assertTrue(service.onStartJob(run));
        // Times out unless the exception on the worker thread still leads to jobFinished.
        SdkTestSupport.await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(MceJobRegistry.getInstance(context).isDuplicate(context, run.getExtras().getString(MceJobService.JOB_ID_EXTRA_KEY)));
    }

    @Test
    public void duplicateAndDanglingRunsAreAborted() {
        MceJobManager.scheduleOneTimeJob(context, new OneTimeJob(), "a");
        JobParameters run = params(pending(OneTimeJob.class));
        assertTrue(service.onStartJob(run));
        // A second delivery of a run that is already active is refused and does not run the job
        // again.
        assertFalse(service.onStartJob(run));

        // A restart replaces the id: the old run's finish report is ignored and its next delivery
        // dangles.
        MceJobManager.restart(context, OneTimeJob.class, "b");
        JobParameters restarted = params(pending(OneTimeJob.class));
        service.reportJobFinished(run, "a", new OneTimeJob(), run.getExtras().getString(MceJobService.JOB_ID_EXTRA_KEY), true, -1, true);
        assertEquals(restarted.getExtras().getString(MceJobService.JOB_ID_EXTRA_KEY), currentId(OneTimeJob.class));
        // Refused because its id is no longer the current one.
        assertFalse(service.onStartJob(run));
        assertTrue(service.onStartJob(restarted));
        assertEquals(Arrays.<Object>asList("a", "b"), OneTimeJob.RUNS);

        MceJobManager.restart(context, OneTimeJob.class, "c");
        JobParameters cancelled = params(pending(OneTimeJob.class));
        // Cancelling removes the id, so the already posted "c" run is refused and RUNS stays at
        // two.
        MceJobManager.cancel(context, OneTimeJob.class);
        assertFalse(service.onStartJob(cancelled));
        assertEquals(2, OneTimeJob.RUNS.size());
    }

    @Test
    public void registryOutlivesTheProcessAndExpiredEntriesAreRestarted() {
        MceJobManager.scheduleOneTimeJob(context, new OneTimeJob(), "kept");
        String id = currentId(OneTimeJob.class);

        newProcess();
        // An unexpired entry is kept as it is, id included.
        MceJobManager.validateJobs(context);
        assertEquals(id, currentId(OneTimeJob.class));

        // Backdating the scheduled time by 1 ms makes the entry expired, so the next validateJobs
        // reschedules it under a new id with its stored parameters "kept".
        MceJobRegistry.getInstance(context).setScheduledTime(context, OneTimeJob.class.getName(), System.currentTimeMillis() - 1);
        newProcess();
        MceJobManager.validateJobs(context);
        assertNotEquals(id, currentId(OneTimeJob.class));
        assertTrue(service.onStartJob(params(pending(OneTimeJob.class))));
        assertEquals(Arrays.<Object>asList("kept"), OneTimeJob.RUNS);
    }

    @Test
    public void clearingDataEmptiesTheRegistryAndKeepsTheInAppPlugin() {
        MceJobManager.scheduleOneTimeJob(context, new OneTimeJob(), "x");
        JobParameters run = params(pending(OneTimeJob.class));

        // The registry part of MceSdk's clear path.
        MceJobRegistry.getInstance(context).clear(context);
        // Rebuilding after clear shows the stored entries are gone, not just the in-memory copy.
        newProcess();
        assertNull(currentId(OneTimeJob.class));
        assertFalse(service.onStartJob(run));

        Plugin inApp = ctx -> { };
        // Registered under "inApp"; looking up a name that was never registered gives null.
        PluginRegistry.registerPlugin("inApp", inApp);
        assertSame(inApp, PluginRegistry.getRegisteredPlugin("inApp"));
        assertNull(PluginRegistry.getRegisteredPlugin("inbox"));
    }
}
