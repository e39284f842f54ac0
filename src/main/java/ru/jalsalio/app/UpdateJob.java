/*
 * Job service that runs UpdateChecker's background check and reports completion on the main
 * thread.
 */
package ru.jalsalio.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UpdateJob extends JobService {
    private final Set<JobParameters> activeJobs = new HashSet<>();

    @Override public boolean onStartJob(JobParameters params) {
        if (!AppGuard.checkDebugger()) return false;
        activeJobs.add(params);
        // jobFinished is called only if the job is still tracked, so a job the system already
        // stopped is not finished again.
        UpdateChecker.checkInBackground(this, false, cancelled -> new Handler(Looper.getMainLooper()).post(() -> {
            if (activeJobs.remove(params)) {
                jobFinished(params, false);
            }
        }));
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        activeJobs.remove(params);
        return true;
    }
}
