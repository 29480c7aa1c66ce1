/*
 * Job that adds nothing to the base; JobFactory builds it for "device-suspend".
 */
package com.sollevel.cnc.job;

import java.util.HashMap;

public class DeviceSuspendJob extends BaseJob
{
    DeviceSuspendJob(String jobId, String command, HashMap<String, String> jobData)
    {
        super(DeviceSuspendJob.class.getName(), jobId, command, jobData);
    }
}
