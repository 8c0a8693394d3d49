/*
 * Declares what MceJobService calls on a job. isThreaded and startJob's result decide who reports
 * the finish, and endJob receives the same parameters the start did.
 */
package co.ralbevio.mobile.push.sdk.job;

import android.app.job.JobParameters;
import android.content.Context;

/**
 * A job MceJobService runs. Created by reflection, so it needs a public no-argument constructor.
 * A threaded job, or one whose startJob returns true, reports its own finish.
 */
public interface MceSdkJob {
    boolean isThreaded();

    boolean startJob(Context context, MceJobService service, Object parameters, JobParameters jobParameters, String jobID);

    void endJob(MceJobService service, Object parameters);
}
