/*
 * A single callback that CncSequencer calls on a worker thread, with one result in the list each
 * time.
 */
package com.sollevel.cnc;

import com.sollevel.cnc.CncJobHandler.JobResult;

import java.util.ArrayList;

/**
 * Told by the job handler when jobs have completed, so that their results can be acknowledged to
 * the CnC server.
 */
public interface JobCompletionListener
{
    public void onJobCompletion(ArrayList<JobResult> jobResults);
}
