package com.fendatro.smartconnect.activation;

import com.cytaren.proguard.NonObfuscateable;

import java.util.List;

/**
 * Job description carried in a profile; any field may be null when the reply omits it.
 */
public class ActivationManager$JobData implements NonObfuscateable
{
    private String date;
    private String id;
    private String initiatedBy;
    private List<ActivationManager$Resource> resources;
    private String service;
    private String statusRequired;

    public ActivationManager$JobData()
    {
    }

    public String getDate()
    {
        return date;
    }

    public String getID()
    {
        return id;
    }

    public String getInitiatedBy()
    {
        return initiatedBy;
    }

    /**
     * Returns the stored list itself, not a copy, and may be null.
     */
    public List<ActivationManager$Resource> getResources()
    {
        return resources;
    }

    public String getService()
    {
        return service;
    }

    public String getStatusRequired()
    {
        return statusRequired;
    }
}
