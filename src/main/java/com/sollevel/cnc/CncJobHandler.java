/*
 * Sets the contract between hello handling and whatever runs CnC jobs. Jobs go in through
 * handleJobs, and running ones can be found by their command. Each result stays held until
 * clearCompletedJob removes it after the server confirms it. JobResult is the unit in which those
 * results are kept and sent.
 */
package com.sollevel.cnc;

import app.connect.model.TaskStatus;

import com.cytaren.proguard.NonObfuscateable;
import com.google.gson.annotations.SerializedName;
import com.sollevel.cnc.job.CncJob;

import java.util.ArrayList;

/**
 * Holds the jobs of the CnC server from their dispatch until their results are acknowledged.
 */
public interface CncJobHandler
{
    /**
     * Result of one completed job, sent in the job acknowledgement. Serialized with Gson, so the
     * SerializedName keys are what the server reads.
     */
    public static class JobResult implements NonObfuscateable
    {
        /**
         * Only the constructor writes these fields. status and message have no getters here and
         * are read only when the object is serialized.
         */
        @SerializedName("jobId")
        private String jobId;
        @SerializedName("status")
        private TaskStatus status;
        @SerializedName("success")
        private boolean success;
        @SerializedName("message")
        private String message;

        public JobResult(String jobId, TaskStatus status, boolean success, String message)
        {
            this.jobId = jobId;
            this.status = status;
            this.success = success;
            this.message = message;
        }

        /**
         * Used to match a result when it is cleared or when an incoming job id is checked against
         * the held results.
         */
        public String getJobId()
        {
            return jobId;
        }

        public boolean isSuccess()
        {
            return success;
        }
    }

    /**
     * Takes the jobs of one hello response and dispatches those not yet known.
     */
    public void handleJobs(ArrayList<CncJob> jobs);

    /**
     * Returns a dispatched job that has not completed yet, or null.
     */
    public CncJob findJobByCommand(String command);

    /**
     * Results of the completed jobs whose acknowledgement the server has not confirmed yet.
     */
    public ArrayList<JobResult> getCompletedJobs();

    /**
     * Drops the result of an acknowledged job; false when no such result is held.
     */
    public boolean clearCompletedJob(String jobId);
}
