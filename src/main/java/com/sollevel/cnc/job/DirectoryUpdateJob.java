/*
 * Job giving an update URL with the configured company ID filled in.
 */
package com.sollevel.cnc.job;

import android.content.Context;

import app.profile.ConfigManager;

import java.util.HashMap;

public class DirectoryUpdateJob extends BaseJob
{
    DirectoryUpdateJob(String jobId, String command, HashMap<String, String> jobData)
    {
        super(DirectoryUpdateJob.class.getName(), jobId, command, jobData);
    }

    public String getUpdateUrl(Context context)
    {
        // Every "{company_id}" is replaced, e.g. "h/{company_id}/d" with ID "42" gives "h/42/d"; a
        // missing key gives "".
        return super.getJobData("updateUrl").replace("{company_id}", ConfigManager.getInstance(context).getCompanyID());
    }

}
