/*
 * Event carrying a job report: the job id, the command, a TaskStatus state, a success flag and an
 * error message. The constructor stores each value as passed, so success and jobState are
 * independent, and a COMPLETED state can still come with success false.
 */
package com.sollevel.events;

import app.connect.model.TaskStatus;

public class OMCncJobReportEvent extends OMEvent {

    private String jobId;
    private String command;
    private TaskStatus jobState;
    private boolean success;
    private String errorMessage;

    public OMCncJobReportEvent(String jobId, String command, TaskStatus jobState, boolean success, String errorMessage) {
        this.jobId = jobId;
        this.command = command;
        this.success = success;
        this.errorMessage = errorMessage;
        this.jobState = jobState;
    }

    public String getCommand() {
        return command;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getJobId() {
        return jobId;
    }

    public TaskStatus getJobState() {
        return jobState;
    }

    public boolean isSuccess() {
        return success;
    }
}
