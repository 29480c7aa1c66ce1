/*
 * Pairs the job a look up found with whether a hello is still searching for it.
 */
package com.sollevel.cnc;

import com.sollevel.cnc.job.CncJob;

/**
 * Answer to a job look up: the job if it is already held, or whether a hello is looking for it.
 */
public interface LookUpResult
{
    public CncJob getLookUpJob();
    public boolean isLooking();
}
