/*
 * Job giving a profile update URL with the configured company ID substituted in.
 */
package com.sollevel.cnc.job;

import android.content.Context;

import app.profile.ConfigManager;

import java.util.HashMap;

public class ProfileUpdateJob extends BaseJob
{
    ProfileUpdateJob(String jobId, String command, HashMap<String, String> jobData)
    {
        super(ProfileUpdateJob.class.getName(), jobId, command, jobData);
    }

    public String getUpdateUrl(Context context)
    {
        // All "{company_id}" occurrences are replaced; a missing "updateUrl" key yields "", since
        // replace on "" finds nothing.
        return super.getJobData("updateUrl").replace("{company_id}", ConfigManager.getInstance(context).getCompanyID());
    }

}
