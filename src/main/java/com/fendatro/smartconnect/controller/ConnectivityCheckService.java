package com.fendatro.smartconnect.controller;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.events2.EventCenter;
import app.util.Logger;

import com.sollevel.events.OMConnectivityCheckEvent;

/**
 * Job that broadcasts a connectivity-check event, then marks itself finished.
 */
public class ConnectivityCheckService extends JobService
{
    private static String TAG = "ConnectivityCheckService";

    JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        Logger.info(TAG, new Object[]{
            "onStartJob..."
        });
        this.jobParameters = jobParameters;
        postCheckEventAndFinish();
        // Returning true says work is still pending, even though jobFinished has already been
        // called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        // True asks the scheduler to retry the job when it is stopped early.
        return true;
    }

    private void postCheckEventAndFinish()
    {
        EventCenter.getInstance().broadcast(new OMConnectivityCheckEvent());
        jobFinished();
    }

    public void jobFinished()
    {
        Logger.info(TAG, new Object[]{
            "jobFinished..."
        });
        // Second argument false reports a successful run, so the scheduler applies no failure
        // backoff.
        jobFinished(jobParameters, false);
    }
}
