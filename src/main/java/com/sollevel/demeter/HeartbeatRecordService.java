/*
 * JobScheduler job that, each time it starts, broadcasts a forced location request and a heartbeat
 * record event through EventCenter, then marks the job finished at once. onStartJob stores the
 * parameters that the no-argument jobFinished passes on, so that method must run after onStartJob.
 */
package com.sollevel.demeter;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.events2.EventCenter;
import app.util.Logger;

import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocationRequestEvent;

public class HeartbeatRecordService extends JobService {
    private static String TAG = "HeartbeatRecordService";
    /**
     * Set by onStartJob and read by jobFinished().
     */
    JobParameters jobParameters;

    private void broadcastHeartbeatRecord() {
        EventCenter.getInstance().broadcast(new OMHeartBeatRecordEvent());
    }

    private void requestLocationUpdate() {
        OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
        event.setForceUpdate(true);
        EventCenter.getInstance().broadcast(event);
    }

    public void jobFinished() {
        Logger.info(TAG, "jobFinished...");
        // Passing false reports a successful run, so the scheduler applies no failure backoff.
        jobFinished(jobParameters, false);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.info(TAG, "onStartJob..");
        jobParameters = params;
        requestLocationUpdate();
        broadcastHeartbeatRecord();
        jobFinished();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.info(TAG, "onStopJob..");
        // Returning true asks JobScheduler to reschedule the job when it is stopped before
        // finishing.
        return true;
    }
}
