/*
 * Turns a parsed job entry into a typed job: the entry's command picks the class, and the entry's
 * id, command and data map go to that class's constructor unchanged.
 */
package com.sollevel.cnc.job;

import com.sollevel.cnc.response.JobInfo2;
import com.sollevel.jsonlog.cnc.CncLog;

public class JobFactory
{
    private static String TAG = "SMC.CncJobFactory";

    // Returns null for unknown commands
    public static CncJob getJob(JobInfo2 jobInfo)
    {
        // Logs before switching, so the command is recorded even when no class matches.
        CncLog.i(TAG, "Creating job for ", jobInfo.getCommand());
        // Matching is exact and case-sensitive; a null command makes the string switch throw
        // NullPointerException.
        switch(jobInfo.getCommand())
        {
        // Each case passes the same three values; adding a command means adding a case here and a
        // job class with a package-private constructor.
        case "service-config":
            return new ServiceConfigJob(jobInfo.getJobId(), jobInfo.getCommand(), jobInfo.getJobData());

        case "directory-update":
            return new DirectoryUpdateJob(jobInfo.getJobId(), jobInfo.getCommand(), jobInfo.getJobData());

        case "device-activate":
            return new DeviceActivateJob(jobInfo.getJobId(), jobInfo.getCommand(), jobInfo.getJobData());

        case "device-deactivate":
            return new DeviceDeactivateJob(jobInfo.getJobId(), jobInfo.getCommand(), jobInfo.getJobData());

        case "device-suspend":
            return new DeviceSuspendJob(jobInfo.getJobId(), jobInfo.getCommand(), jobInfo.getJobData());

        case "device-resume":
            return new DeviceResumeJob(jobInfo.getJobId(), jobInfo.getCommand(), jobInfo.getJobData());

        case "entitlement-update":
            return new EntitlementUpdateJob(jobInfo.getJobId(), jobInfo.getCommand(), jobInfo.getJobData());

        case "entitlement-apply":
            return new EntitlementApplyJob(jobInfo.getJobId(), jobInfo.getCommand(), jobInfo.getJobData());

        case "profile-update":
            return new ProfileUpdateJob(jobInfo.getJobId(), jobInfo.getCommand(), jobInfo.getJobData());

        default:
            return null;
        }
    }
}
