/*
 * Runs SDK jobs through Android's JobScheduler. The scheduling methods put the job class name, a
 * generated job ID and JSON parameters into persisted extras, keyed by the string's hashCode. When
 * the system starts a run, onStartJob rebuilds the job class by reflection and checks the ID
 * against MceJobRegistry, which holds one current ID per class name. It then runs the job inline
 * or on a new thread. Jobs call a reportJobFinished overload, which reschedules under a fresh ID
 * or clears the registry entry, then releases the system job. The registry must hold a job's ID
 * before its run starts, or the run is aborted as dangling.
 */
package co.ralbevio.mobile.push.sdk.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.location.LocationManager;
import co.ralbevio.mobile.push.sdk.location.LocationPreferences;
import co.ralbevio.mobile.push.sdk.notification.NotificationsUtility;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.util.property.PropertyContainerJsonTemplate;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service used for handling a job.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MceJobService extends JobService implements SdkTags
{
    /**
     * These extras keys are shared by createJobPersistableBundle, which writes them, and by
     * onStartJob, getJob, getJobParameters and reportJobFinished, which read them back; renaming
     * one breaks jobs already persisted with the old key.
     */
    public static final String JOB_CLASS_EXTRA_KEY = "jobClass";
    public static final String JOB_PARAMETERS_EXTRA_KEY = "jobParameters";
    public static final String JOB_ID_EXTRA_KEY = "jobID";
    private static final String TAG = "MceJobService";

    /**
     * Schedules a job
     *
     * @param context   The context for scheduling.
     * @param jobClass  The class of the job to schedule.
     * @param period    The period between repeats of the job.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void schedule( Context context, Class jobClass, Object properties, long period, String jobID ) {

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        PersistableBundle extras = createJobPersistableBundle( jobClass, properties, jobID );

        // The system job id is jobID.hashCode(), so scheduling again with the same jobID replaces
        // the pending system job rather than adding a second one.
        JobInfo.Builder jobBuilder = new JobInfo.Builder( jobID.hashCode(), new ComponentName(context, MceJobService.class) )
                .setExtras( extras )
                .setPersisted( true )
                .setRequiredNetworkType( JobInfo.NETWORK_TYPE_ANY );

        Logger.d(TAG, "Scheduling job base " + jobClass.getName() + ", " + jobID.hashCode() + ", " + extras, "Task");

        // Android N and later take a flex window with the period, so that path uses
        // setPeriodicAndroidNplus; older versions only accept the period.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            jobBuilder = setPeriodicAndroidNplus(jobBuilder, period);
        } else {
            jobBuilder = jobBuilder.setPeriodic(period);
        }

        jobScheduler.schedule(jobBuilder.build());
    }


    /**
     * Builds the extras for every schedule method. A null properties object is passed to the JSON
     * template as is.
     */
    protected static PersistableBundle createJobPersistableBundle(Class jobClass, Object properties, String jobID) {
        PersistableBundle extras = new PersistableBundle();

        extras.putString(JOB_CLASS_EXTRA_KEY, jobClass.getName());
        extras.putString(JOB_ID_EXTRA_KEY, jobID);
        // If serialization throws, jsonStr stays null and a null string is stored;
        // getJobParameters then hands the job null parameters instead of failing.
        String jsonStr = null;
        try {
            jsonStr = new PropertyContainerJsonTemplate().toJSON( properties ).toString();
        } catch (JSONException jsone) {
            Logger.d( TAG, "Failed to create job properties for " + jobClass + " with " + properties, "Task" );
        }
        extras.putString(JOB_PARAMETERS_EXTRA_KEY, jsonStr);

        return extras;
    }

    /**
     * Schedules a job
     *
     * @param context   The context for scheduling.
     * @param jobClass  The class of the job to schedule.
     */
    public static void scheduleForNow( Context context, Class jobClass, Object properties, String jobID ) {
        Logger.d(TAG, "scheduleForNow: " + jobClass.getName() + ", " + jobID, "Task");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        Logger.d(TAG, "Parameters detected for job " + properties, "Task");

        PersistableBundle extras = createJobPersistableBundle( jobClass, properties, jobID );

        Logger.d(TAG, "Parameters extras are " + extras, "Task");

        // Minimum latency and override deadline are both 1000 ms, and no network type is set, so
        // the run should start about one second later whatever the connectivity.
        JobInfo.Builder jobBuilder = new JobInfo.Builder( jobID.hashCode(), new ComponentName(context, MceJobService.class) )
                .setExtras(extras)
                .setPersisted(true)
                .setMinimumLatency(1000)
                .setOverrideDeadline(1000);

        Logger.d(TAG, "Scheduling job " + jobClass.getName() + ", " + jobID.hashCode() + ", " + extras, "Task");

        jobScheduler.schedule(jobBuilder.build());
    }

    /**
     * Delays one run by afterDelay ms by using it as both minimum latency and override deadline;
     * for example 300000 makes the job due about five minutes later. Unlike schedule, it sets no
     * network requirement.
     */
    public static void scheduleForLater( Context context, Class jobClass, Object properties, long afterDelay, String jobID ) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        Logger.d( TAG, "Parameters detected for job " + properties, "Task" );

        PersistableBundle extras = createJobPersistableBundle( jobClass, properties, jobID );

        JobInfo.Builder jobBuilder = new JobInfo.Builder( jobID.hashCode(), new ComponentName(context, MceJobService.class) )
                .setExtras(extras)
                .setPersisted(true)
                .setMinimumLatency(afterDelay)
                .setOverrideDeadline(afterDelay);

        Logger.d(TAG, "Scheduling job with delay " + afterDelay + ": " + jobClass.getName() + ", " + jobID.hashCode() + ", " + extras, "Task");

        jobScheduler.schedule(jobBuilder.build());
    }

    /**
     * Reports to the service that a repeating job has finished. The next time that the job with the same jobID will be relaunched.
     *
     * @param jobParameters The job parameters.
     * @param properties    The properties of the job
     * @param jobInterface  The job itself that must implement {@link MceSdkRepeatingJob}.
     */
    public void reportJobFinished(final JobParameters jobParameters, Object properties, MceSdkRepeatingJob jobInterface, String jobID, long retryAfter, boolean jobStarted ) {
        // With a null jobID the method does nothing at all: no rescheduling, no jobFinished call
        // to the system and no registry release.
        if( jobID != null ) {
            MceJobRegistry jobRegistry = MceJobRegistry.getInstance(getApplicationContext());
            if( jobRegistry != null ) {
                String currentID = jobRegistry.getJobId( jobInterface.getClass().getName() );
                Logger.d(TAG, "Report job finished: " + jobID + ", " + currentID + ", " + retryAfter, "Task");
                // Only the run whose ID is still the registry's current ID for its class may
                // reschedule. A stale run, one restarted, cancelled or already replaced, ends
                // without creating another.
                if (jobID.equals( currentID )) {
                    // A non-positive retryAfter falls back to the job's repeating interval. For
                    // example, retryAfter 0 and an interval of 3600000 ms gives the next run one
                    // hour later. If the interval is also not positive, nothing is scheduled and
                    // the entry keeps its current ID.
                    if ( retryAfter <= 0 ) {
                        retryAfter = jobInterface.getRepeatingInterval( getApplicationContext() );
                    }
                    if ( retryAfter > 0 ) {
                        // Must be re-scheduled the standard way
                        final String newJobID = UUID.randomUUID().toString();
                        // The registry must hold the new ID before the run is scheduled. Otherwise
                        // onStartJob would see a mismatch when that run starts and abort it as
                        // dangling.
                        jobRegistry.replaceId(getApplicationContext(), jobInterface.getClass().getName(), newJobID);
                        MceJobService.scheduleForLater(getApplicationContext(), jobInterface.getClass(), properties, retryAfter, newJobID);
                    }
                }

            }

            // jobStarted tells whether the system actually started this run; only then is there a
            // system job to release with jobFinished.
            if( jobStarted ) {
                if( jobParameters != null && jobParameters.getExtras() != null ) {
                    // Check that we have the same job ID
                    String actualJobID = jobParameters.getExtras().getString(JOB_ID_EXTRA_KEY);
                    if( !actualJobID.equals( jobID ) ) {
                        Logger.jobLog(jobID, jobParameters.getJobId(), "mismatch", actualJobID + " (" + jobInterface.getClass() + ")");
                    }
                }

                // -999 is logged as the system job id when no JobParameters are present.
                Logger.jobLog( jobID, jobParameters == null ? -999 : jobParameters.getJobId(), "finished", jobInterface.getClass() );
                lookForJob( "finished1", getApplicationContext(), jobID, jobParameters );
                // false asks the system not to reschedule this run; repeating is handled above
                // through scheduleForLater under a new ID.
                jobFinished( jobParameters, false );
                Logger.d(TAG, "After finish " + jobID, "Task");
                lookForJob( "finished2", getApplicationContext(), jobID, jobParameters );
            }

            if( jobID != null ) {
                // Releases the run in the registry, pairing with the jobStarted call made in
                // onStartJob; it happens whether or not the ID was still current.
                MceJobRegistry.getInstance(getApplicationContext()).jobFinished(jobID);
            }

        }
    }

    /**
     * Diagnostic only: scans all pending system jobs for the id of this run and logs whether it is
     * still pending, without changing anything.
     */
    private void lookForJob( String title, Context context, String jobID, JobParameters jobParameters ) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService( Context.JOB_SCHEDULER_SERVICE );

        boolean foundJob = false;
        Logger.d(TAG, "Checking info for job " + jobID, "Task");
        for( JobInfo jobInfo : jobScheduler.getAllPendingJobs() ) {
            if( jobInfo.getId() == jobParameters.getJobId() ) {
                foundJob = true;
            }
        }

        Logger.d(TAG, "[" + title + "] Job " + jobID + " (" + jobParameters.getJobId() + ") is pending? " + foundJob, "Task");
    }

    /**
     * Reports to the service that a job has finished.
     *
     * @param jobParameters The job parameters.
     * @param properties    The parameters of the job.
     * @param jobInterface  The job itself that must implement {@link MceSdkOneTimeJob}.
     * @param success       Did the job succeed.
     */
    public void reportJobFinished(final JobParameters jobParameters, Object properties, MceSdkOneTimeJob jobInterface, String jobID, final boolean success, long retryAfter, boolean jobStarted ) {
        if( jobID != null ) {
            MceJobRegistry jobRegistry = MceJobRegistry.getInstance( getApplicationContext() );
            if( jobRegistry != null ) {
                String currentID = jobRegistry.getJobId( jobInterface.getClass().getName() );
                Logger.d(TAG, "Job finished. Comparing ids: " + currentID + ", " + jobID + " success is " + success, "Task");

                // A mismatch leaves the registry untouched, so a stale one-time run can neither
                // reschedule nor clear the entry of the current run.
                if (jobID.equals( currentID )) {
                    if (!success) {
                        // Increase the backoff
                        if (retryAfter < 0) {
                            // The backoff read after the one increase is the delay in minutes.
                            // For example, 5 gives 5 * 60 * 1000 = 300000 ms.
                            jobRegistry.increaseBackoff(getApplicationContext(), jobInterface.getClass().getName());
                            // If the backoff read back is zero or negative, retryAfter stays
                            // negative and the else branch below clears the entry as a final
                            // failure.
                            long currentBackoff = jobRegistry.getCurrentBackoff(jobInterface.getClass().getName());
                            if (currentBackoff > 0) {
                                // Minutes to millis
                                retryAfter = currentBackoff * 60 * 1000;
                            }
                        }

                        // A retryAfter of exactly 0 is accepted here, which reschedules the job to
                        // run with no delay under a new ID.
                        if (retryAfter >= 0) {
                            // Must be re-scheduled the standard way
                            final String newJobID = UUID.randomUUID().toString();
                            jobRegistry.replaceId(getApplicationContext(), jobInterface.getClass().getName(), newJobID);
                            MceJobService.scheduleForLater(getApplicationContext(), jobInterface.getClass(), properties, retryAfter, newJobID);
                        } else {
                            // This is definitely a failure
                            jobRegistry.clearEntry( getApplicationContext(), jobInterface.getClass().getName() );
                        }
                    } else {
                        // A positive completion
                        jobRegistry.clearEntry( getApplicationContext(), jobInterface.getClass().getName() );
                    }
                } else {
                    Logger.d(TAG, "Job id mismatch detected. Ignoring finish report", "Task");
                }
            }

            // Unlike the repeating overload, jobFinished is only sent to the system when
            // parameters and extras are present; otherwise a noparams entry is logged and the
            // system job is not released here.
            if( jobStarted ) {
                if( jobParameters != null && jobParameters.getExtras() != null ) {
                    // Check that we have the same job ID
                    String actualJobID = jobParameters.getExtras().getString(JOB_ID_EXTRA_KEY);
                    if( !actualJobID.equals( jobID ) ) {
                        Logger.jobLog(jobID, jobParameters.getJobId(), "mismatch", actualJobID + " (" + jobInterface.getClass() + ")");
                    }

                    jobFinished( jobParameters, false );
                    Logger.jobLog(jobID, jobParameters.getJobId(), "finished", jobInterface.getClass());
                } else {
                    Logger.jobLog(jobID, -999, "noparams", jobInterface.getClass());
                }
            }

            if( jobID != null ) {
                MceJobRegistry.getInstance(getApplicationContext()).jobFinished(jobID);
            }

        }
    }

    /**
     * Set the service as a period task for Android N+
     *
     * @param jobBuilder The job builder.
     * @param period     The period.
     *
     * @return The job info builder.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static JobInfo.Builder setPeriodicAndroidNplus(JobInfo.Builder jobBuilder, long period) {
        // The 1000 ms flex lets the system run the job within the last second of each period.
        return jobBuilder.setPeriodic(period, 1000);
    }

    /**
     * Called as a response to starting up a job. The method will check the parameters and then call {@link MceSdkJob} to invoke the required job.
     *
     * @param jobParameters The job parameters.
     * @return              Is a separate thread created for the job ( will be mostly true ).
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // Any Throwable while preparing the job is caught and returns false, so the system treats
        // the run as finished and a failure cannot escape the service.
        try {
            final Context context = getApplicationContext();
            NotificationsUtility.checkOsNotificationsStatus( context );

            final MceJobRegistry jobRegistry = MceJobRegistry.getInstance( context );

            // A null job, whether from missing extras, a missing class name or a failed
            // instantiation, is logged under the ID NULL and the run ends.
            final MceSdkJob mceSdkJob = getJob( jobParameters );
            if (mceSdkJob != null) {
                final String jobID = jobParameters.getExtras().getString( JOB_ID_EXTRA_KEY );
                Logger.d(TAG, "onStartJob: " + jobID + " " + mceSdkJob.getClass(), "Task");
                // Runs whose extras carry no job ID skip the duplicate and dangling checks and
                // never call jobStarted in the registry.
                if (jobID != null) {
                    if ( jobRegistry.isDuplicate( context, jobID )) {
                        Logger.d(TAG, "Duplicated job detected. Aborting...", "Task");
                        Logger.jobLog(jobID, jobParameters.getJobId(), "onStartJob-duplicated", false);
                        return false;
                    } else {
                        String currentID = jobRegistry.getJobId(mceSdkJob.getClass().getName());
                        // Dangling means the registry already holds another ID for this class, or
                        // none at all, for example after cancel or after restart issued a new ID.
                        if( !jobID.equals( currentID ) ) {
                            Logger.d(TAG, "Dangling job detected. Aborting... " + jobID + ". Current job is " + currentID, "Task");
                            Logger.jobLog(jobID, jobParameters.getJobId(), "onStartJob-dangling", false);
                            return false;
                        }
                        // Marks the ID as running; the matching release is the registry
                        // jobFinished call made by reportJobFinished, onStopJob or the threaded
                        // error path.
                        jobRegistry.jobStarted( jobID );
                    }
                }

                final Object parameters = getJobParameters( jobParameters );
                // The inline path returns the job's own startJob result. true tells the system the
                // work continues and must later be ended through reportJobFinished; false ends the
                // run at once.
                if( !mceSdkJob.isThreaded() ) {
                    // Location tasks are only checked inline when locations are enabled, while the
                    // threaded path below calls verifyLocationTasks unconditionally with false.
                    if (LocationPreferences.isEnableLocations(context)) {
                        LocationManager.verifyLocationTasks(context, true);
                    }

                    Logger.d(TAG, "Launching job " + mceSdkJob + " (" + jobID + ")", "Task");
                    // The expiry is pushed to now + EXPIRE_DELAY just before the job starts.
                    MceJobRegistry.getInstance( context ).setScheduledTime( context, mceSdkJob.getClass().getName(), System.currentTimeMillis() + MceJobManager.EXPIRE_DELAY );
                    boolean res = mceSdkJob.startJob(context, this, parameters, jobParameters, jobID);
                    Logger.jobLog(jobID, jobParameters.getJobId(), "onStartJob (" + mceSdkJob.getClass()+ ")", res);
                    return res;
                } else {
                    // Launch the job in a separate thread
                    Logger.d(TAG, "Launching threaded job " + mceSdkJob + " (" + jobID + ")", "Task");
                    // true is returned at once, while the thread does the work. A throw inside is
                    // logged and ends the run, so the system and the registry release it.
                    new Thread() {
                        // The anonymous thread captures context, jobParameters and jobID, so the
                        // job reports back to this service instance through MceJobService.this.
                        @Override
                        public void run() {
                            try {
                                // Verify the location tasks from within the thread
                                LocationManager.verifyLocationTasks( context, false );

                                // Unlike the inline path, the registry's scheduled time is not
                                // pushed forward before a threaded job starts.
                                mceSdkJob.startJob(context, MceJobService.this, parameters, jobParameters, jobID);
                            } catch( Throwable t ) {
                                Logger.e(TAG, "Failed to start job: " + parameters + " (" + jobID + ")", t, "Task" );
                                if( jobID != null ) {
                                    jobRegistry.jobFinished( jobID );
                                }
                                jobFinished( jobParameters, false );
                            }
                        }
                    }.start();
                    Logger.jobLog(jobID, jobParameters.getJobId(), "onStartJob-threaded (" + mceSdkJob.getClass()+ ")", true);
                    return true;
                }
            } else {
                Logger.jobLog( "NULL", jobParameters == null ? -999 : jobParameters.getJobId(), "onStartJob", false );
                return false;
            }
        } catch( Throwable t ) {
            Logger.e(TAG, "Failed start job", t, "Task");
            return false;
        }
    }

    /**
     * Called as response to finishing to run a job.
     *
     * @param jobParameters The job parameters.
     * @return              Always false.
     */
    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        // Called when the system stops a running job early. The registry run is released first,
        // then the job's endJob is called; false asks the system not to reschedule this run.
        try {
            final MceSdkJob mceSdkJob = getJob(jobParameters);
            if (mceSdkJob != null) {
                final String jobId = jobParameters.getExtras().getString(JOB_ID_EXTRA_KEY);
                if (jobId != null) {
                    MceJobRegistry.getInstance( getApplicationContext() ).jobFinished( jobId );
                }

                final Object parameters = getJobParameters(jobParameters);

                Logger.jobLog( jobId, jobParameters.getJobId(), "onStopJob", parameters );
                lookForJob( "onStop1", getApplicationContext(), jobId, jobParameters );

                // lookForJob is called before and after endJob so the log shows whether the job
                // still had a pending system entry at each point.
                mceSdkJob.endJob(this, parameters);
                lookForJob( "onStop2", getApplicationContext(), jobId, jobParameters );
            }
        } catch( Throwable t ) {
            Logger.e(TAG, "Failed stop job", t, "Task");
        }
        return false;
    }

    /**
     * Retrieves the job from the parameters.
     *
     * @param jobParameters The job to retrieve.
     * @return              The job.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MceSdkJob getJob( JobParameters jobParameters) {
        // Rebuilds the job through the public no-arg constructor of the class named in the extras.
        // Any failure, such as an unknown class, a class that is not an MceSdkJob or one without
        // that constructor, is logged and gives null.
        if (jobParameters != null && jobParameters.getExtras() != null) {
            String className = null;
            try {
                className = jobParameters.getExtras().getString(JOB_CLASS_EXTRA_KEY);
                if (className == null) {
                    return null;
                }

                final Class jobClass = Class.forName(className);
                return (MceSdkJob) jobClass.newInstance();
            } catch( Throwable t ) {
                Logger.e( TAG, "Failed to initiate job " + className, t, "Task");
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null when the extras hold no parameter string or when parsing throws, so every job
     * must accept null parameters.
     */
    private Object getJobParameters( final JobParameters jobParameters ) {
        String jsonString = jobParameters.getExtras().getString(JOB_PARAMETERS_EXTRA_KEY);
        if( jsonString != null ) {
            try {
                return new PropertyContainerJsonTemplate().fromJSON( new JSONObject( jsonString ) );
            } catch (Exception e) {
                Logger.d(TAG, "Failed to initiate job parameters from " + jsonString, e, "Task");
            }
        }
        return null;
    }
}
