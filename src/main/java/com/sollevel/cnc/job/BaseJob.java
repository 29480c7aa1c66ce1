/*
 * Shared base for the job types: keeps the id, command and data map passed at construction, looks
 * up strings in that map, and holds a status that callers set and read.
 */
package com.sollevel.cnc.job;

import app.connect.model.TaskStatus;

import java.util.HashMap;

abstract class BaseJob implements CncJob
{
    /**
     * Null until setState is first called; the constructor never sets it.
     */
    private TaskStatus state;
    private String jobId;
    private String command;
    private HashMap<String, String> jobData;

    BaseJob(String className, String jobId, String command, HashMap<String, String> jobData)
    {
        this.jobId = jobId;
        this.command = command;
        this.jobData = jobData;
    }

    public String getCommand()
    {
        return command; 
    }

    public String getJobData(String key)
    {
        // A missing key, or no map at all, gives an empty string rather than null.
        String returnValue = "";
        if (null != jobData && jobData.containsKey(key))
        {
            returnValue = jobData.get(key);
        }
        return returnValue;
    }

    public String getJobId()
    {
        return jobId;
    }

    public TaskStatus getState()
    {
        return state;
    }

    public void setState(TaskStatus state)
    {
        this.state = state;
    }
}
