/*
 * Common view of a job: its command, id and settable status.
 */
package com.sollevel.cnc.job;

import app.connect.model.TaskStatus;

public interface CncJob
{
    public String getCommand();
    public String getJobId();
    public TaskStatus getState();
    public void setState(TaskStatus state);
}
