/*
 * Job with no data accessors of its own; it exposes only the base job fields.
 */
package com.sollevel.cnc.job;

import java.util.HashMap;

public class DeviceDeactivateJob extends BaseJob
{
    DeviceDeactivateJob(String jobId, String command, HashMap<String, String> jobData)
    {
        super(DeviceDeactivateJob.class.getName(), jobId, command, jobData);
    }
}
