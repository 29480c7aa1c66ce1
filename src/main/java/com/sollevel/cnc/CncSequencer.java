/*
 * Keeps three lists, guarded by the instance lock: running jobs, jobs waiting on a running job
 * with the same command, and results of completed jobs. handleJobs puts each incoming job in one
 * of them, and dispatch marks a job ASSIGNED and broadcasts it. Reports come back through the
 * OMCncJobReportEvent subscription into onJobReport. It moves a completed job to the results and
 * releases the next job waiting on that command. Each result then goes to the
 * JobCompletionListener on a new thread and stays in completedJobs until clearCompletedJob drops
 * it.
 */
package com.sollevel.cnc;

import android.content.Context;

import app.connect.model.TaskStatus;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.util.NamedThread;

import com.sollevel.cnc.job.CncJob;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.OMCncJobReportEvent;
import com.sollevel.jsonlog.cnc.CncLog;

import java.util.ArrayList;

/**
 * Dispatches the jobs of the CnC server in the order they arrive, one job per command at a time: a
 * job whose command is still running waits until the earlier one has completed. Jobs the server
 * sends again before their acknowledgement are not dispatched twice. Completed jobs are kept
 * until the server confirms their acknowledgement.
 */
class CncSequencer implements CncJobHandler
{
    private static final String TAG = "SMC.CncSequencer";

    private final JobCompletionListener listener;
    // dispatched jobs that have not completed
    private final ArrayList<CncJob> runningJobs = new ArrayList<CncJob>();
    // jobs waiting for a running job with the same command
    private final ArrayList<CncJob> waitingJobs = new ArrayList<CncJob>();
    // results of completed jobs, until their acknowledgement is confirmed
    private final ArrayList<JobResult> completedJobs = new ArrayList<JobResult>();

    /**
     * Subscribes at construction, so reports are handled from then on. The context is not kept.
     */
    CncSequencer(Context context, JobCompletionListener listener)
    {
        this.listener = listener;
        EventCenter.getInstance().subscribe(OMCncJobReportEvent.class, new JobReportListener());
    }

    /**
     * Searches in order and returns the first match. A job with a null id never matches.
     */
    private static CncJob findById(ArrayList<CncJob> jobs, String jobId)
    {
        for (CncJob job : jobs) {
            if (job.getJobId() != null && job.getJobId().equals(jobId)) {
                return job;
            }
        }
        return null;
    }

    /**
     * A job with a null command matches nothing, so such jobs never wait behind one another and
     * are always dispatched at once.
     */
    private static CncJob findByCommand(ArrayList<CncJob> jobs, String command)
    {
        for (CncJob job : jobs) {
            if (job.getCommand() != null && job.getCommand().equals(command)) {
                return job;
            }
        }
        return null;
    }

    /**
     * A job counts as known while it is running, waiting, or held as an unconfirmed result. Once
     * clearCompletedJob drops its result, the same id is no longer known here.
     */
    private boolean isKnown(String jobId)
    {
        if (findById(runningJobs, jobId) != null || findById(waitingJobs, jobId) != null) {
            return true;
        }
        for (JobResult result : completedJobs) {
            if (result.getJobId() != null && result.getJobId().equals(jobId)) {
                return true;
            }
        }
        return false;
    }

    private void dispatch(CncJob job)
    {
        // The state is set and the job added to runningJobs before the broadcast, so a report that
        // follows at once finds the job.
        job.setState(TaskStatus.ASSIGNED);
        runningJobs.add(job);
        CncLog.info(TAG, "Dispatching job", job.getJobId(), job.getCommand());
        EventCenter.getInstance().broadcast(new OMCncJobEvent(job, OMCncJobEvent.CncJobEventType.job_available));
    }

    @Override
    public synchronized void handleJobs(ArrayList<CncJob> jobs)
    {
        // Example: jobs A (command x), B (command x) and C (command y) arrive together with
        // nothing running. A is dispatched, B waits because x is now running, and C is dispatched.
        for (CncJob job : jobs) {
            if (isKnown(job.getJobId())) {
                CncLog.info(TAG, "Job already received, id=", job.getJobId());
            } else if (findByCommand(runningJobs, job.getCommand()) != null) {
                CncLog.info(TAG, "Job waits for a running job with command", job.getCommand());
                waitingJobs.add(job);
            } else {
                dispatch(job);
            }
        }
    }

    @Override
    public synchronized CncJob findJobByCommand(String command)
    {
        return findByCommand(runningJobs, command);
    }

    @Override
    public synchronized ArrayList<JobResult> getCompletedJobs()
    {
        // Returns a copy, so the caller can iterate while reports on other threads add results.
        return new ArrayList<JobResult>(completedJobs);
    }

    @Override
    public synchronized boolean clearCompletedJob(String jobId)
    {
        // Removes only the first result with that id, and returns right after the removal so the
        // index loop stops.
        for (int i = 0; i < completedJobs.size(); i++) {
            if (completedJobs.get(i).getJobId() != null && completedJobs.get(i).getJobId().equals(jobId)) {
                completedJobs.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Records the report of a job. A COMPLETED report ends the job, dispatches the next job
     * waiting for its command, and returns the result to hand to the listener; otherwise null.
     */
    private synchronized JobResult onJobReport(OMCncJobReportEvent report)
    {
        // Only running jobs take reports. A report for a waiting or unknown job is logged and
        // dropped.
        CncJob job = findById(runningJobs, report.getJobId());
        if (job == null) {
            CncLog.info(TAG, "Report for a job that is not running, id=", report.getJobId());
            return null;
        }
        // Every reported state is stored on the job, but only COMPLETED ends it.
        job.setState(report.getJobState());
        if (report.getJobState() != TaskStatus.COMPLETED) {
            return null;
        }
        runningJobs.remove(job);
        // success and the error message come from the report, not from the job.
        JobResult result = new JobResult(job.getJobId(), TaskStatus.COMPLETED, report.isSuccess(), report.getErrorMessage());
        completedJobs.add(result);
        // Only the earliest waiting job for this command is released, which keeps arrival order.
        // Any others wait for the next completion.
        CncJob next = findByCommand(waitingJobs, job.getCommand());
        if (next != null) {
            waitingJobs.remove(next);
            dispatch(next);
        }
        return result;
    }

    private class JobReportListener extends OMEventReceiver<OMCncJobReportEvent>
    {
        @Override
        public void onEvent(OMCncJobReportEvent report)
        {
            if (report == null) {
                return;
            }
            // onJobReport runs under the sequencer lock, but the listener is called outside it.
            final JobResult result = onJobReport(report);
            if (result != null) {
                // the acknowledgement goes over the network, so not on the thread of the event
                new NamedThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each call carries one result, even when several jobs complete close
                        // together.
                        ArrayList<JobResult> results = new ArrayList<JobResult>();
                        results.add(result);
                        listener.onJobCompletion(results);
                    }
                }, "SMC.CncSequencer.JobCompletion").start();
            }
        }
    }
}
