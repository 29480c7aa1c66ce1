/*
 * Job carrying an API key name and value, plus a subscriptions URL whose version placeholder is
 * filled from an app string resource.
 */
package com.sollevel.cnc.job;

import android.content.Context;

import app.core.ResourceIds;

import java.util.HashMap;

public class EntitlementUpdateJob extends BaseJob
{
    EntitlementUpdateJob(String jobId, String command, HashMap<String, String> jobData)
    {
        super(EntitlementUpdateJob.class.getName(), jobId, command, jobData);
    }

    public String getApiKeyName()
    {
        return super.getJobData("apiKeyName");
    }

    public String getApiKeyValue()
    {
        return super.getJobData("apiKeyValue");
    }

    public String getEntitlementSubscriptionsUrl(Context context)
    {
        // Every "{version}" is replaced by the resource text; with no "subscriptionsUrl" key the
        // result is "".
        return super.getJobData("subscriptionsUrl").replace("{version}",
                context.getString(ResourceIds.entitlement_subscriptions_url_version));
    }

}
