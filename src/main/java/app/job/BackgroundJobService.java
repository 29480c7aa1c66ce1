/*
 * Job service whose onStartJob returns false, which tells the system the job is already done.
 * Stopping never asks for a reschedule.
 */
package app.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class BackgroundJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
