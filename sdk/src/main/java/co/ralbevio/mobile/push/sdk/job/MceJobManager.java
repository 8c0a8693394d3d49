package co.ralbevio.mobile.push.sdk.job;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.List;
import java.util.UUID;

/**
 * The machine employed for scheduling and cancelling jobs.
 */
public class MceJobManager implements SdkTags
{
    /**
     * All registry entries are keyed by the job's runtime class name, so each job class has at
     * most one scheduled run at a time.
     */
    private static final String TAG = "MceJobManager";

    // The duration, in ms, to keep a job registered if it was not finished
    static final long EXPIRE_DELAY = 120 * 1000;

    /**
     * Schedules a repeating job.
     *
     * If a job with the same class already exists, this method will return false.
     *
     * @param context              The context.
     * @param job                  The job.
     * @param jobParameters        Parameters for the job ( must be JSON serializable )
     * @param executeImmediatelly  Whether to execute the job immediately or in the regular timeline.
     */
    public static boolean scheduleRepeatingJob( Context context, MceSdkRepeatingJob job, Object jobParameters, boolean executeImmediatelly )
    {
        // A repeating job is scheduled only if no registry entry exists yet for its class. A
        // second call is refused, and its parameters are not stored.
        MceJobRegistry jobRegistry = MceJobRegistry.getInstance( context );

        if( jobRegistry != null ) {
            String existingJobId = jobRegistry.getJobId( job.getClass().getName() );
            if (existingJobId != null) {
                // Already exists! Won't reload.
                Logger.d(TAG, "Job already exists for  " + job.getClass().getName() + " (" + existingJobId + ") with " + job.getRepeatingInterval(context), "Task");
                return false;
            }

            // Each scheduling gets a fresh UUID. The system job id is its hashCode, and onStartJob
            // compares the UUID with the registry to drop stale runs.
            String jobID = UUID.randomUUID().toString();
            if (executeImmediatelly) {
                // The entry is written before the service is scheduled, so onStartJob finds this
                // jobID as current. Written after, the run could be aborted as dangling. Its
                // expiry is now plus EXPIRE_DELAY (120000 ms).
                jobRegistry.addEntry(context, job.getClass().getName(), jobID, null, -1, System.currentTimeMillis() + EXPIRE_DELAY, jobParameters);

                MceJobService.scheduleForNow(context, job.getClass(), jobParameters, jobID);
            } else {
                // A negative stored backoff means none is set, so the job's own repeating interval
                // is used. The result is then raised to at least 30000 ms.
                long currentBackoff = jobRegistry.getCurrentBackoff(job.getClass().getName());
                if (currentBackoff < 0) {
                    currentBackoff = job.getRepeatingInterval(context);
                }

                // Minimal repeating interval is 30sec
                currentBackoff = Math.max(30 * 1000, currentBackoff);

                // Expiry covers the wait plus the grace window. For example, a 60000 ms interval
                // gives now + 60000 + 120000 = now + 180000 ms.
                jobRegistry.addEntry(context, job.getClass().getName(), jobID, null, -1, System.currentTimeMillis() + currentBackoff + EXPIRE_DELAY, jobParameters);

                MceJobService.scheduleForLater(context, job.getClass(), jobParameters, currentBackoff, jobID);
            }

            return true;
        } else {
            Logger.e(TAG, "Fatal error: job registry was not loaded", "Task");
        }

        // Reached only when the registry could not be loaded.
        return false;
    }

    /**
     * Schedules a one time job.
     * If the job already exists, this method will return false.
     *
     * @param context              The context.
     * @param job                  The job.
     * @param jobParameters        Parameters for the job ( must be JSON serializable )
     */
    public static boolean scheduleOneTimeJob( Context context, MceSdkOneTimeJob job, Object jobParameters )
    {
        MceJobRegistry jobRegistry = MceJobRegistry.getInstance( context );
        if( jobRegistry != null ) {
            String existingJobId = jobRegistry.getJobId( job.getClass().getName() );
            if( existingJobId != null ) {
                // Already exists! Won't reload.
                Logger.d(TAG, "Job already exists for  " + job.getClass().getName() + " (" + existingJobId + ")", "Task");
                return false;
            }

            String jobID = UUID.randomUUID().toString();
            // Unlike repeating jobs, the entry carries the job's backoff plan, which
            // reportJobFinished consults after a failed run.
            jobRegistry.addEntry(context, job.getClass().getName(), jobID, job.getBackoffPlan(context), 0, System.currentTimeMillis() + EXPIRE_DELAY, jobParameters);

            MceJobService.scheduleForNow( context, job.getClass(), jobParameters, jobID );

            return true;
        } else {
            Logger.e(TAG, "Fatal error: job registry was not loaded", "Task");
        }

        return false;
    }

