/*
 * A static entry point that wraps a job's state in an OMCncJobReportEvent and broadcasts it
 * through EventCenter. Any state may be sent, but only COMPLETED for a running job ends that job
 * in the sequencer.
 */
package com.sollevel.cnc;

import app.connect.model.TaskStatus;
import app.events2.EventCenter;

import com.sollevel.events.OMCncJobReportEvent;

/**
 * Lets the parts that run a job report its state. The report goes out as an OMCncJobReportEvent,
 * which the job sequencer turns into the job's result.
 */
public class JobReporter
{
    /**
     * errorMessage is empty on success. The command is not known here and stays null.
     */
    public static void sendJobReport(String jobId, TaskStatus jobState, boolean success, String errorMessage)
    {
        EventCenter.getInstance().broadcast(new OMCncJobReportEvent(jobId, null, jobState, success, errorMessage));
    }
}
