package co.ralbevio.mobile.push.sdk.job;

import android.content.Context;

import java.util.List;

/**
 * The scheduled run of each job class, kept across processes.
 */
public class MceJobRegistry {

    public static MceJobRegistry getInstance(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    public String getJobId(String className) {
        throw new UnsupportedOperationException("pending");
    }

    public void addEntry(Context context, String className, String jobId, long[] backoffPlan, int backoffState, long expiresAt, Object parameters) {
        throw new UnsupportedOperationException("pending");
    }

    public long getCurrentBackoff(String className) {
        throw new UnsupportedOperationException("pending");
    }

    public void increaseBackoff(Context context, String className) {
        throw new UnsupportedOperationException("pending");
    }

    public boolean replaceId(Context context, String className, String newJobId) {
        throw new UnsupportedOperationException("pending");
    }

    public void setScheduledTime(Context context, String className, long expiresAt) {
        throw new UnsupportedOperationException("pending");
    }

    public void clearEntry(Context context, String className) {
        throw new UnsupportedOperationException("pending");
    }

    public List<String> getExpiredJobs() {
        throw new UnsupportedOperationException("pending");
    }

    public Object getParameters(String className) {
        throw new UnsupportedOperationException("pending");
    }

    public boolean isDuplicate(Context context, String jobId) {
        throw new UnsupportedOperationException("pending");
    }

    public void jobStarted(String jobId) {
        throw new UnsupportedOperationException("pending");
    }

    public void jobFinished(String jobId) {
        throw new UnsupportedOperationException("pending");
    }

    public void clear(Context context) {
        throw new UnsupportedOperationException("pending");
    }
}
