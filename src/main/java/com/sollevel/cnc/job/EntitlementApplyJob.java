/*
 * Job whose data holds a network pack value read as a number.
 */
package com.sollevel.cnc.job;

import java.util.HashMap;

public class EntitlementApplyJob extends BaseJob
{
    EntitlementApplyJob(String jobId, String command, HashMap<String, String> jobData)
    {
        super(EntitlementApplyJob.class.getName(), jobId, command, jobData);
    }

    public long getNetworkPackValue()
    {
        // "12" gives 12; a missing key yields "", which makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(super.getJobData("networkPacksValue"));
    }

}
