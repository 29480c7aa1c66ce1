package com.sollevel.conn.util;

import android.app.job.JobParameters;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.job.BackgroundJobService;
import app.util.Logger;

/**
 * Job service that sends the deferred job intent as a local broadcast when a job starts.
 */
public class DeferredJobService extends BackgroundJobService
{
    private static String TAG = "iPass." + DeferredJobService.class.getSimpleName();

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.info(TAG, "service created");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.info(TAG, "service destroyed");
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        Logger.info(TAG, "onStartJob");
        Intent intent = new Intent("smc.intent.action.DEFERREDJOB");
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);

        // The receivers of the deferred job intent run before the broadcast call returns.
        // Returning false then marks the job as finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        Logger.info(TAG, "onStopJob");
        // The false argument means the job is not rescheduled. Returning false likewise tells the
        // scheduler not to retry it.
        jobFinished(params, false);
        return false;
    }
}