    /**
     * Same rules as scheduleOneTimeJob, but the first run waits postponeTime ms, which is passed
     * to JobScheduler as both minimum latency and deadline.
     */
    public static boolean scheduleOneTimeJobForLater( Context context, MceSdkOneTimeJob job, Object jobParameters, long postponeTime )
    {
        Logger.d(TAG, "scheduleOneTimeJobForLater: " + job.getClass().getName() + ", " + postponeTime, "Task");
        MceJobRegistry jobRegistry = MceJobRegistry.getInstance( context );
        if( jobRegistry != null ) {
            String existingJobId = jobRegistry.getJobId( job.getClass().getName() );
            if( existingJobId != null ) {
                // Already exists! Won't reload.
                Logger.d(TAG, "Job already exists for  " + job.getClass().getName() + " (" + existingJobId + ")", "Task");
                return false;
            }

            String jobID = UUID.randomUUID().toString();
            // Like a repeating job, the entry expires only after the wait plus the grace window.
            jobRegistry.addEntry(context, job.getClass().getName(), jobID, job.getBackoffPlan(context), 0, System.currentTimeMillis() + postponeTime + EXPIRE_DELAY, jobParameters);

            MceJobService.scheduleForLater( context, job.getClass(), jobParameters, postponeTime, jobID );

            return true;
        } else {
            Logger.e( TAG, "Fatal error: job registry was not loaded", "Task" );
        }

        return false;
    }


    /**
     * Restart the given job. The job must already be registered
     *
     * @param context              The context.
     * @param jobClass             The job class.
     * @param jobParameters        Parameters for the job ( must be JSON serializable )
     */
    public static void restart( Context context, Class jobClass, Object jobParameters )
    {
        // Giving the class a new id makes any pending run with the old id count as dangling in
        // onStartJob. Its finish report is then ignored.
        Logger.d(TAG, "Restarting job " + jobClass + " with parameters " + jobParameters, "Task");
        MceJobRegistry jobRegistry = MceJobRegistry.getInstance( context );

        String newJobId = UUID.randomUUID().toString();
        // Scheduling happens only when replaceId reports that the class already has an entry.
        if (jobRegistry.replaceId( context, jobClass.getName(), newJobId )) {
            Logger.d(TAG, "ID replaced, scheduling job", "Task");
            // The restarted run again gets 120000 ms before its entry counts as overdue.
            jobRegistry.setScheduledTime( context, jobClass.getName(), System.currentTimeMillis() + EXPIRE_DELAY );
            MceJobService.scheduleForNow( context, jobClass, jobParameters, newJobId );
        }
    }

    /**
     * Cancels a job. Automatically cancels a backoff plan
     *
     * @param clazz The class of the job.
     */
    public static void cancel( Context context, Class clazz )
    {
        // Once the entry is cleared, a pending run for this class finds no current id, so
        // onStartJob aborts it.
        MceJobRegistry jobRegistry = MceJobRegistry.getInstance( context );

        if( jobRegistry != null ) {
            jobRegistry.clearEntry(context, clazz.getName());
        } else {
            Logger.e(TAG, "Fatal error: job registry was not loaded", "Task");
        }
    }

    /**
     * Increase the backoff of the job
     */
    public static void increaseBackoff( Context context, Class clazz )
    {
        MceJobRegistry jobRegistry = MceJobRegistry.getInstance( context );

        if( jobRegistry != null ) {
            jobRegistry.increaseBackoff( context, clazz.getName() );
        } else {
            Logger.e(TAG, "Fatal error: job registry was not loaded", "Task");
        }
    }

    /**
     * Each expired entry is restarted with its stored parameters. A class that fails to load or
     * restart is logged and skipped, and the rest still run.
     */
    public static void validateJobs( Context context )
    {
        List<String> classList = MceJobRegistry.getInstance( context ).getExpiredJobs();
        Logger.d(TAG, "Validating jobs. Expired are: " + classList.size() + " (" + classList + ")", "Task");
        for( String className : classList ) {
            try {
                // Works because entries store getClass().getName(), the binary name Class.forName
                // expects.
                Class clazz = Class.forName( className );
                Object parameters = MceJobRegistry.getInstance( context ).getParameters( className );

                restart( context, clazz, parameters );
            } catch( Exception e ) {
                Logger.e( TAG, "Failed to validate job " + className );
            }
        }
    }

}
