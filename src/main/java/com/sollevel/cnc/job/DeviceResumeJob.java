/*
 * Job exposing only the base id, command, data lookup and status.
 */
package com.sollevel.cnc.job;

import java.util.HashMap;

public class DeviceResumeJob extends BaseJob
{
    DeviceResumeJob(String jobId, String command, HashMap<String, String> jobData)
    {
        super(DeviceResumeJob.class.getName(), jobId, command, jobData);
    }
}
