package com.fendatro.smartconnect.activation;

import com.cytaren.proguard.NonObfuscateable;

/**
 * Profile block of the activation reply; its job data is only reachable from within this package.
 */
public class ActivationManager$Profile implements NonObfuscateable
{
    private String customerId;
    private ActivationManager$JobData jobData;
    private String pin;
    private String profileId;
    private String profileVersion;

    public ActivationManager$Profile()
    {
    }

    public String getCustomerId()
    {
        return customerId;
    }

    /**
     * Package-private; null when the reply has no job data.
     */
    ActivationManager$JobData getJobData()
    {
        return jobData;
    }

    public String getPin()
    {
        return pin;
    }

    public String getProfileId()
    {
        return profileId;
    }

    public String getProfileVersion()
    {
        return profileVersion;
    }
}
