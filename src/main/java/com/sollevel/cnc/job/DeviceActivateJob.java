/*
 * Job whose data carries activation endpoints; each getter looks up one fixed key and returns an
 * empty string when that key is absent.
 */
package com.sollevel.cnc.job;

import java.util.HashMap;

public class DeviceActivateJob extends BaseJob
{
    /**
     * Package-private, so jobs are built only within this package, as JobFactory does for
     * "device-activate".
     */
    DeviceActivateJob(String jobId, String command, HashMap<String, String> jobData)
    {
        super(DeviceActivateJob.class.getName(), jobId, command, jobData);
    }

    public String getActivationLoginUrl()
    {
        return super.getJobData("url.activationLogin");
    }

    public String getActivationUpdateUrl()
    {
        return super.getJobData("url.update");
    }

    public String getDynamicCodeValidationUrl()
    {
        return super.getJobData("url.dynamicCodeValidation");
    }

    public String getDynamicTokenValidationUrl()
    {
        return super.getJobData("url.dynamicTokenValidation");
    }

    public String getProfileFinderUrl()
    {
        return super.getJobData("url.profileFinder");
    }

    public String getWebWizardActivationUrl()
    {
        // The key is spelled "url.webWizrdActivation" and must match the data exactly.
        return super.getJobData("url.webWizrdActivation");
    }

}
